/*
 * Turns a text-search response's "results" array into one string map per place, with the keys
 * place_name, formatted_address, icon, lat, lng and place_id. Absent or null name, address and
 * place_id become "-NA-", but a missing icon becomes an empty string; lat and lng come from
 * geometry.location with no default.
 */
package dvms.driverplus.places;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceTextParser {
    /**
     * Each object element adds one map, empty or not, so list positions match array positions.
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
        String formatted_address = NOT_AVAILABLE;
        String icon = "";
        String place_id = NOT_AVAILABLE;
        // All puts follow all reads, so a result without geometry or location produces an empty
        // map rather than one filled with defaults.
        try {
            if (!jsonObject.isNull("name")) {
                place_name = jsonObject.getString("name");
            }
            if (!jsonObject.isNull("formatted_address")) {
                formatted_address = jsonObject.getString("formatted_address");
            }
            if (!jsonObject.isNull("icon")) {
                icon = jsonObject.getString("icon");
            }
            if (!jsonObject.isNull("place_id")) {
                place_id = jsonObject.getString("place_id");
            }
            // Coordinates stay as text, so a lat of 21.0278 is stored as "21.0278".
            String latitude = jsonObject.getJSONObject("geometry").getJSONObject("location").getString("lat");
            String longitude = jsonObject.getJSONObject("geometry").getJSONObject("location").getString("lng");
            placeItem.put("place_name", place_name);
            placeItem.put("formatted_address", formatted_address);
            placeItem.put("icon", icon);
            placeItem.put("lat", latitude);
            placeItem.put("lng", longitude);
            placeItem.put("place_id", place_id);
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
