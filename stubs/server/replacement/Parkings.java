/*
 * Parkings and their queues, in the replacement server (stubs/server, not the real service):
 * get_parkings_list (Retrofit, WorkShiftActivity), set_parking_queue (Retrofit from MainService,
 * ApiClient from WorkShiftActivity and WorkDayFragment) and get_parkings_orders_queues (ApiClient:
 * ParkingActivity, WorkDayFragment, WorkShiftActivity). The tenant's parkings in state.json carry
 * their GeoJSON polygon and a live "queue" of callsigns: a driver is in at most one queue, joining
 * puts him at its end, joining the queue he is already in keeps his place, an empty parking_id
 * takes him out. A parking's order count is the number of new orders whose first point lies in
 * its polygon.
 */
package replacement;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class Parkings {

    private Parkings() {
    }

    static void install(Replacement server) {
        server.api("get_parkings_list", Parkings::list);
        server.api("set_parking_queue", Parkings::join);
        server.api("get_parkings_orders_queues", Parkings::queues);
    }

    static JSONObject list(Replacement.Call call) throws Exception {
        if (call.driver() == null) return Replacement.answer("WORKER_NOT_EXIST");
        JSONArray list = new JSONArray();
        for (JSONObject parking : cityParkings(call)) {
            JSONObject copy = new JSONObject(parking.toString());
            copy.remove("queue");
            list.put(copy);
        }
        return Replacement.ok(new JSONObject().put("parkings_list", list));
    }

    static JSONObject join(Replacement.Call call) throws Exception {
        JSONObject driver = call.driver();
        if (driver == null) return Replacement.answer("WORKER_NOT_EXIST");
        String callsign = driver.getString("worker_login");
        String id = call.param("parking_id") == null ? "" : call.param("parking_id");
        JSONArray parkings = call.tenant().getJSONArray("parkings");
        JSONObject target = State.find(parkings, "parking_id", id);
        if (!id.isEmpty() && (target == null || "basePolygon".equals(target.getString("parking_type")))) {
            return Replacement.answer("EMPTY_DATA_IN_DATABASE");
        }
        for (int i = 0; i < parkings.length(); i++) {
            JSONObject parking = parkings.getJSONObject(i);
            if (parking != target) remove(parking.getJSONArray("queue"), callsign);
        }
        if (target == null) return Replacement.ok(0);
        JSONArray queue = target.getJSONArray("queue");
        if (indexOf(queue, callsign) < 0) queue.put(callsign);
        return Replacement.ok(indexOf(queue, callsign) + 1);
    }

    static JSONObject queues(Replacement.Call call) throws Exception {
        if (call.driver() == null) return Replacement.answer("WORKER_NOT_EXIST");
        String id = call.param("parking_id");
        JSONArray result = new JSONArray();
        for (JSONObject parking : cityParkings(call)) {
            if ("basePolygon".equals(parking.getString("parking_type"))) continue;
            if (id != null && !id.isEmpty() && !id.equals(parking.get("parking_id").toString())) continue;
            JSONArray queue = parking.getJSONArray("queue");
            int orders = orders(call, parking);
            result.put(new JSONObject()
                    .put("parking_id", parking.getLong("parking_id"))
                    .put("parkings_queue", queue.length() > 0 ? new JSONArray(queue.toString()) : JSONObject.NULL)
                    .put("parking_orders", orders > 0 ? orders : JSONObject.NULL));
        }
        return Replacement.ok(result);
    }

    /** The tenant's parkings in the city asked for (a parking with no city_id is in every city). */
    private static List<JSONObject> cityParkings(Replacement.Call call) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        JSONArray parkings = call.tenant().getJSONArray("parkings");
        String city = call.param("worker_city_id");
        for (int i = 0; i < parkings.length(); i++) {
            JSONObject parking = parkings.getJSONObject(i);
            if (city == null || !parking.has("city_id") || city.equals(parking.get("city_id").toString())) {
                found.add(parking);
            }
        }
        return found;
    }

    private static int orders(Replacement.Call call, JSONObject parking) throws Exception {
        JSONArray ring = parking.getJSONObject("parking_polygone").getJSONObject("geometry")
                .getJSONArray("coordinates").getJSONArray(0);
        JSONArray orders = call.tenant().getJSONArray("orders");
        int count = 0;
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            JSONObject from = call.state.place(order.getJSONArray("points").getString(0));
            if ("new".equals(order.getString("status")) && from != null
                    && contains(ring, from.getDouble("lon"), from.getDouble("lat"))) {
                count++;
            }
        }
        return count;
    }

    /** Whether the point lies inside the ring of [lon, lat] vertices (even-odd rule). */
    static boolean contains(JSONArray ring, double lon, double lat) throws Exception {
        boolean inside = false;
        for (int i = 0, j = ring.length() - 1; i < ring.length(); j = i++) {
            double xi = ring.getJSONArray(i).getDouble(0), yi = ring.getJSONArray(i).getDouble(1);
            double xj = ring.getJSONArray(j).getDouble(0), yj = ring.getJSONArray(j).getDouble(1);
            if ((yi > lat) != (yj > lat) && lon < (xj - xi) * (lat - yi) / (yj - yi) + xi) inside = !inside;
        }
        return inside;
    }

    private static int indexOf(JSONArray queue, String callsign) {
        for (int i = 0; i < queue.length(); i++) {
            if (callsign.equals(queue.optString(i))) return i;
        }
        return -1;
    }

    private static void remove(JSONArray queue, String callsign) {
        int at = indexOf(queue, callsign);
        if (at >= 0) queue.remove(at);
    }
}
