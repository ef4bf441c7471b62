/*
 * Income and reports, in the replacement server (stubs/server, not the real service):
 * worker_statistic (earnings, count_orders and working_hours of a period) and worker_report (the
 * period's orders, a page at a time), computed from the driver's completed orders (Finish; those
 * of state.json carry completed_min_ago instead of complete_time) and his shifts in the tenant's
 * "shifts" (start_time, end_time or still open). A period is start_date to end_date, whole days
 * (yyyy-MM-dd) of this machine's zone. working_hours is in seconds and create_time in seconds of
 * the local wall clock, as the app reads them (it shows that time as UTC).
 */
package replacement;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

final class Reports {

    static final int PER_PAGE = 10;

    private Reports() {
    }

    static void install(Replacement server) {
        server.api("worker_statistic", Reports::statistic);
        server.api("worker_report", Reports::report);
    }

    static JSONObject statistic(Replacement.Call call) throws Exception {
        if (call.driver() == null) return Replacement.answer("WORKER_NOT_EXIST");
        long[] period = period(call);
        if (period == null) return Replacement.answer("BAD_PARAMS");
        double earnings = 0;
        List<JSONObject> orders = orders(call, period);
        for (JSONObject order : orders) earnings += order.getDouble("earnings");
        long worked = 0;
        JSONArray shifts = call.tenant().optJSONArray("shifts");
        for (int i = 0; shifts != null && i < shifts.length(); i++) {
            JSONObject shift = shifts.getJSONObject(i);
            if (!call.param("worker_login").equals(shift.optString("worker_login"))) continue;
            long end = shift.isNull("end_time") ? System.currentTimeMillis() : shift.getLong("end_time");
            worked += Math.max(0, Math.min(end, period[1]) - Math.max(shift.getLong("start_time"), period[0]));
        }
        return Replacement.ok(new JSONObject().put("data", new JSONObject().put("earnings", Math.round(earnings * 100) / 100.0)
                .put("count_orders", orders.size()).put("working_hours", worked / 1000)));
    }

    static JSONObject report(Replacement.Call call) throws Exception {
        if (call.driver() == null) return Replacement.answer("WORKER_NOT_EXIST");
        long[] period = period(call);
        int page;
        try {
            page = Integer.parseInt(call.param("page"));
        } catch (RuntimeException e) {
            page = 0;
        }
        if (period == null || page < 1) return Replacement.answer("BAD_PARAMS");
        List<JSONObject> orders = orders(call, period);
        orders.sort((a, b) -> Long.compare(time(b), time(a)));
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * PER_PAGE; i < Math.min(orders.size(), page * PER_PAGE); i++) {
            JSONObject order = orders.get(i);
            long time = time(order);
            JSONObject from = Orders.point(call.state, order.getJSONArray("points").getString(0));
            data.put(new JSONObject().put("create_time", (time + TimeZone.getDefault().getOffset(time)) / 1000)
                    .put("order_id", order.getLong("order_id")).put("earnings", order.getDouble("earnings"))
                    .put("summary_cost", order.getDouble("final_cost"))
                    .put("address", new JSONObject().put("A", new JSONObject().put("city", from.getString("city")).put("street", from.getString("street")))));
        }
        return Replacement.ok(new JSONObject().put("data", data).put("current_page", page)
                .put("last_page", Math.max(1, (orders.size() + PER_PAGE - 1) / PER_PAGE))
                .put("per_page", PER_PAGE).put("total", orders.size()));
    }

    /** The period asked, from the start of start_date to the end of end_date, or null. */
    static long[] period(Replacement.Call call) {
        try {
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
            day.setLenient(false);
            Calendar end = Calendar.getInstance();
            end.setTime(day.parse(call.param("end_date")));
            end.add(Calendar.DATE, 1);
            return new long[]{day.parse(call.param("start_date")).getTime(), end.getTimeInMillis()};
        } catch (Exception e) {
            return null;
        }
    }

    static long time(JSONObject order) {
        return order.has("complete_time") ? order.optLong("complete_time")
                : System.currentTimeMillis() - order.optLong("completed_min_ago") * 60000L;
    }

    static List<JSONObject> orders(Replacement.Call call, long[] period) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        JSONArray completed = Finish.completed(call.tenant(), call.param("worker_login"));
        for (int i = 0; i < completed.length(); i++) {
            long time = time(completed.getJSONObject(i));
            if (time >= period[0] && time < period[1]) list.add(completed.getJSONObject(i));
        }
        return list;
    }
}
