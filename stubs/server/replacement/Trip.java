/*
 * Carrying out an order, in the replacement server (stubs/server, not the real service): the
 * taximeter's statuses (set_order_status 26 at the pickup, 36 on the trip, 110 trip over, 120
 * cancelled; Orders.setOrderStatus hands them here), a new cost (update_order_cost), a new route
 * (update_order), the app's own calculation (set_order_raw_calc), the trip's track
 * (set_order_route, set_order_route_file) and the late result of a request (get_request_result).
 *
 * A running order ("active", held by its driver) keeps its step in "status_group": car_assigned,
 * car_at_place, executing, completed. A step out of order is refused (the app itself keeps an early
 * arrival far from the pickup from being sent). A cancelled order goes back to no one and the
 * driver's app is told with order_event reject_order. An order's points are place ids (places.json)
 * or address objects as the app sends them; its estimate ("predv_price") is priced from its client
 * tariff along the route between them (cost). A request that carried a Request-Id is answered with
 * set_result 1 and its result goes to the driver's connected app as the socket's "response" under
 * that id, and is kept for get_request_result.
 */
package replacement;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;

final class Trip {

    private Trip() {
    }

    static void install(Replacement server) {
        server.api("update_order_cost", call -> updateCost(server, call));
        server.api("update_order", call -> updateOrder(server, call));
        server.api("set_order_raw_calc", call -> keep(call, "raw_calc", decoded(call.param("order_calc_data"))));
        server.api("set_order_route", call -> keep(call, "route", decoded(call.param("order_route"))));
        server.api("set_order_route_file", Trip::routeFile);
        server.api("get_request_result", Trip::requestResult);
    }

    /**
     * The taximeter's step for the driver's order, or null when it is allowed and made; anything
     * else is the refusal to answer.
     */
    static JSONObject status(Replacement server, Replacement.Call call, JSONObject order, JSONObject driver, String status) throws Exception {
        String step = order.getString("status").equals("active") ? order.optString("status_group", "car_assigned") : "";
        switch (status) {
            case "26":
                if (!step.equals("car_assigned")) return Replacement.answer("BAD_ORDER_STATUS");
                order.put("status_group", "car_at_place");
                break;
            case "36":
                if (!step.equals("car_at_place") && !step.equals("completed")) return Replacement.answer("BAD_ORDER_STATUS");
                order.put("status_group", "executing");
                break;
            case "110":
                if (!step.equals("executing")) return Replacement.answer("BAD_ORDER_STATUS");
                order.put("status_group", "completed");
                break;
            case "120":
                if (!step.equals("car_assigned") && !step.equals("car_at_place")) return Replacement.answer("BAD_ORDER_STATUS");
                order.put("status", "cancelled").put("worker_login", JSONObject.NULL);
                driver.put("status", "FREE").put("status_since", System.currentTimeMillis());
                Dispatch.Client client = server.dispatch.client(call.param("tenant_login"), driver.getString("worker_login"));
                if (client != null) Orders.orderEvent(server, client, order, "reject_order", new JSONObject());
                break;
            default:
                break;
        }
        return null;
    }

    static JSONObject updateCost(Replacement server, Replacement.Call call) throws Exception {
        JSONObject order = ownOrder(call);
        if (!order.has("order_id")) return order;
        if (!call.tenant().getJSONObject("settings").optString("allow_edit_cost_order").equals("1")) return Replacement.answer("FORBIDDEN");
        double price;
        try {
            price = Double.parseDouble(call.param("predv_price").trim());
        } catch (RuntimeException e) {
            return Replacement.answer("BAD_PARAMS");
        }
        if (price <= 0) return Replacement.answer("BAD_PARAMS");
        order.put("predv_price", price).put("is_fix", 1);
        return respond(server, call, costData(call.state, call.tenant(), order));
    }

    static JSONObject updateOrder(Replacement server, Replacement.Call call) throws Exception {
        JSONObject order = ownOrder(call);
        if (!order.has("order_id")) return order;
        if (!call.tenant().getJSONObject("settings").optString("allow_edit_order").equals("1")) return Replacement.answer("FORBIDDEN");
        JSONArray given = new JSONObject(decoded(call.param("address"))).getJSONArray("address");
        JSONArray points = new JSONArray().put(order.getJSONArray("points").get(0));
        for (int i = 0; i < given.length(); i++) {
            JSONObject point = address(call.state, given.getJSONObject(i));
            if (Double.isNaN(at(point)[0]) || Double.isNaN(at(point)[1])) return Replacement.answer("BAD_PARAMS");
            points.put(point);
        }
        order.put("points", points);
        if (order.getInt("is_fix") == 0) {
            JSONObject tariff = State.find(call.tenant().getJSONArray("client_tariffs"), "tariffId", order.get("tariff_id"));
            order.put("predv_price", cost(call.state, call.tenant(), tariff, points, order.getJSONArray("option_ids")).getDouble("summary_cost"));
        }
        return respond(server, call, costData(call.state, call.tenant(), order));
    }

