/*
 * Turns a nearby-search JSON object into a list with one string map per entry of its "results"
 * array, going from parse to parsePlaces to parsePlace. Missing or null name, vicinity and
 * place_id fall back to "-NA-", while lat and lng are read from geometry.location with no default.
 */
package dvms.driverplus.places;

import dvms.driverplus.util.DriverUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the nearby-search "results" array into maps with the keys place_name, vicinity, lat, lng
 * and place_id. NearbyPlacesTask reads exactly these keys.
 */
public class NearbyPlacesParser {
    /**
     * Each object element adds exactly one map, even one whose parse failed, so list positions
     * match array positions.
     */
    private List<HashMap<String, String>> parsePlaces(JSONArray placeJsons) {

        int placesCount = placeJsons.length();
        List placeLists = new ArrayList();
        for (int i = 0; i < placesCount; i++) {
            try {
                placeLists.add(parsePlace((JSONObject) placeJsons.get(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return placeLists;
    }

    private HashMap<String, String> parsePlace(JSONObject jsonObject) {
        HashMap<String, String> placeItem = new HashMap();
        String NOT_AVAILABLE = "-NA-";
        String place_name = NOT_AVAILABLE;
        String vicinity = NOT_AVAILABLE;
        String place_id = NOT_AVAILABLE;
        // Every put comes after all reads, so when geometry or location is missing the
        // JSONException skips them all and an empty map is returned rather than a partial one.
        try {
            if (!jsonObject.isNull("name")) {
                place_name = jsonObject.getString("name");
            }
            if (!jsonObject.isNull("vicinity")) {
                vicinity = jsonObject.getString("vicinity");
            }
            if (!jsonObject.isNull("place_id")) {
                place_id = jsonObject.getString("place_id");
            }
            // getString returns the number's text form, so a lat of 21.0278 is stored as "21.0278"
            // and must be parsed back by the consumer.
            String latitude = jsonObject.getJSONObject("geometry").getJSONObject("location").getString("lat");
            String longitude = jsonObject.getJSONObject("geometry").getJSONObject("location").getString("lng");
            placeItem.put("place_name", place_name);
            placeItem.put("vicinity", vicinity);
            placeItem.put("lat", latitude);
            placeItem.put("lng", longitude);
            placeItem.put("place_id", place_id);
            DriverUtils.logError("Place ID [" + place_id + "]");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return placeItem;
    }

    public List<HashMap<String, String>> parse(JSONObject jsonObject) {
        JSONArray placesJSON = null;
        try {
            placesJSON = jsonObject.getJSONArray("results");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return parsePlaces(placesJSON);
    }
}
