/*
 * Converts an autocomplete response's "predictions" array into one map per prediction with the
 * keys description, _id, reference and place_id, where _id holds the JSON field "id".
 */
package dvms.driverplus.places;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacePredictionParser {
    /**
     * Each object element adds one map, so list positions match prediction positions.
     */
    private List<HashMap<String, String>> parsePredictions(JSONArray predictionJsons) {

        int placesCount = predictionJsons.length();
        List placeLists = new ArrayList();
        for (int i = 0; i < placesCount; i++) {

            try {
                placeLists.add(parsePrediction((JSONObject) predictionJsons.get(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return placeLists;
    }

    /**
     * There are no defaults here: all four fields are required. Because every put follows the
     * reads, one missing field yields an empty map for that prediction.
     */
    private HashMap<String, String> parsePrediction(JSONObject jsonObject) {
        HashMap<String, String> placeItem = new HashMap();
        try {
            String description = jsonObject.getString("description");
            String _id = jsonObject.getString("id");
            String reference = jsonObject.getString("reference");
            String place_id = jsonObject.getString("place_id");
            placeItem.put("description", description);
            placeItem.put("_id", _id);
            placeItem.put("reference", reference);
            placeItem.put("place_id", place_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return placeItem;
    }

    public List<HashMap<String, String>> parse(JSONObject jsonObject) {
        JSONArray predictionArray = null;
        try {
            predictionArray = jsonObject.getJSONArray("predictions");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return parsePredictions(predictionArray);
    }
}
