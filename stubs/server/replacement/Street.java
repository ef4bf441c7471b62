/*
 * Orders that a driver takes on in the street, in the replacement server (stubs/server, not the
 * real service), in the chain OrderBorderFragment sends: get_client_tariff (the tenant's client
 * tariffs for the class of the car on shift, NO_MATCHING_TARIFFS when none), get_additional_options
 * (the tariff's options), call_cost (Trip.cost along the route between the addresses) and
 * create_order, which makes a new order (the next id) with those addresses, priced the same way,
 * already running for this driver: its trip has begun, as the client is in the car. The app then
 * reads it back with get_order_for_id (Orders).
 */
package replacement;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Calendar;

final class Street {

    private Street() {
    }

    static void install(Replacement server) {
        server.api("get_client_tariff", Street::tariffs);
        server.api("get_additional_options", Street::options);
        server.api("call_cost", Street::callCost);
        server.api("create_order", Street::create);
    }

    static JSONObject tariffs(Replacement.Call call) throws Exception {
        JSONObject driver = call.driver();
        if (driver == null) return Replacement.answer("WORKER_NOT_EXIST");
        JSONObject tenant = call.tenant();
        JSONObject shift = driver.optJSONObject("shift");
        JSONObject car = shift == null ? null : State.find(tenant.getJSONArray("cars"), "worker_car_id", shift.opt("worker_car_id"));
        int isDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 6 && Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 22 ? 1 : 0;
        JSONArray result = new JSONArray();
        JSONArray tariffs = tenant.getJSONArray("client_tariffs");
        for (int i = 0; i < tariffs.length(); i++) {
            JSONObject tariff = tariffs.getJSONObject(i);
            if (car != null && !car.getString("worker_car_class").equals(tariff.getString("car_class"))) continue;
            result.put(new JSONObject().put("tariffInfo", new JSONObject().put("tariffId", String.valueOf(tariff.get("tariffId")))
                    .put("tariffLabel", tariff.getString("tariffLabel")).put("tariffType", tariff.getString("tariffType")).put("isDay", isDay)
                    .put("tariffDataCity", Orders.area(tariff, "city", "CITY")).put("tariffDataTrack", Orders.area(tariff, "track", "TRACK"))));
        }
        return result.length() == 0 ? Replacement.answer("NO_MATCHING_TARIFFS") : Replacement.ok(result);
    }

    static JSONObject options(Replacement.Call call) throws Exception {
        if (call.driver() == null) return Replacement.answer("WORKER_NOT_EXIST");
        JSONObject tariff = State.find(call.tenant().getJSONArray("client_tariffs"), "tariffId", call.param("tariff_id"));
        if (tariff == null) return Replacement.answer("EMPTY_DATA_IN_DATABASE");
        JSONArray result = new JSONArray();
        JSONArray options = tariff.getJSONArray("options");
        for (int i = 0; i < options.length(); i++) {
            result.put(new JSONObject().put("id", String.valueOf(options.getJSONObject(i).get("id"))).put("option", options.getJSONObject(i).getString("option")));
        }
        return Replacement.ok(result);
    }

    static JSONObject callCost(Replacement.Call call) throws Exception {
        if (call.driver() == null) return Replacement.answer("WORKER_NOT_EXIST");
        JSONObject tariff = State.find(call.tenant().getJSONArray("client_tariffs"), "tariffId", call.param("tariff_id"));
        JSONArray points = points(call);
        if (tariff == null) return Replacement.answer("EMPTY_DATA_IN_DATABASE");
        if (points == null || points.length() < 2) return Replacement.answer("BAD_PARAMS");
        return Replacement.ok(new JSONObject().put("cost_data", Trip.cost(call.state, call.tenant(), tariff, points, new JSONArray())));
    }

    static JSONObject create(Replacement.Call call) throws Exception {
        JSONObject driver = call.driver();
        if (driver == null) return Replacement.answer("WORKER_NOT_EXIST");
        JSONObject tenant = call.tenant();
        if (!Orders.onShift(driver)) return Replacement.answer("SHIFT_IS_CLOSED");
        if (!tenant.getJSONObject("settings").optString("allow_worker_to_create_order").equals("1")) return Replacement.answer("FORBIDDEN");
        JSONArray orders = tenant.getJSONArray("orders");
        long last = 0;
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (Orders.heldBy(order, driver.getString("worker_login")) && order.getString("status").equals("active")) {
                return Replacement.answer("WORKER_HAS_ACTIVE_ORDER");
            }
            last = Math.max(last, order.getLong("order_id"));
        }
        JSONObject tariff = State.find(tenant.getJSONArray("client_tariffs"), "tariffId", call.param("tariff_id"));
        JSONArray points = points(call);
        if (tariff == null) return Replacement.answer("EMPTY_DATA_IN_DATABASE");
        if (points == null) return Replacement.answer("BAD_PARAMS");
        JSONArray optionIds = new JSONArray();
        if (call.param("option_ids") != null) {
            for (String id : Trip.decoded(call.param("option_ids")).split(",")) {
                if (State.find(tariff.getJSONArray("options"), "id", id.trim()) == null) return Replacement.answer("BAD_PARAMS");
                optionIds.put(Integer.parseInt(id.trim()));
            }
        }
        JSONObject cost = Trip.cost(call.state, tenant, tariff, points, optionIds);
        String phone = call.param("client_phone") == null ? "" : call.param("client_phone");
        orders.put(new JSONObject().put("order_id", last + 1).put("order_number", last + 1).put("status", "active")
                .put("status_group", "executing").put("status_id", "36").put("order_time_min", 0).put("payment", "CASH")
                .put("tariff_id", tariff.get("tariffId")).put("points", points).put("option_ids", optionIds).put("comment", JSONObject.NULL)
                .put("client", new JSONObject().put("last_name", "").put("name", "").put("second_name", "")).put("phone", "+" + phone)
                .put("worker_login", driver.getString("worker_login")).put("is_fix", 0).put("predv_price", cost.getDouble("summary_cost"))
                .put("created_by_worker", true));
        driver.put("status", "ON_ORDER").put("status_since", System.currentTimeMillis());
        return Replacement.ok(new JSONObject().put("order_id", String.valueOf(last + 1)));
    }

    /** The "address" parameter's points as addresses, or null unless there are some, all with positions. */
    private static JSONArray points(Replacement.Call call) throws Exception {
        if (call.param("address") == null) return null;
        JSONArray given = new JSONObject(Trip.decoded(call.param("address"))).getJSONArray("address");
        JSONArray points = new JSONArray();
        for (int i = 0; i < given.length(); i++) {
            JSONObject point = Trip.address(call.state, given.getJSONObject(i));
            if (Double.isNaN(Trip.at(point)[0]) || Double.isNaN(Trip.at(point)[1])) return null;
            points.put(point);
        }
        return points.length() == 0 ? null : points;
    }
}
