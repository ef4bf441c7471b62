/*
 * Orders in the replacement server (stubs/server, not the real service): the lists
 * (get_orders_open_list, get_orders_pretime_list, get_own_orders), one order's data
 * (get_order_for_id, as jobs.md 3.4 lists what the app reads), and the driver's answers to them
 * (set_order_status); plus the dispatch socket's commands about orders (order_event).
 *
 * Each order of state.json keeps its "status": "new" (waiting: in the free list, or among the
 * pre-orders when order_time_min > 0), "assigned" (given to worker_login for later: an order after
 * the current one, or a reserved pre-order), "active" (worker_login's running order) or "rejected"
 * (withdrawn by the dispatcher). Status ids the app sends: 17 and 55 take an order for now; 113
 * takes it after the current one and 7 reserves a pre-order (or confirms one already the driver's);
 * 10, 115, 118 and 119 refuse it, and a refused order is not offered to that driver again (a
 * refusal of the order that the driver already runs, from an offer of it left open, changes
 * nothing). An order that another driver holds is refused with ORDER_IS_BUSY. Any other status id
 * is recorded on the driver's own order, and a payment status completes it (Finish). An order's
 * "confirmation_codes" ({"B": "4521"}) are the codes that the driver asks for at those points. When
 * the driver's app is connected to the socket, a status is answered with set_result 1 and its
 * result follows there as a "response".
 *
 * The socket offers the first waiting order to a driver on shift with no order running when the
 * app says who it is, and the next one after a refusal. The static methods below are the
 * dispatcher's own acts, for tests: offer an order, add one to the list, remind of a pre-order,
 * reject, update or complete an order.
 */
package replacement;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

public final class Orders {

    private Orders() {
    }

    static void install(Replacement server) {
        server.api("get_orders_open_list", call -> list(call, "orders_open_list", false));
        server.api("get_orders_pretime_list", call -> list(call, "orders_open_list", true));
        server.api("get_own_orders", Orders::ownOrders);
        server.api("get_order_for_id", Orders::orderForId);
        server.api("set_order_status", call -> setOrderStatus(server, call));
        server.dispatch.onIdentified((client, data) -> offerWaiting(server, client));
    }

    static boolean onShift(JSONObject driver) {
        return !driver.isNull("shift");
    }

    static boolean preOrder(JSONObject order) {
        return order.optInt("order_time_min") > 0;
    }

    static boolean heldBy(JSONObject order, String callsign) {
        return callsign.equals(order.optString("worker_login"));
    }

