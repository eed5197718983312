/*
 * Serves place data through a content provider by calling the Places web service under
 * DriverUtils.googleApiUrl and turning the JSON it returns into in-memory cursors. The URI path
 * picks the route: "search" runs a text search, the search-suggest path runs autocomplete, and
 * "details" fetches one place. In each route the text or place id is read from selectionArgs[0].
 * Each route builds a request URL, downloads the body as a string, passes the parsed JSON to a
 * parser class and copies the maps it returns into cursor rows. The static latitude and longitude
 * bias text searches only when both are non-empty.
 */
package dvms.driverplus.searchview;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import dvms.driverplus.places.PlaceDetailsParser;
import dvms.driverplus.places.PlacePredictionParser;
import dvms.driverplus.places.PlaceTextParser;
import dvms.driverplus.util.DriverUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class PlaceProvider extends ContentProvider {
	public static final Uri searchUri = Uri.parse("content://dvms.driverplus.searchview.PlaceProvider/search");
	public static final Uri detailsUri = Uri
			.parse("content://dvms.driverplus.searchview.PlaceProvider/details");
	String browserKey = "key=YOUR_BROWSER_KEY";
	/**
	 * The codes returned by the matcher choose the branch in query: 1 is text search, 2 is
	 * suggestions and 3 is details. Any other URI gives NO_MATCH, and query then returns null.
	 */
	private static final UriMatcher uriMatcher = buildUriMatcher();

	private static UriMatcher buildUriMatcher() {
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI("dvms.driverplus.searchview.PlaceProvider", "search", 1);
		matcher.addURI("dvms.driverplus.searchview.PlaceProvider", SearchManager.SUGGEST_URI_PATH_QUERY, 2);

		matcher.addURI("dvms.driverplus.searchview.PlaceProvider", "details", 3);
		return matcher;
	}

	/**
	 * These are shared by all instances and never assigned in this class. An empty string in
	 * either one drops the location and radius parameters from text searches.
	 */
	public static String latitude = "";
	public static String longitude = "";

	@Override
	public boolean onCreate() {
		return false;
	}

	/**
	 * Get details about a place
	 * 
	 * @param placeid
	 *            the place id is placeid[0]
	 * @return a cursor including place name, formatted address, coordinates,
	 *         place id and the raw details JSON
	 */
	private MatrixCursor buildDetailsCursor(String[] placeid, int numberOfColumns) {
		// There are six columns, and the sixth, named authority, holds the whole details JSON
		// string. At most one row is added. If the download fails, the empty string makes the
		// JSONObject constructor throw, and the cursor comes back with zero rows.
		MatrixCursor cursor = new MatrixCursor(new String[] { "name", "formatted_address", "lat", "lng",
				"place_id", "authority" });

		PlaceDetailsParser parser = new PlaceDetailsParser();
		String detailsJSON = fetchDetails(placeid);
		DriverUtils.logError("String DATA search[" + detailsJSON + "]");
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(detailsJSON);
			// Getting the parsed data as a HashMap
			HashMap<String, String> place = parser.parse(jsonObj);
			// A null map from the parser also leaves the cursor empty.
			if (place != null) {
				String[] row = new String[6];
				row[0] = place.get("name");
				row[1] = place.get("formatted_address");
				row[2] = place.get("lat");
				row[3] = place.get("lng");
				row[4] = place.get("place_id");
				row[5] = detailsJSON;
				cursor.addRow(row);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return cursor;
	}

	/** A method to download json data from url */
	private String downloadUrl(String strUrl) throws IOException {
		// Any failure inside the try, such as a malformed URL or an HTTP error status on
		// getInputStream, is logged and swallowed, so callers get the empty string. Only the close
		// calls in finally can still throw IOException.
		String data = "";
		InputStream iStream = null;
		HttpURLConnection urlConnection = null;
		DriverUtils.logError("Link to Google [" + strUrl + "]");
		try {
			URL url = new URL(strUrl);

			// Creating an http connection to communicate with url
			urlConnection = (HttpURLConnection) url.openConnection();

			// Connecting to url
			urlConnection.connect();

			// Reading data from url
			iStream = urlConnection.getInputStream();

			BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

			StringBuffer sb = new StringBuffer();

			String line = "";

			// readLine strips line terminators and they are not added back, so the body comes back
			// with its lines joined. JSON still parses the same because its strings cannot hold
			// raw newlines.
			while ((line = br.readLine()) != null) {

				sb.append(line);
			}
			data = sb.toString();
			br.close();

		} catch (Exception e) {
			Log.d("Exception while downloading url", e.toString());
		} finally {
			if (iStream != null)
				iStream.close();
			if (urlConnection != null)
				urlConnection.disconnect();
		}

		return data;
	}

	private String buildSearchUrl(String textsearch, String lang) {
		try {
			// URLEncoder turns spaces into plus signs, so "gas station" becomes "gas+station".
			// UTF-8 is always supported, so the catch branch, which would keep the raw text, is
			// not expected to run.
			textsearch = URLEncoder.encode(textsearch, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		StringBuilder url = new StringBuilder(DriverUtils.googleApiUrl + "/maps/api/place/textsearch/json?");

		String query = "query=" + textsearch;
		url.append(query);

		// Location and radius are added only when both coordinates are set. For example, latitude
		// "10.77" and longitude "106.70" give &location=10.77,106.70 followed by &radius= and
		// DriverUtils.searchRadius.
		if (!latitude.equals("") && !longitude.equals("")) {
			url.append("&location=" + latitude + "," + longitude);
			url.append("&radius=" + DriverUtils.searchRadius);
		}

		url.append("&language=" + lang);

		// Building the key string
		url.append("&key=YOUR_API_KEY");
		return url.toString();
	}

	/**
	 * text search for places
	 * 
	 * @param textsearch
	 *            text to search for
	 * @return the search results JSON, or an empty string on failure
	 */
	private String searchPlaces(String textsearch) {
		String lang = DriverUtils.getSetting(getContext(), "language");

		// A stored language of "-1" is treated as no choice, so English is requested.
		if (lang.equals("-1"))
			lang = "en";
		String urlLink = buildSearchUrl(textsearch, lang);

		String data = "";

		try {
			data = downloadUrl(urlLink);

		} catch (IOException e) {
			e.printStackTrace();
			data = "";
		}
		return data;
	}

	private String buildAutocompleteUrl(String input) {
		try {
			input = URLEncoder.encode(input, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		String INPUT = "input=" + input;

		// Building the url to the web service
		String urlString = DriverUtils.googleApiUrl + "/maps/api/place/autocomplete/json?" + INPUT
				+ "&key=YOUR_API_KEY";
		return urlString;
	}

	/** Downloads the autocomplete JSON for the input in params[0] */
	private String fetchAutocomplete(String[] params) {
		// Unlike search and details, the autocomplete request carries no language or location
		// parameter.
		String urlString = buildAutocompleteUrl(params[0]);
		String data = "";
		try {

			data = downloadUrl(urlString);
		} catch (Exception e) {
			Log.d("Background Task", e.toString());
		}
		return data;
	}

	private String buildDetailsUrl(String placeid, String lang) {
		// The place id is inserted as is, without URL encoding.
		String PLACEID = "placeid=" + placeid;
		String LANG = "&language=" + lang;

		// Building the url to the web service
		String urlString = DriverUtils.googleApiUrl + "/maps/api/place/details/json?" + PLACEID
				+ LANG + "&key=YOUR_API_KEY";
		return urlString;
	}

	/** Downloads the details JSON for the place id in params[0] */
	private String fetchDetails(String[] params) {
		// This uses the same "-1" fallback to English as searchPlaces.
		String lang = DriverUtils.getSetting(getContext(), "language");
		if (lang.equals("-1"))
			lang = "en";
		String urlString = buildDetailsUrl(params[0], lang);
		String data = "";
		try {
			// Fetching the data from web service
			data = downloadUrl(urlString);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * get suggestions
	 * 
	 * @param params
	 *            query is params[0]
	 * @return Suggestion list
	 */
	public MatrixCursor getSuggestions(String[] params) {
		// _ID is the row index, TEXT_1 is the description shown in the list, and INTENT_EXTRA_DATA
		// carries the place_id. Choosing a suggestion therefore hands its id to the resulting
		// search intent as extra data.
		MatrixCursor cursor = new MatrixCursor(new String[] { BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1,
				SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA });
		// A null or empty query returns an empty cursor without any network call.
		if (params[0] == null)
			return cursor;
		if (params[0].equals(""))
			return cursor;
		PlacePredictionParser parser = new PlacePredictionParser();
		String jsonString = fetchAutocomplete(params);
		DriverUtils.logInfo("JSON DATA Autocomplete[" + jsonString + "]");

		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(jsonString);
			// Getting the parsed data as a List a HashMaps
			List<HashMap<String, String>> cards = parser.parse(jsonObj);
			for (int i = 0; i < cards.size(); i++) {
				HashMap<String, String> place = cards.get(i);
				cursor.addRow(new String[] { Integer.toString(i), place.get("description"), place.get("place_id") });
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return cursor;
	}

	/**
	 * get search results
	 * 
	 * @param params
	 *            query is params[0]
	 * @return The cursor
	 */
	public MatrixCursor getSearchResults(String[] params) {
		// Failures are handled as in the other routes: a failed download or bad JSON yields a
		// cursor with zero rows.
		MatrixCursor cursor = new MatrixCursor(new String[] { "name", "formatted_address", "lat", "lng",
				"place_id" });
		PlaceTextParser parser = new PlaceTextParser();
		String searchJson = searchPlaces(params[0]);
		DriverUtils.logError("String DATA search[" + searchJson + "]");
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(searchJson);

			// Getting the parsed data as a List a HashMaps
			List<HashMap<String, String>> cards = parser.parse(jsonObj);
			for (int i = 0; i < cards.size(); i++) {
				HashMap<String, String> place = cards.get(i);
				// The name column is filled from the parser's place_name key, while the details
				// cursor reads name.
				cursor.addRow(new String[] { place.get("place_name"),
						place.get("formatted_address"),
						place.get("lat"),
						place.get("lng"),
						place.get("place_id")
				});
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return cursor;
	}

	/**
	 * The provider is read-only: delete, insert and update change nothing, and getType reports no
	 * MIME type.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// projection, selection and sortOrder are ignored. The cursor stays null when the URI
		// matches none of the three codes.
		Cursor cursor = null;
		DriverUtils.logError("Run query ");
		// the input is passed in selectionArgs[0]
		switch (uriMatcher.match(uri)) {
		case 1:
			DriverUtils.logError("Search");
			cursor = getSearchResults(selectionArgs);
			break;
		case 2: {
			DriverUtils.logError("SUGGESTIONS");
			cursor = getSuggestions(selectionArgs);
			break;
		}
		case 3:
			DriverUtils.logError("DETAILS");
			// Every argument is logged, but the details fetch uses only selectionArgs[0].
			for (int i = 0; i < selectionArgs.length; i++) {
				DriverUtils.logDebug("=======Place ID==========");
				DriverUtils.logInfo(selectionArgs[i]);
				DriverUtils.logDebug("=================");
			}

			cursor = buildDetailsCursor(selectionArgs, 3);
			break;
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
