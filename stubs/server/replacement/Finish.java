/*
 * Finishing an order, in the replacement server (stubs/server, not the real service): the
 * driver's payment statuses on the bill (set_order_status 37 paid, 106 paid without cash, 38 not
 * paid; Orders.setOrderStatus hands them here). Each completes the driver's running order with its
 * final cost (summary_cost of detail_order_data, else the estimate) and payment type ("CASH" for
 * 37, the order's own payment for 106, "NOT_PAID" for 38), frees the driver, and takes from the
 * driver's balance the commission that the tariff of the shift names (worker_order_comission, a
 * PERCENT of the cost or a fixed sum); an unpaid order brings no commission. The completed order
 * keeps complete_time, final_cost, payment_type, commission and earnings (cost less commission),
 * which Reports reads.
 */
package replacement;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

final class Finish {

    private Finish() {
    }

    /** Completes the order for a payment status; other statuses are left alone. */
    static void status(Replacement.Call call, JSONObject order, JSONObject driver, String status) throws Exception {
        if (!status.matches("37|106|38") || !order.getString("status").equals("active")) return;
        double cost = order.getDouble("predv_price");
        String detail = call.param("detail_order_data");
        if (detail != null) {
            JSONObject data = new JSONObject(URLDecoder.decode(detail, StandardCharsets.UTF_8));
            cost = data.optDouble("summary_cost", cost);
            order.put("detail", data);
        }
        boolean paid = !status.equals("38");
        double commission = paid ? commission(call.tenant(), driver, cost) : 0;
        order.put("status", "completed").put("status_group", "completed").put("complete_time", System.currentTimeMillis())
                .put("final_cost", cost).put("paid", paid)
                .put("payment_type", status.equals("37") ? "CASH" : paid ? order.getString("payment") : "NOT_PAID")
                .put("commission", commission).put("earnings", paid ? cost - commission : 0);
        driver.put("status", "FREE");
        if (commission != 0) Cards.balance(call, driver, -commission);
    }

    /** The commission on a cost under the worker tariff of the driver's shift (else his first). */
    static double commission(JSONObject tenant, JSONObject driver, double cost) throws Exception {
        JSONObject shift = driver.optJSONObject("shift");
        Object tariffId = shift != null && shift.has("worker_tariff_id") ? shift.get("worker_tariff_id")
                : driver.getJSONArray("worker_tariff_ids").get(0);
        JSONObject tariff = State.find(tenant.getJSONArray("worker_tariffs"), "worker_tariff_id", tariffId);
        double rate = Double.parseDouble(tariff.getString("worker_order_comission"));
        double commission = tariff.getString("worker_order_comission_type").equals("PERCENT") ? cost * rate / 100 : rate;
        return Math.round(commission * 100) / 100.0;
    }

    /** The driver's completed orders, as Reports counts them. */
    static JSONArray completed(JSONObject tenant, String callsign) throws Exception {
        JSONArray list = new JSONArray();
        JSONArray orders = tenant.getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (order.getString("status").equals("completed") && Orders.heldBy(order, callsign) && order.has("final_cost")) list.put(order);
        }
        return list;
    }
}
