/*
 * Preparing, running and ending a shift, in the replacement server (stubs/server, not the real
 * service). The pre-shift screen reads the tenant's cities and positions, the driver's profile
 * (cars, tariffs and the tenant's settings) and balance; worker_start_work opens a shift when the
 * state allows it (the app's version, the driver, the city, the tenant's limit of drivers on shift,
 * the car, its mileage, the tariff and the balance), and each refusal is the info the app knows.
 * On shift, set_worker_position keeps the driver's position and answers the driver's status and
 * the seconds since it began; set_worker_state pauses and resumes; worker_end_work and
 * set_car_mileage close the shift. A shift closed by the dispatcher (see close) answers
 * SHIFT_IS_CLOSED, and a second device that says who it is on the socket pushes the first one out
 * with disconnect_force.
 *
 * State: each driver's "shift" (null, or the open shift, also listed in the tenant's "shifts"),
 * "status" (FREE, ON_BREAK, ON_ORDER... or SHIFT_IS_CLOSED), "status_since" (ms), "position",
 * "active_tariffs" ({worker_tariff_id, worker_count_active_shift}: bought tariffs with shifts left);
 * the tenant's "min_app_version" and "worker_limit", a city's "blocked", a car's "mileage".
 */
package replacement;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

final class Shift {

    private Shift() {
    }

    static void install(Replacement server) {
        server.api("get_worker_cities", Shift::cities);
        server.api("get_worker_positions", Shift::positions);
        server.api("get_worker_profile", Shift::profile);
        server.api("get_worker_balance", Shift::balance);
        server.api("worker_start_work", Shift::start);
        server.api("set_worker_position", Shift::position);
        server.api("set_worker_state", Shift::state);
        server.api("worker_end_work", Shift::end);
        server.api("set_car_mileage", Shift::mileage);
        server.dispatch.onIdentified((client, data) -> {
            for (Dispatch.Client other : server.dispatch.clients()) {
                if (other != client && client.tenant.equals(other.tenant) && client.callsign.equals(other.callsign)) {
                    other.emit("disconnect_force", new JSONObject().put("new_device_info", data.optString("device_info")));
                }
            }
        });
    }

    /** The dispatcher closes the driver's shift (the app hears SHIFT_IS_CLOSED with its next position). */
    static void close(JSONObject driver) throws Exception {
        if (driver.isNull("shift")) return;
        driver.getJSONObject("shift").put("end_time", System.currentTimeMillis());
        driver.put("shift", JSONObject.NULL);
        status(driver, "SHIFT_IS_CLOSED");
    }

    static JSONObject cities(Replacement.Call call) throws Exception {
        JSONObject driver = call.driver();
        if (driver == null) return Replacement.answer("WORKER_NOT_EXIST");
        JSONArray cities = new JSONArray();
        JSONArray all = call.tenant().getJSONArray("cities");
        for (int i = 0; i < all.length(); i++) {
            JSONObject city = all.getJSONObject(i);
            cities.put(new JSONObject().put("city_id", city.get("city_id")).put("name", city.get("name"))
                    .put("shortname", city.get("shortname")).put("lat", city.get("lat")).put("lon", city.get("lon")));
        }
        return Replacement.ok(new JSONObject().put("cities", cities).put("last_city_id", driver.get("worker_city_id")));
    }

    static JSONObject positions(Replacement.Call call) throws Exception {
        if (call.driver() == null) return Replacement.answer("WORKER_NOT_EXIST");
        if (city(call) == null) return Replacement.answer("EMPTY_DATA_IN_DATABASE");
        return Replacement.ok(new JSONObject().put("positions", call.tenant().getJSONArray("positions")));
    }

