package dvms.driverplus.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a Directions reply: one list of points per route, each point a map with "lat" and "lng"
 * as decimal text, decoded from the encoded polylines of its steps. The addresses, distance and
 * duration are those of the first leg of the first route.
 */
public class DirectionsParser {

    private String startAddress;
    private String endAddress;
    private String distanceText;
    private String durationText;

    public List<List<HashMap<String, String>>> parseRoutes(JSONObject reply) throws JSONException {
        List<List<HashMap<String, String>>> routes = new ArrayList<List<HashMap<String, String>>>();
        JSONArray jRoutes = reply.getJSONArray("routes");
        for (int i = 0; i < jRoutes.length(); i++) {
            List<HashMap<String, String>> path = new ArrayList<HashMap<String, String>>();
            JSONArray legs = jRoutes.getJSONObject(i).getJSONArray("legs");
            for (int j = 0; j < legs.length(); j++) {
                JSONObject leg = legs.getJSONObject(j);
                if (i == 0 && j == 0) {
                    startAddress = leg.optString("start_address");
                    endAddress = leg.optString("end_address");
                    distanceText = leg.getJSONObject("distance").getString("text");
                    durationText = leg.getJSONObject("duration").getString("text");
                }
                JSONArray steps = leg.getJSONArray("steps");
                for (int k = 0; k < steps.length(); k++) {
                    String points = steps.getJSONObject(k).getJSONObject("polyline").getString("points");
                    decodePolyline(points, path);
                }
            }
            routes.add(path);
        }
        return routes;
    }

    /**
     * The encoded polyline format: each value is the difference to the previous one, in 1e-5
     * degrees, zig-zag signed and written as 5-bit groups + 63, low groups first, with 0x20 on
     * every group but the last.
     */
    private static void decodePolyline(String encoded, List<HashMap<String, String>> path) {
        int index = 0;
        int lat = 0;
        int lng = 0;
        while (index < encoded.length()) {
            int[] value = new int[2];
            for (int n = 0; n < 2; n++) {
                int shift = 0;
                int result = 0;
                int b;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                value[n] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += value[0];
            lng += value[1];
            HashMap<String, String> point = new HashMap<String, String>();
            point.put("lat", Double.toString(lat / 1E5));
            point.put("lng", Double.toString(lng / 1E5));
            path.add(point);
        }
    }

    public String getStartAddress() {
        return startAddress;
    }

    public String getEndAddress() {
        return endAddress;
    }

    public String getDistanceText() {
        return distanceText;
    }

    public String getDurationText() {
        return durationText;
    }
}