    /** Keeps the JSON sent on the order: the calculation under key, a track's points added to "route". */
    static JSONObject keep(Replacement.Call call, String key, String json) throws Exception {
        JSONObject order = ownOrder(call);
        if (!order.has("order_id")) return order;
        JSONObject data = new JSONObject(json);
        if (key.equals("route")) {
            JSONArray route = order.has("route") ? order.getJSONArray("route") : new JSONArray();
            JSONArray points = data.getJSONArray("order_route");
            for (int i = 0; i < points.length(); i++) route.put(points.get(i));
            order.put("route", route);
        } else {
            order.put(key, data);
        }
        return Replacement.ok(new JSONObject());
    }

    /** The track uploaded as a file: parts order_id, tenant_login, worker_login and the file order_route. */
    static JSONObject routeFile(Replacement.Call call) throws Exception {
        byte[] file = call.files.get("order_route");
        return file == null ? Replacement.answer("BAD_PARAMS") : keep(call, "route", new String(file, StandardCharsets.UTF_8));
    }

    static JSONObject requestResult(Replacement.Call call) throws Exception {
        if (call.driver() == null) return Replacement.answer("WORKER_NOT_EXIST");
        JSONObject results = call.tenant().optJSONObject("request_results");
        JSONObject result = results == null ? null : results.optJSONObject(call.param("request_id"));
        return result == null ? Replacement.answer("EMPTY_DATA_IN_DATABASE") : Replacement.ok(new JSONObject().put("response", result));
    }

    /**
     * Keeps the result of the request under its Request-Id for get_request_result, and sends it
     * to the driver's app as "response" when the app is connected.
     */
    static void remember(Replacement server, Replacement.Call call, JSONObject result) throws Exception {
        String requestId = call.header("Request-Id");
        if (requestId == null) return;
        JSONObject tenant = call.tenant();
        if (!tenant.has("request_results")) tenant.put("request_results", new JSONObject());
        tenant.getJSONObject("request_results").put(requestId, new JSONObject().put("info", "OK").put("result", result));
        Dispatch.Client client = server.dispatch.client(call.param("tenant_login"), call.param("worker_login"));
        if (client != null) client.emit("response", new JSONObject().put("uuid", requestId).put("info", "OK").put("result", result));
    }

    /** Accepted, with the result to follow (set_result 1). */
    private static JSONObject respond(Replacement server, Replacement.Call call, JSONObject costData) throws Exception {
        remember(server, call, new JSONObject().put("set_result", 1).put("cost_data", costData));
        return Replacement.ok(new JSONObject().put("set_result", 1));
    }

    private static JSONObject costData(State state, JSONObject tenant, JSONObject order) throws Exception {
        JSONObject tariff = State.find(tenant.getJSONArray("client_tariffs"), "tariffId", order.get("tariff_id"));
        double options = 0;
        JSONArray ids = order.getJSONArray("option_ids");
        for (int i = 0; i < ids.length(); i++) options += State.find(tariff.getJSONArray("options"), "id", ids.get(i)).getDouble("price");
        return new JSONObject().put("is_fix", order.getInt("is_fix")).put("summary_cost", String.valueOf(order.getDouble("predv_price")))
                .put("additionals_cost", String.valueOf(options));
    }

    /** The driver's own running order named by order_id, or the refusal to answer (no order_id). */
    static JSONObject ownOrder(Replacement.Call call) throws Exception {
        JSONObject driver = call.driver();
        if (driver == null) return Replacement.answer("WORKER_NOT_EXIST");
        JSONObject order = State.find(call.tenant().getJSONArray("orders"), "order_id", call.param("order_id"));
        if (order == null) return Replacement.answer("EMPTY_DATA_IN_DATABASE");
        if (!Orders.heldBy(order, driver.getString("worker_login"))) return Replacement.answer("ORDER_IS_BUSY");
        return order;
    }