    static JSONObject list(Replacement.Call call, String key, boolean pre) throws Exception {
        JSONObject driver = call.driver();
        if (driver == null) return Replacement.answer("WORKER_NOT_EXIST");
        if (!onShift(driver)) return Replacement.answer("SHIFT_IS_CLOSED");
        JSONObject tenant = call.tenant();
        JSONArray open = new JSONArray();
        JSONArray own = new JSONArray();
        JSONArray orders = tenant.getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (preOrder(order) != pre) continue;
            if (order.getString("status").equals("new") && !refused(order, call.param("worker_login"))) {
                open.put(item(call.state, order));
            } else if (order.getString("status").equals("assigned") && heldBy(order, call.param("worker_login"))) {
                own.put(item(call.state, order));
            }
        }
        JSONObject result = new JSONObject().put(key, open);
        if (pre) result.put("worker_pre_orders", own);
        return Replacement.ok(result);
    }

    static JSONObject ownOrders(Replacement.Call call) throws Exception {
        JSONObject driver = call.driver();
        if (driver == null) return Replacement.answer("WORKER_NOT_EXIST");
        JSONArray assigned = new JSONArray();
        JSONArray assignedPre = new JSONArray();
        JSONArray active = new JSONArray();
        JSONArray orders = call.tenant().getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (!heldBy(order, call.param("worker_login"))) continue;
            if (order.getString("status").equals("active")) active.put(item(call.state, order));
            else if (order.getString("status").equals("assigned")) (preOrder(order) ? assignedPre : assigned).put(item(call.state, order));
        }
        return Replacement.ok(new JSONObject().put("assignedOrders", assigned)
                .put("assignedPreOrders", assignedPre).put("activeOrders", active));
    }

    /** One row of a list: the order's id, time, payment, deny_refuse and pickup point. */
    static JSONObject item(State state, JSONObject order) throws Exception {
        JSONObject from = Trip.address(state, order.getJSONArray("points").get(0));
        return new JSONObject().put("order_id", order.getString("order_id")).put("order_time", orderTime(order))
                .put("payment", order.getString("payment")).put("deny_refuse", order.optBoolean("deny_refuse"))
                .put("order_from", from);
    }

    static String orderTime(JSONObject order) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(System.currentTimeMillis() + order.optInt("order_time_min") * 60000L));
    }

    /** A place of places.json as an address point of the API. */
    static JSONObject point(State state, String placeId) throws Exception {
        JSONObject place = state.place(placeId);
        return new JSONObject().put("city_id", place.getInt("city_id")).put("city", place.getString("city"))
                .put("street", place.getString("street")).put("house", place.getString("house"))
                .put("housing", "").put("porch", "").put("apt", "")
                .put("lat", String.valueOf(place.getDouble("lat"))).put("lon", String.valueOf(place.getDouble("lon")));
    }

    static boolean refused(JSONObject order, String callsign) {
        JSONArray refused = order.optJSONArray("refused_by");
        for (int i = 0; refused != null && i < refused.length(); i++) {
            if (callsign.equals(refused.optString(i))) return true;
        }
        return false;
    }

    public static JSONObject orderForId(Replacement.Call call) throws Exception {
        JSONObject driver = call.driver();
        if (driver == null) return Replacement.answer("WORKER_NOT_EXIST");
        if (driver.optBoolean("blocked")) return Replacement.answer("DRIVER_BLOCKED");
        if (!onShift(driver)) return Replacement.answer("SHIFT_IS_CLOSED");
        JSONObject order = State.find(call.tenant().getJSONArray("orders"), "order_id", call.param("order_id"));
        if (order == null || order.getString("status").equals("rejected")) return Replacement.answer("EMPTY_DATA_IN_DATABASE");
        if (!order.isNull("worker_login") && !heldBy(order, call.param("worker_login"))) return Replacement.answer("ORDER_IS_BUSY");
        return Replacement.ok(new JSONObject().put("order_data", orderData(call.state, call.tenant(), order)));
    }

    /** The order as get_order_for_id gives it (jobs.md 3.4), made from the order, its places and its tariff. */
    static JSONObject orderData(State state, JSONObject tenant, JSONObject order) throws Exception {
        JSONObject tariff = State.find(tenant.getJSONArray("client_tariffs"), "tariffId", order.get("tariff_id"));
        JSONObject address = new JSONObject();
        JSONArray points = order.getJSONArray("points");
        for (int i = 0; i < points.length(); i++) address.put(String.valueOf((char) ('A' + i)), Trip.address(state, points.get(i)));
        JSONObject codes = order.optJSONObject("confirmation_codes");
        for (Iterator<String> point = codes == null ? null : codes.keys(); point != null && point.hasNext(); ) {
            String letter = point.next();
            address.getJSONObject(letter).put("confirmation_code", codes.getString(letter));
        }
        JSONArray options = new JSONArray();
        double optionsCost = 0;
        JSONArray ids = order.getJSONArray("option_ids");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject option = State.find(tariff.getJSONArray("options"), "id", ids.get(i));
            options.put(new JSONObject().put("id", option.getInt("id")).put("name", option.getString("option")).put("price", option.get("price")));
            optionsCost += option.getDouble("price");
        }
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int isDay = hour >= 6 && hour < 22 ? 1 : 0;
        String cost = String.valueOf(order.getDouble("predv_price"));
        JSONObject costData = new JSONObject().put("is_fix", order.getInt("is_fix")).put("summary_cost", cost)
                .put("summary_cost_no_discount", cost).put("additionals_cost", String.valueOf(optionsCost))
                .put("city_cost", cost).put("out_city_cost", "0").put("start_point_location", "in")
                .put("tariffInfo", new JSONObject().put("isDay", isDay).put("tariffType", tariff.getString("tariffType"))
                        .put("tariffLabel", tariff.getString("tariffLabel")).put("calculationPoint", "start")
                        .put("tariffDataCity", area(tariff, "city", "CITY"))
                        .put("tariffDataTrack", area(tariff, "track", "TRACK")));
        String group = order.getString("status").equals("active") ? order.optString("status_group", "car_assigned") : order.getString("status");
        return new JSONObject().put("order_id", order.getString("order_id")).put("order_number", order.getString("order_number"))
                .put("order_time", orderTime(order)).put("payment", order.getString("payment"))
                .put("comment", order.isNull("comment") ? JSONObject.NULL : order.getString("comment"))
                .put("phone", order.getString("phone").replace("+", "")).put("client_passenger_phone", JSONObject.NULL)
                .put("client", order.getJSONObject("client")).put("clientPassenger", JSONObject.NULL)
                .put("address", address).put("options", options).put("promo_code_discount", JSONObject.NULL)
                .put("status", new JSONObject().put("status_group", group))
                .put("settings", new JSONObject().put("require_point_confirmation_code", codes == null ? "0" : "1"))
                .put("tariff", new JSONObject().put("name", tariff.getString("tariffLabel")).put("auto_downtime", tariff.getString("auto_downtime")))
                .put("bonus_payment", "0").put("bonusData", JSONObject.NULL).put("costData", costData);
    }

    static JSONObject area(JSONObject tariff, String key, String name) throws Exception {
        JSONObject area = new JSONObject(tariff.getJSONObject(key).toString());
        return area.put("tariff_id", String.valueOf(tariff.get("tariffId"))).put("area", name);
    }

    static JSONObject setOrderStatus(Replacement server, Replacement.Call call) throws Exception {
        JSONObject driver = call.driver();
        if (driver == null) return Replacement.answer("WORKER_NOT_EXIST");
        if (!onShift(driver)) return Replacement.answer("SHIFT_IS_CLOSED");
        String callsign = call.param("worker_login");
        JSONObject order = State.find(call.tenant().getJSONArray("orders"), "order_id", call.param("order_id"));
        if (order == null || order.getString("status").equals("rejected")) return Replacement.answer("EMPTY_DATA_IN_DATABASE");
        if (!order.isNull("worker_login") && !heldBy(order, callsign)) return Replacement.answer("ORDER_IS_BUSY");
        String status = call.param("status_new_id");
        switch (status) {
            case "17":
            case "55":
            case "113":
            case "7":
                if (order.isNull("worker_login") && !order.getString("status").equals("new")) return Replacement.answer("ORDER_IS_BUSY");
                boolean now = status.equals("17") || status.equals("55");
                order.put("worker_login", callsign).put("status", now ? "active" : "assigned").put("offered_to", JSONObject.NULL);
                if (status.equals("7") && order.has("confirm_sec")) order.put("confirmed", true);
                if (now) driver.put("status", "ON_ORDER");
                for (Dispatch.Client other : server.dispatch.clients()) {
                    if (call.param("tenant_login").equals(other.tenant) && !callsign.equals(other.callsign))
                        orderEvent(server, other, order, "order_list_del_item", new JSONObject().put("type", preOrder(order) ? "preorder" : "order"));
                }
                break;
            case "10":
            case "115":
            case "118":
            case "119":
                if (order.getString("status").equals("active")) break;
                if (!order.has("refused_by")) order.put("refused_by", new JSONArray());
                order.getJSONArray("refused_by").put(callsign);
                order.put("worker_login", JSONObject.NULL).put("status", "new").put("offered_to", JSONObject.NULL);
                break;
            default:
                if (order.isNull("worker_login")) return Replacement.answer("ORDER_IS_BUSY");
                JSONObject refused = Trip.status(server, call, order, driver, status);
                if (refused != null) return refused;
                Finish.status(call, order, driver, status);
                break;
        }
        if (!status.matches("10|115|118|119") || !order.getString("status").equals("active")) order.put("status_id", status);
        Dispatch.Client client = server.dispatch.client(call.param("tenant_login"), callsign);
        String requestId = call.header("Request-Id");
        if (client != null && status.matches("10|115|118|119")) offerWaiting(server, client);
        if (client == null || requestId == null) {
            return Replacement.ok(new JSONObject().put("set_result", 2).put("city_time", System.currentTimeMillis()));
        }
        Trip.remember(server, call, new JSONObject().put("set_result", 1));
        return Replacement.ok(new JSONObject().put("set_result", 1).put("city_time", System.currentTimeMillis()));
    }

    /**
     * Offers the first waiting order for now to this driver, when they are on shift, run no order
     * and hold no offer.
     */
    static void offerWaiting(Replacement server, Dispatch.Client client) throws Exception {
        JSONObject tenant = server.state.tenant(client.tenant);
        JSONObject driver = server.state.driver(client.tenant, client.callsign);
        if (tenant == null || driver == null || !onShift(driver)) return;
        JSONArray orders = tenant.getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (heldBy(order, client.callsign) && order.getString("status").equals("active")) return;
            if (client.callsign.equals(order.optString("offered_to"))) return;
        }
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (order.getString("status").equals("new") && !preOrder(order) && order.isNull("worker_login")
                    && order.isNull("offered_to") && !refused(order, client.callsign)) {
                offer(server, client.tenant, client.callsign, order.getString("order_id"));
                return;
            }
        }
    }

    /**
     * The dispatcher offers an order to a driver: offer_order, or offer_on_completion_order when
     * the driver runs an order now. False when the driver's app is not connected.
     */
    public static boolean offer(Replacement server, String tenantLogin, String callsign, String orderId) throws Exception {
        Dispatch.Client client = server.dispatch.client(tenantLogin, callsign);
        JSONObject tenant = server.state.tenant(tenantLogin);
        JSONObject order = State.find(tenant.getJSONArray("orders"), "order_id", orderId);
        if (client == null || order == null) return false;
        boolean busy = false;
        JSONArray orders = tenant.getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            busy |= heldBy(orders.getJSONObject(i), callsign) && orders.getJSONObject(i).getString("status").equals("active");
        }
        order.put("offered_to", callsign);
        int seconds = Integer.parseInt(tenant.getJSONObject("settings").getString("order_offer_sec"));
        JSONObject params = new JSONObject().put("order_id", busy ? (Object) order.getInt("order_id") : order.getString("order_id"))
                .put("offer_sec", seconds);
        orderEvent(server, client, order, busy ? "offer_on_completion_order" : "offer_order", params);
        return true;
    }

    /** The dispatcher puts a new order in the list: order_list_add_item to each driver on shift. */
    public static void add(Replacement server, String tenantLogin, JSONObject order) throws Exception {
        server.state.tenant(tenantLogin).getJSONArray("orders").put(order);
        for (Dispatch.Client client : server.dispatch.clients()) {
            JSONObject driver = server.state.driver(tenantLogin, client.callsign);
            if (tenantLogin.equals(client.tenant) && driver != null && onShift(driver))
                orderEvent(server, client, order, "order_list_add_item", new JSONObject().put("type", preOrder(order) ? "preorder" : "order"));
        }
    }

    /** The dispatcher asks the driver who holds a pre-order to confirm it within seconds. */
    public static boolean remind(Replacement server, String tenantLogin, String orderId, int seconds) throws Exception {
        JSONObject order = State.find(server.state.tenant(tenantLogin).getJSONArray("orders"), "order_id", orderId);
        Dispatch.Client client = server.dispatch.client(tenantLogin, order.optString("worker_login"));
        if (client == null) return false;
        order.put("confirm_sec", seconds);
        orderEvent(server, client, order, "confirm_preorder", new JSONObject().put("confirm_sec", seconds));
        return true;
    }

    /**
     * The dispatcher acts on the order of the driver who holds it: reject_order (the order is
     * withdrawn), reject_worker_from_order (it goes back to the list), complete_order or
     * update_order. False when nobody holds it or their app is not connected.
     */
    public static boolean act(Replacement server, String tenantLogin, String orderId, String command) throws Exception {
        JSONObject order = State.find(server.state.tenant(tenantLogin).getJSONArray("orders"), "order_id", orderId);
        Dispatch.Client client = order.isNull("worker_login") ? null : server.dispatch.client(tenantLogin, order.getString("worker_login"));
        if (command.equals("reject_order")) order.put("status", "rejected");
        if (command.equals("reject_worker_from_order")) order.put("status", "new");
        if (command.equals("complete_order")) order.put("status", "completed");
        if (!command.equals("update_order")) order.put("worker_login", JSONObject.NULL);
        if (client == null) return false;
        orderEvent(server, client, order, command, new JSONObject());
        return true;
    }

    /** Sends an order_event command about the order, which the app acknowledges under its uuid. */
    static void orderEvent(Replacement server, Dispatch.Client client, JSONObject order, String command, JSONObject params) throws Exception {
        String uuid = UUID.randomUUID().toString();
        if (!params.has("order_id")) params.put("order_id", order.getString("order_id"));
        client.emit("order_event", new JSONObject().put("command", command).put("params", params)
                .put("worker_callsign", client.callsign).put("tenant_login", client.tenant).put("uuid", uuid));
        server.dispatch.expectAck(uuid, () -> {
            try {
                order.put("acknowledged", command);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
