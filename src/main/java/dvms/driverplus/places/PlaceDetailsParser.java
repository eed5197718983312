/*
 * Reads a place-details response. parse accepts it only when "status" is "OK" and then flattens
 * the "result" object into a map of strings through parseDetails. Optional fields that are absent
 * or null default to "-NA-", while lat and lng are required from geometry.location. Some output
 * keys differ from the JSON names, so consumers must use the keys put here.
 */
package dvms.driverplus.places;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceDetailsParser {
    /**
     * All puts come after all reads, so a missing geometry or location throws before any put and
     * the result is an empty, non-null map.
     */
    private HashMap<String, String> parseDetails(JSONObject jsonObject) {
        HashMap<String, String> placeDetails = new HashMap();
        String NOT_AVAILABLE = "-NA-";
        String name = NOT_AVAILABLE;
        String icon = NOT_AVAILABLE;
        String vicinity = NOT_AVAILABLE;
        String address = NOT_AVAILABLE;
        String phone = NOT_AVAILABLE;
        String website = NOT_AVAILABLE;
        String rating = NOT_AVAILABLE;
        String int_phone = NOT_AVAILABLE;
        String url = NOT_AVAILABLE;
        String place_id = NOT_AVAILABLE;
        try {
            if (!jsonObject.isNull("name")) {
                name = jsonObject.getString("name");
            }
            if (!jsonObject.isNull("icon")) {
                icon = jsonObject.getString("icon");
            }
            if (!jsonObject.isNull("vicinity")) {
                vicinity = jsonObject.getString("vicinity");
            }
            if (!jsonObject.isNull("formatted_address")) {
                address = jsonObject.getString("formatted_address");
            }
            if (!jsonObject.isNull("formatted_phone_number")) {
                phone = jsonObject.getString("formatted_phone_number");
            }
            if (!jsonObject.isNull("website")) {
                website = jsonObject.getString("website");
            }


            // rating is the place's score (1.0 to 5.0), put under the key "user_ratings_total".
            if (!jsonObject.isNull("rating")) {
                rating = jsonObject.getString("rating");
            }

            if (!jsonObject.isNull("international_phone_number")) {
                int_phone = jsonObject.getString("international_phone_number");
            }

            if (!jsonObject.isNull("url")) {
                url = jsonObject.getString("url");
            }
            if (!jsonObject.isNull("place_id")) {
                place_id = jsonObject.getString("place_id");
            }
            String latitude = jsonObject.getJSONObject("geometry").getJSONObject("location").getString("lat");
            String longitude = jsonObject.getJSONObject("geometry").getJSONObject("location").getString("lng");
            placeDetails.put("name", name);
            placeDetails.put("icon", icon);
            placeDetails.put("vicinity", vicinity);
            placeDetails.put("lat", latitude);
            placeDetails.put("lng", longitude);
            placeDetails.put("formatted_address", address);
            // Stored as "formatted_phone", not under the JSON name formatted_phone_number.
            placeDetails.put("formatted_phone", phone);
            placeDetails.put("website", website);
            placeDetails.put("user_ratings_total", rating);
            placeDetails.put("international_phone_number", int_phone);
            placeDetails.put("url", url);
            placeDetails.put("place_id", place_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return placeDetails;
    }

    public HashMap<String, String> parse(JSONObject jsonObject) {
        JSONObject jsonPlaceDetails = null;
        try {
            // A status other than "OK", or a missing status or result, leaves jsonPlaceDetails
            // null.
            if (jsonObject.getString("status").equals("OK")) {
                jsonPlaceDetails = jsonObject.getJSONObject("result");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Callers get null for a rejected response but an empty map when the result lacked
        // geometry, and must handle both.
        if (jsonPlaceDetails == null) {
            return null;
        }
        return parseDetails(jsonPlaceDetails);
    }
}
