/*
 * Bank cards and the balance top-up, in the replacement server (stubs/server, not the real
 * service): get_bank_cards, create_bank_card, check_bank_card, delete_bank_card, their profit_
 * twins for the cards that payouts go to, and refill_account.
 *
 * The bank's card and payment pages are a billing service and are not rebuilt: the page that
 * create_*_bank_card hands out (/bank/card?orderId=) is a plain stand-in that binds no card and
 * takes no payment, and leads on to /bank/errors; only after a test's own call (markPaid) does it
 * bind a card for that driver and lead on to /bank/payment_success, and does refill_account take
 * that driver's money. Every change of a balance (a top-up here, a tariff bought at the shift's
 * start, an order's commission) is kept to the kopeck and sent to the driver as the new_balance
 * push (balance). Everything else is computed from the state: each driver's "bank_cards" and
 * "profit_bank_cards" (masked pans), "card_orders" {orderId, kind, status: new / unpaid / bound,
 * pan} and "worker_balance".
 */
package replacement;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Cards {

    private Cards() {
    }

    static void install(Replacement server) {
        server.api("get_bank_cards", call -> list(call, "bank_cards"));
        server.api("get_profit_bank_cards", call -> list(call, "profit_bank_cards"));
        server.api("create_bank_card", call -> create(call, "bank_cards"));
        server.api("create_profit_bank_card", call -> create(call, "profit_bank_cards"));
        server.api("delete_bank_card", call -> delete(call, "bank_cards"));
        server.api("delete_profit_bank_card", call -> delete(call, "profit_bank_cards"));
        server.api("check_bank_card", Cards::check);
        server.api("refill_account", Cards::refill);
        server.page("/bank/card", Cards::page);
        server.page("/bank/payment_success", call -> html("The card is bound."));
        server.page("/bank/errors", call -> html("The card is not bound."));
    }

    /** A test's own call: from now on the bank binds this driver's cards and takes his payments. */
    public static void markPaid(Replacement server, String tenantLogin, String callsign) throws Exception {
        synchronized (server) {
            server.state.driver(tenantLogin, callsign).put("billing_paid", true);
        }
    }

    static JSONObject list(Replacement.Call call, String kind) throws Exception {
        JSONObject driver = call.driver();
        if (driver == null) return Replacement.answer("WORKER_NOT_EXIST");
        return Replacement.ok(new JSONArray(driver.getJSONArray(kind).toString()));
    }

    static JSONObject create(Replacement.Call call, String kind) throws Exception {
        JSONObject driver = call.driver();
        if (driver == null) return Replacement.answer("WORKER_NOT_EXIST");
        if (!driver.has("card_orders")) driver.put("card_orders", new JSONArray());
        String orderId = call.param("tenant_login") + "-" + driver.getString("worker_login") + "-"
                + (driver.getJSONArray("card_orders").length() + 1);
        driver.getJSONArray("card_orders").put(new JSONObject().put("orderId", orderId).put("kind", kind).put("status", "new"));
        return Replacement.ok(new JSONObject()
                .put("url", "https://driver-api.example:8088/bank/card?orderId=" + orderId)
                .put("orderId", orderId));
    }

    /** The bank's page for a card order: binds a card only where the test marked the driver paid. */
    static JSONObject page(Replacement.Call call) throws Exception {
        String orderId = call.param("orderId");
        JSONObject[] found = order(call.state, orderId);
        if (found == null) return html("No such card order.");
        JSONObject driver = found[0], order = found[1];
        if (order.getString("status").equals("new")) {
            if (driver.optBoolean("billing_paid")) {
                JSONArray cards = driver.getJSONArray(order.getString("kind"));
                String pan = String.format("4000 00** **** %04d", 1000 + Integer.parseInt(orderId.substring(orderId.lastIndexOf('-') + 1)));
                cards.put(pan);
                order.put("status", "bound").put("pan", pan);
            } else {
                order.put("status", "unpaid");
            }
        }
        String next = order.getString("status").equals("bound") ? "payment_success" : "errors";
        return html("Bank card page (stand-in).<meta http-equiv=\"refresh\" content=\"0; url=/bank/" + next + "?orderId=" + orderId + "\">");
    }

    static JSONObject check(Replacement.Call call) throws Exception {
        JSONObject driver = call.driver();
        if (driver == null) return Replacement.answer("WORKER_NOT_EXIST");
        JSONObject order = State.find(driver.optJSONArray("card_orders"), "orderId", call.param("order_id"));
        if (order == null) return Replacement.answer("EMPTY_DATA_IN_DATABASE");
        switch (order.getString("status")) {
            case "bound":
                return Replacement.ok(new JSONObject().put("pan", order.getString("pan")));
            case "new":
                return Replacement.answer("REQUEST_PROCESSING");
            default:
                return Replacement.answer("CARD_NOT_BOUND");
        }
    }

    static JSONObject delete(Replacement.Call call, String kind) throws Exception {
        JSONObject driver = call.driver();
        if (driver == null) return Replacement.answer("WORKER_NOT_EXIST");
        JSONArray cards = driver.getJSONArray(kind);
        for (int i = 0; i < cards.length(); i++) {
            if (cards.getString(i).equals(call.param("pan"))) {
                cards.remove(i);
                return Replacement.ok(JSONObject.NULL);
            }
        }
        return Replacement.answer("EMPTY_DATA_IN_DATABASE");
    }

    static JSONObject refill(Replacement.Call call) throws Exception {
        JSONObject driver = call.driver();
        if (driver == null) return Replacement.answer("WORKER_NOT_EXIST");
        String pan = call.param("pan");
        if (!contains(driver.getJSONArray("bank_cards"), pan) && !contains(driver.getJSONArray("profit_bank_cards"), pan)) {
            return Replacement.answer("EMPTY_DATA_IN_DATABASE");
        }
        double sum;
        try {
            sum = Double.parseDouble(call.param("sum").trim());
        } catch (NullPointerException | NumberFormatException e) {
            sum = 0;
        }
        String currency = call.tenant().getString("currency");
        if (sum <= 0 || !currency.equals(call.param("currency"))) return Replacement.answer("BAD_PARAMS");
        if (!driver.optBoolean("billing_paid")) return Replacement.answer("PAYMENT_FAILED");
        balance(call, driver, sum);
        return Replacement.ok(new JSONObject().put("worker_balance", driver.get("worker_balance")).put("currency", currency));
    }

    /** Changes the driver's balance by that sum, to the kopeck, and sends him the new_balance push. */
    static void balance(Replacement.Call call, JSONObject driver, double change) throws Exception {
        driver.put("worker_balance", Math.round((driver.getDouble("worker_balance") + change) * 100) / 100.0);
        if (Push.tokenOf(driver) != null) {
            Push.send(call.state, Push.tokenOf(driver), new JSONObject().put("command", "new_balance")
                    .put("body", driver.get("worker_balance") + " " + call.tenant().getString("currency"))
                    .put("command_params", new JSONObject().put("balance", driver.get("worker_balance").toString()).toString()));
        }
    }

    private static boolean contains(JSONArray list, String value) {
        for (int i = 0; i < list.length(); i++) {
            if (list.optString(i).equals(value)) return true;
        }
        return false;
    }

    /** The driver and the card order with that id, in any tenant, or null. */
    private static JSONObject[] order(State state, String orderId) {
        JSONArray tenants = state.root.optJSONArray("tenants");
        for (int t = 0; t < tenants.length(); t++) {
            JSONArray drivers = tenants.optJSONObject(t).optJSONArray("drivers");
            for (int d = 0; d < drivers.length(); d++) {
                JSONObject order = State.find(drivers.optJSONObject(d).optJSONArray("card_orders"), "orderId", orderId);
                if (order != null) return new JSONObject[]{drivers.optJSONObject(d), order};
            }
        }
        return null;
    }

    private static JSONObject html(String body) throws Exception {
        return new JSONObject().put("html", "<html><body>" + body + "</body></html>");
    }
}
