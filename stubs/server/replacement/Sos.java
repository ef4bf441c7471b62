/*
 * SOS signals, in the replacement server (stubs/server, not the real service): set_signal_sos and
 * unset_signal_sos, the form POSTs of SosButtonFragment. The tenant's "sos" lists the active
 * signals {worker_callsign, lat, lon, address, car_data, time}, one a driver. Raising a signal sends
 * the "sos" push, and cancelling it the "unsos" push, to every other driver of the tenant on shift
 * (Push), with the command_params that FirebaseListenerService reads. A driver off shift can't
 * raise one; raising it again or cancelling none changes nothing and sends nothing.
 */
package replacement;

import org.json.JSONArray;
import org.json.JSONObject;

final class Sos {

    private Sos() {
    }

    static void install(Replacement server) {
        server.api("set_signal_sos", Sos::set);
        server.api("unset_signal_sos", Sos::unset);
    }

    static JSONObject set(Replacement.Call call) throws Exception {
        JSONObject driver = call.driver();
        if (driver == null) return Replacement.answer("WORKER_NOT_EXIST");
        if (driver.isNull("shift")) return Replacement.answer("SHIFT_IS_CLOSED");
        JSONArray signals = call.tenant().getJSONArray("sos");
        String callsign = driver.getString("worker_login");
        if (State.find(signals, "worker_callsign", callsign) != null) return Replacement.ok(JSONObject.NULL);
        double lat, lon;
        try {
            lat = Double.parseDouble(call.param("worker_lat"));
            lon = Double.parseDouble(call.param("worker_lon"));
        } catch (NullPointerException | NumberFormatException e) {
            JSONObject position = driver.optJSONObject("position");
            if (position == null) return Replacement.answer("EMPTY_DATA_IN_DATABASE");
            lat = position.getDouble("lat");
            lon = position.getDouble("lon");
        }
        JSONObject signal = new JSONObject()
                .put("worker_callsign", callsign)
                .put("lat", String.valueOf(lat))
                .put("lon", String.valueOf(lon))
                .put("address", address(call.state, lat, lon))
                .put("car_data", car(call, driver))
                .put("time", System.currentTimeMillis());
        signals.put(signal);
        notifyOthers(call, driver, "sos", callsign + ": " + signal.getString("address"), signal);
        return Replacement.ok(JSONObject.NULL);
    }

    static JSONObject unset(Replacement.Call call) throws Exception {
        JSONObject driver = call.driver();
        if (driver == null) return Replacement.answer("WORKER_NOT_EXIST");
        JSONArray signals = call.tenant().getJSONArray("sos");
        for (int i = 0; i < signals.length(); i++) {
            JSONObject signal = signals.getJSONObject(i);
            if (signal.getString("worker_callsign").equals(driver.getString("worker_login"))) {
                signals.remove(i);
                notifyOthers(call, driver, "unsos", signal.getString("worker_callsign"), signal);
                break;
            }
        }
        return Replacement.ok(JSONObject.NULL);
    }

    private static void notifyOthers(Replacement.Call call, JSONObject sender, String command, String body, JSONObject signal) throws Exception {
        JSONObject params = new JSONObject(signal.toString());
        params.remove("time");
        JSONArray drivers = call.tenant().getJSONArray("drivers");
        for (int i = 0; i < drivers.length(); i++) {
            JSONObject other = drivers.getJSONObject(i);
            if (other == sender || other.isNull("shift")) continue;
            String token = Push.tokenOf(other);
            if (token == null) continue;
            Push.send(call.state, token, new JSONObject().put("command", command).put("title", "SOS")
                    .put("body", body).put("command_params", params.toString()));
        }
    }

    /** "street, house" of the place nearest to the point. */
    private static String address(State state, double lat, double lon) throws Exception {
        JSONArray places = state.places.getJSONArray("places");
        JSONObject nearest = null;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            double d = Math.pow(place.getDouble("lat") - lat, 2) + Math.pow(place.getDouble("lon") - lon, 2);
            if (d < best) {
                best = d;
                nearest = place;
            }
        }
        return nearest == null ? "" : nearest.getString("street") + ", " + nearest.getString("house");
    }

    /** The description of the car of the driver's shift, or of his first car. */
    private static String car(Replacement.Call call, JSONObject driver) throws Exception {
        String id = driver.getJSONObject("shift").optString("worker_car_id");
        if (id.isEmpty() && driver.getJSONArray("worker_car_ids").length() > 0) id = driver.getJSONArray("worker_car_ids").getString(0);
        JSONObject car = State.find(call.tenant().getJSONArray("cars"), "worker_car_id", id);
        return car == null ? "" : car.getString("worker_car_descr");
    }
}