    /**
     * The estimate of a trip along the route through the points, as cost_data: planting, then per
     * kilometre and minute in the city (inside the tenant's basePolygon) and out of it, the
     * planting's included distance and time counted where the trip starts, the options, the
     * minimum price and the rounding of the start's area, day or night by the hour.
     */
    static JSONObject cost(State state, JSONObject tenant, JSONObject tariff, JSONArray points, JSONArray optionIds) throws Exception {
        double[][] stops = new double[points.length()][];
        for (int i = 0; i < points.length(); i++) stops[i] = at(address(state, points.get(i)));
        List<double[]> route = Geo.route(state, stops);
        JSONArray ring = null;
        JSONArray parkings = tenant.getJSONArray("parkings");
        for (int i = 0; i < parkings.length(); i++) {
            if (parkings.getJSONObject(i).getString("parking_type").equals("basePolygon")) {
                ring = parkings.getJSONObject(i).getJSONObject("parking_polygone").getJSONObject("geometry").getJSONArray("coordinates").getJSONArray(0);
            }
        }
        double cityKm = 0;
        double trackKm = 0;
        for (int i = 1; i < route.size(); i++) {
            double[] a = route.get(i - 1);
            double[] b = route.get(i);
            int pieces = (int) Math.ceil(Geo.km(a, b) / 0.1);
            for (int p = 0; p < pieces; p++) {
                double f = (p + 0.5) / pieces;
                boolean in = ring == null || Parkings.contains(ring, a[1] + (b[1] - a[1]) * f, a[0] + (b[0] - a[0]) * f);
                if (in) cityKm += Geo.km(a, b) / pieces;
                else trackKm += Geo.km(a, b) / pieces;
            }
        }
        boolean startIn = ring == null || Parkings.contains(ring, stops[0][1], stops[0][0]);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        String time = hour >= 6 && hour < 22 ? "_day" : "_night";
        JSONObject start = tariff.getJSONObject(startIn ? "city" : "track");
        double cityCost = area(tariff.getJSONObject("city"), time, cityKm, Geo.minutes(state, cityKm), startIn);
        double trackCost = area(tariff.getJSONObject("track"), time, trackKm, Geo.minutes(state, trackKm), !startIn);
        double options = 0;
        for (int i = 0; i < optionIds.length(); i++) {
            JSONObject option = State.find(tariff.getJSONArray("options"), "id", optionIds.get(i));
            if (option != null) options += option.getDouble("price");
        }
        double total = Math.max(start.getDouble("planting_price" + time) + cityCost + trackCost + options, start.getDouble("min_price" + time));
        double step = start.getDouble("rounding" + time) > 0 ? start.getDouble("rounding" + time) : 1;
        String rounding = start.optString("rounding_type" + time, "ROUND");
        total = (rounding.equals("CEIL") ? Math.ceil(total / step) : rounding.equals("FLOOR") ? Math.floor(total / step) : Math.round(total / step)) * step;
        double km = cityKm + trackKm;
        return new JSONObject().put("summary_cost", total).put("summary_distance", Math.round(km * 10) / 10.0)
                .put("summary_time", Math.round(Geo.minutes(state, km))).put("city_cost", cityCost).put("out_city_cost", trackCost)
                .put("additionals_cost", options).put("start_point_location", startIn ? "in" : "out");
    }

    /** What one area adds beyond the planting for the km and minutes driven in it. */
    private static double area(JSONObject area, String time, double km, double minutes, boolean included) throws Exception {
        // The included amount is km, or minutes for TIME; MIXED includes minutes apart.
        double include = included ? area.optDouble("planting_include" + time, 0) : 0;
        double includeMinutes = included ? area.optDouble("planting_include" + time + "_time", 0) : 0;
        switch (area.getString("accrual")) {
            case "DISTANCE":
                return Math.max(0, km - include) * area.getDouble("next_km_price" + time);
            case "TIME":
                return Math.max(0, minutes - include) * area.getDouble("next_km_price" + time);
            case "MIXED":
                return Math.max(0, km - include) * area.getDouble("next_km_price" + time)
                        + Math.max(0, minutes - includeMinutes) * area.getDouble("next_km_price" + time + "_time");
            default:
                return 0;
        }
    }

    /** A point of an order as an address of the API: a place id of places.json, or an address the app sent. */
    static JSONObject address(State state, Object point) throws Exception {
        if (!(point instanceof JSONObject)) return Orders.point(state, point.toString());
        JSONObject address = new JSONObject();
        for (String key : new String[]{"city_id", "city", "street", "house", "housing", "porch", "apt", "lat", "lon"}) {
            address.put(key, ((JSONObject) point).isNull(key) ? "" : ((JSONObject) point).getString(key));
        }
        return address;
    }

    static double[] at(JSONObject address) {
        return new double[]{address.optDouble("lat"), address.optDouble("lon")};
    }

    /** A parameter that the app URL-encoded itself before its client encoded the form again. */
    static String decoded(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}