    static JSONObject profile(Replacement.Call call) throws Exception {
        JSONObject tenant = call.tenant();
        JSONObject driver = call.driver();
        JSONObject city = city(call);
        JSONObject position = State.find(tenant == null ? null : tenant.optJSONArray("positions"), "position_id", call.param("position_id"));
        if (driver == null) return Replacement.answer("WORKER_NOT_EXIST");
        if (city == null || position == null) return Replacement.answer("EMPTY_DATA_IN_DATABASE");
        JSONObject result = new JSONObject();
        for (String key : new String[]{"worker_experience", "worker_fio", "worker_phone", "worker_email", "worker_photo", "promo_code"}) {
            result.put(key, driver.get(key));
        }
        result.put("worker_city_id", city.get("city_id")).put("worker_city_name", city.get("name"));
        JSONArray cars = new JSONArray();
        if (position.optBoolean("has_car")) {
            for (int i = 0; i < driver.getJSONArray("worker_car_ids").length(); i++) {
                JSONObject car = car(tenant, driver.getJSONArray("worker_car_ids").get(i));
                cars.put(new JSONObject().put("worker_car_id", car.get("worker_car_id")).put("worker_car_descr", car.get("worker_car_descr"))
                        .put("worker_car_class", car.get("worker_car_class")).put("is_company_car", car.getBoolean("is_company_car")));
            }
        }
        result.put("worker_cars", cars);
        JSONArray active = new JSONArray();
        JSONArray toBuy = new JSONArray();
        for (int i = 0; i < driver.getJSONArray("worker_tariff_ids").length(); i++) {
            Object id = driver.getJSONArray("worker_tariff_ids").get(i);
            JSONObject tariff = new JSONObject(tariff(tenant, id).toString());
            JSONObject bought = State.find(driver.optJSONArray("active_tariffs"), "worker_tariff_id", id);
            if (bought != null) {
                active.put(tariff.put("worker_count_active_shift", bought.get("worker_count_active_shift")));
            } else {
                toBuy.put(tariff);
            }
        }
        result.put("worker_tariffs", new JSONObject().put("active", active).put("to_buy", toBuy));
        JSONObject settings = tenant.getJSONObject("settings");
        for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
            String key = keys.next();
            result.put(key, settings.get(key));
        }
        return Replacement.ok(result);
    }

    static JSONObject balance(Replacement.Call call) throws Exception {
        JSONObject driver = call.driver();
        if (driver == null) return Replacement.answer("WORKER_NOT_EXIST");
        return Replacement.ok(new JSONObject().put("worker_balance", driver.get("worker_balance")).put("currency", call.tenant().get("currency")));
    }

    static JSONObject start(Replacement.Call call) throws Exception {
        JSONObject tenant = call.tenant();
        JSONObject driver = call.driver();
        if (driver == null) return Replacement.answer("WORKER_NOT_EXIST");
        if (Integer.parseInt(call.param("app_version")) < tenant.optInt("min_app_version")) return Replacement.answer("OLD_APP_VERSION");
        if (driver.optBoolean("blocked")) return Replacement.answer("WORKER_BLOCKED");
        if (!driver.isNull("shift")) {
            return envelope("WORKER_ALLREADY_ON_SHIFT", new JSONObject().put("worker_shift_id", driver.getJSONObject("shift").get("worker_shift_id")));
        }
        JSONObject city = city(call);
        if (city == null || city.optBoolean("blocked")) return Replacement.answer("CITY_BLOCKED");
        int onShift = 0;
        JSONArray drivers = tenant.getJSONArray("drivers");
        for (int i = 0; i < drivers.length(); i++) {
            if (!drivers.getJSONObject(i).isNull("shift")) onShift++;
        }
        if (tenant.has("worker_limit") && onShift >= tenant.getInt("worker_limit")) return Replacement.answer("WORKER_LIMIT");
        JSONObject car = null;
        String carId = call.param("worker_car_id");
        if (carId != null && !carId.isEmpty()) {
            car = car(tenant, carId);
            if (car == null || !contains(driver.getJSONArray("worker_car_ids"), carId)) return Replacement.answer("EMPTY_DATA_IN_DATABASE");
            for (int i = 0; i < drivers.length(); i++) {
                JSONObject shift = drivers.getJSONObject(i).optJSONObject("shift");
                if (shift != null && carId.equals(shift.optString("worker_car_id"))) return Replacement.answer("CAR_IS_BUSY");
            }
            if (!validMileage(tenant, car, call.param("car_mileage"))) return invalidMileage(car);
        }
        JSONObject tariff = tariff(tenant, call.param("worker_tariff_id"));
        if (tariff == null || !contains(driver.getJSONArray("worker_tariff_ids"), call.param("worker_tariff_id"))
                || (car != null && !car.getString("worker_car_class").equals(tariff.getString("worker_car_class")))) {
            return Replacement.answer("BAD_TARIFF");
        }
        if (!driver.has("active_tariffs")) driver.put("active_tariffs", new JSONArray());
        JSONObject bought = State.find(driver.getJSONArray("active_tariffs"), "worker_tariff_id", tariff.get("worker_tariff_id"));
        double cost = 0;
        if (bought == null) {
            cost = tariff.getDouble("worker_tariff_cost");
            if (driver.getDouble("worker_balance") < cost) return Replacement.answer("BAD_BALANCE");
            bought = new JSONObject().put("worker_tariff_id", tariff.get("worker_tariff_id")).put("worker_count_active_shift", 0);
            driver.getJSONArray("active_tariffs").put(bought);
        }
        bought.put("worker_count_active_shift", bought.getInt("worker_count_active_shift") + 1);
        if (bought.getInt("worker_count_active_shift") >= tariff.getInt("worker_count_shift")) {
            remove(driver.getJSONArray("active_tariffs"), bought);
        }
        if (car != null && validMileage(tenant, car, call.param("car_mileage")) && controlled(tenant, car)) {
            car.put("mileage", Double.parseDouble(call.param("car_mileage")));
        }
        if (!tenant.has("shifts")) tenant.put("shifts", new JSONArray());
        JSONObject shift = new JSONObject()
                .put("worker_shift_id", tenant.getJSONArray("shifts").length() + 1)
                .put("worker_login", driver.get("worker_login"))
                .put("worker_city_id", city.get("city_id"))
                .put("worker_car_id", carId == null ? "" : carId)
                .put("worker_tariff_id", tariff.get("worker_tariff_id"))
                .put("device_token", call.param("device_token"))
                .put("start_time", System.currentTimeMillis())
                .put("end_time", JSONObject.NULL);
        tenant.getJSONArray("shifts").put(shift);
        driver.put("shift", shift);
        // bought now, the tariff is paid once the shift (and the phone it began on) is known
        if (cost != 0) Cards.balance(call, driver, -cost);
        status(driver, "FREE");
        return Replacement.ok(new JSONObject().put("worker_shift_id", shift.get("worker_shift_id")));
    }

    static JSONObject position(Replacement.Call call) throws Exception {
        JSONObject driver = call.driver();
        if (driver == null) return Replacement.answer("WORKER_NOT_EXIST");
        driver.put("position", new JSONObject()
                .put("lat", Double.parseDouble(call.param("worker_lat")))
                .put("lon", Double.parseDouble(call.param("worker_lon")))
                .put("speed", Double.parseDouble(call.param("worker_speed")))
                .put("degree", Double.parseDouble(call.param("worker_degree")))
                .put("accuracy", call.param("coordinate_accuracy"))
                .put("time", System.currentTimeMillis()));
        String status;
        if (driver.isNull("shift")) {
            status = "SHIFT_IS_CLOSED";
        } else if (driver.optBoolean("blocked")) {
            status = "BLOCKED";
        } else if (driver.optBoolean("required_inspection")) {
            status = "REQUIRED_INSPECTION_CAR";
        } else {
            status = driver.getString("status");
        }
        long now = System.currentTimeMillis();
        return Replacement.ok(new JSONObject().put("worker_status", status)
                .put("server_time", (now - driver.optLong("status_since", now)) / 1000).put("city_time", now));
    }

    static JSONObject state(Replacement.Call call) throws Exception {
        JSONObject driver = call.driver();
        if (driver == null) return Replacement.answer("WORKER_NOT_EXIST");
        if (driver.isNull("shift")) return Replacement.answer("SHIFT_IS_CLOSED");
        String from = call.param("action").equals("pause") ? "FREE" : "ON_BREAK";
        if (!driver.getString("status").equals(from)) return Replacement.ok(new JSONObject().put("set_result", 0));
        if (from.equals("FREE")) {
            driver.getJSONObject("shift").put("pause_reason", Trip.decoded(call.param("comment")));
            status(driver, "ON_BREAK");
        } else {
            status(driver, "FREE");
        }
        return Replacement.ok(new JSONObject().put("set_result", 1));
    }

    static JSONObject end(Replacement.Call call) throws Exception {
        JSONObject driver = call.driver();
        if (driver == null) return Replacement.answer("WORKER_NOT_EXIST");
        if (driver.isNull("shift")) return Replacement.answer("SHIFT_IS_CLOSED");
        JSONObject shift = driver.getJSONObject("shift");
        JSONObject car = car(call.tenant(), shift.getString("worker_car_id"));
        if (car != null && controlled(call.tenant(), car)) {
            if (!validMileage(call.tenant(), car, call.param("car_mileage"))) return invalidMileage(car);
            car.put("mileage", Double.parseDouble(call.param("car_mileage")));
        }
        close(driver);
        return Replacement.ok(new JSONObject());
    }

    static JSONObject mileage(Replacement.Call call) throws Exception {
        JSONObject driver = call.driver();
        if (driver == null) return Replacement.answer("WORKER_NOT_EXIST");
        JSONObject shift = State.find(call.tenant().optJSONArray("shifts"), "worker_shift_id", call.param("shift_id"));
        if (shift == null || !shift.getString("worker_login").equals(driver.getString("worker_login"))) {
            return Replacement.answer("EMPTY_DATA_IN_DATABASE");
        }
        JSONObject car = car(call.tenant(), shift.getString("worker_car_id"));
        if (car != null) {
            if (!validMileage(call.tenant(), car, call.param("car_mileage"))) return invalidMileage(car);
            car.put("mileage", Double.parseDouble(call.param("car_mileage")));
        }
        return Replacement.ok(new JSONObject());
    }

    /** The car's mileage is kept when the tenant controls it and the car is the company's. */
    private static boolean controlled(JSONObject tenant, JSONObject car) throws Exception {
        return "1".equals(tenant.getJSONObject("settings").optString("control_own_car_mileage")) && car.getBoolean("is_company_car");
    }

    /** A kept mileage must be a number no lower than the car's last one. */
    private static boolean validMileage(JSONObject tenant, JSONObject car, String mileage) throws Exception {
        if (!controlled(tenant, car)) return true;
        try {
            return Double.parseDouble(mileage.trim()) >= car.getDouble("mileage");
        } catch (NumberFormatException | NullPointerException e) {
            return false;
        }
    }

    private static JSONObject invalidMileage(JSONObject car) throws Exception {
        return envelope("INVALID_CAR_MILEAGE", new JSONObject().put("current_mileage", car.get("mileage")));
    }

    private static JSONObject envelope(String info, JSONObject result) throws Exception {
        return Replacement.answer(info).put("result", result);
    }

    private static void status(JSONObject driver, String status) throws Exception {
        driver.put("status", status).put("status_since", System.currentTimeMillis());
    }

    private static JSONObject city(Replacement.Call call) {
        JSONObject tenant = call.tenant();
        return tenant == null ? null : State.find(tenant.optJSONArray("cities"), "city_id", call.param("worker_city_id"));
    }

    private static JSONObject car(JSONObject tenant, Object id) {
        return State.find(tenant.optJSONArray("cars"), "worker_car_id", id);
    }

    private static JSONObject tariff(JSONObject tenant, Object id) {
        return State.find(tenant.optJSONArray("worker_tariffs"), "worker_tariff_id", id);
    }

    private static boolean contains(JSONArray list, Object value) {
        for (int i = 0; i < list.length(); i++) {
            if (list.opt(i).toString().equals(String.valueOf(value))) return true;
        }
        return false;
    }

    private static void remove(JSONArray list, Object item) {
        for (int i = 0; i < list.length(); i++) {
            if (list.opt(i) == item) {
                list.remove(i);
                return;
            }
        }
    }
}
