/*
 * Turns the worker profile reply into app state: for an OK status it builds a Driver, a list of
 * cars and a list of tariffs, stores many company settings as strings in PrefsStore, and then
 * posts a SyncDataEvent with those objects and the city name. Settings are written before the
 * event is posted. A missing required profile, car or tariff field aborts the whole parse before
 * any setting is stored, while a failure among the settings stops only that block. Request
 * failures and non-OK replies change nothing.
 */
package com.jalralin.driver.network.callbacks;

import android.content.Context;
import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.jalralin.driver.events.SyncDataEvent;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.Car;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.DriverTariff;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.mime.TypedByteArray;

public class WorkerProfileListener implements RequestListener {

    /**
     * Preferences store that receives the settings; it is created once per listener from the given
     * Context.
     */
    private PrefsStore settings;

    public WorkerProfileListener(Context context) {
        settings = new PrefsStore(context);
    }

    @Override
    public void onRequestSuccess(Object result) {
        parseResponse((retrofit.client.Response) result);
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {

    }

    public void parseResponse(retrofit.client.Response result) {

        try {
            // The body is expected to be a TypedByteArray; its bytes are decoded with the platform
            // default charset.
            JSONObject resp = new JSONObject(new String(((TypedByteArray) result.getBody()).getBytes()));
            if ((resp.getString("info").equals("OK"))) {
                Log.d("WORKER_PROFILE", resp.toString());

                Driver driver = new Driver();
                // Both lists start empty, so a profile with no cars or tariffs still yields an
                // event with empty lists.
                List<Car> ar_cars = new ArrayList<>();
                List<DriverTariff> ar_tariffs = new ArrayList<>();

                // These profile fields are required: any missing one throws JSONException, which
                // the outer handler catches, so no setting is written and no event is posted.
                driver.setCityId(resp.getJSONObject("result").getString("worker_city_id"));
                driver.setExp(resp.getJSONObject("result").getString("worker_experience"));
                driver.setName(resp.getJSONObject("result").getString("worker_fio"));
                driver.setPhone(resp.getJSONObject("result").getString("worker_phone"));
                driver.setEmail(resp.getJSONObject("result").getString("worker_email"));
                driver.setPhoto(resp.getJSONObject("result").getString("worker_photo"));
                // promo_code may be JSON null, and in that case setPromoCode is not called.
                if (!resp.getJSONObject("result").isNull("promo_code")) {
                    driver.setPromoCode(resp.getJSONObject("result").getString("promo_code"));
                }

                // Each car entry needs all four keys; is_company_car must be a boolean or a
                // "true"/"false" string for getBoolean to accept it.
                JSONArray car = resp.getJSONObject("result").getJSONArray("worker_cars");

                for (int i = 0; i < car.length(); i++) {
                    JSONObject s = car.getJSONObject(i);
                    Car c = new Car();
                    c.setCarId(s.getString("worker_car_id"));
                    c.setDescription(s.getString("worker_car_descr"));
                    c.setType(s.getString("worker_car_class"));
                    c.setCompanyCar(s.getBoolean("is_company_car"));
                    ar_cars.add(c);
                }

                // Both tariff arrays must exist even if empty. Active tariffs are added before
                // to_buy ones, each tagged with its array name as state, so the list keeps that
                // order; e.g. one active and two to_buy entries give [active, to_buy, to_buy].
                JSONObject tariffs = resp.getJSONObject("result").getJSONObject("worker_tariffs");
                JSONArray active = tariffs.getJSONArray("active");
                JSONArray toBuy = tariffs.getJSONArray("to_buy");

                if (active.length() > 0) {
                    for (int i = 0; i < active.length(); i++) {
                        ar_tariffs.add(parseTariff("active",active.getJSONObject(i)));
                    }
                }

                if (toBuy.length() > 0) {
                    for (int i = 0; i < toBuy.length(); i++) {
                        ar_tariffs.add(parseTariff("to_buy",toBuy.getJSONObject(i)));
                    }
                }

                // Settings are stored one by one in this block; if any key is missing, the keys
                // written before it keep their new values, the later ones keep whatever was stored
                // before, and parsing goes on to the event.
                try {
                    settings.putString("allow_cancel_order", resp.getJSONObject("result").getString("allow_cancel_order"));
                    settings.putString("allow_cancel_order_after_time", resp.getJSONObject("result").getString("allow_cancel_order_after_time"));
                    // A JSON null here is stored as "0" instead of failing the block.
                    settings.putString("automatically_start_taximeter_after_the_free_timeout",
                            resp.getJSONObject("result").isNull("automatically_start_taximeter_after_the_free_timeout") ? "0" : resp.getJSONObject("result").getString("automatically_start_taximeter_after_the_free_timeout"));
                    // Two settings are stored under names that differ from the response:
                    // order_offer_sec becomes offer_sec, and allow_work_without_gps becomes
                    // gps_server.
                    settings.putString("offer_sec", resp.getJSONObject("result").getString("order_offer_sec"));
                    settings.putString("gps_server", resp.getJSONObject("result").getString("allow_work_without_gps"));
                    settings.putString("show_chat_with_dispatcher_before_start_shift",
                            resp.getJSONObject("result").getString("show_chat_with_dispatcher_before_start_shift"));
                    settings.putString("show_chat_with_dispatcher_on_shift",
                            resp.getJSONObject("result").getString("show_chat_with_dispatcher_on_shift"));
                    settings.putString("show_general_chat_on_shift",
                            resp.getJSONObject("result").getString("show_general_chat_on_shift"));
                    settings.putString("start_time_by_order", resp.getJSONObject("result").getString("start_time_by_order"));
                    // The arrival time array is kept as its JSON text, so readers must parse it
                    // back.
                    settings.putString("worker_arrival_time", resp.getJSONObject("result").getJSONArray("worker_arrival_time").toString());
                    settings.putString("allow_refill_balance_by_bank_card", resp.getJSONObject("result").getString("allow_refill_balance_by_bank_card"));
                    settings.putString("allow_edit_order", resp.getJSONObject("result").getString("allow_edit_order"));
                    settings.putString("show_estimation", resp.getJSONObject("result").getString("show_estimation"));
                    settings.putString("show_worker_address", resp.getJSONObject("result").getString("show_worker_address"));
                    settings.putString("show_urgent_order_time", resp.getJSONObject("result").getString("show_urgent_order_time"));
                    // hand_brake is not read from the response; it is always written as "1" once
                    // the block reaches it.
                    settings.putString("hand_brake", "1");
                    settings.putString("deny_fakegps", resp.getJSONObject("result").getString("deny_fakegps"));
                    settings.putString("allow_worker_to_create_order", resp.getJSONObject("result").getString("allow_worker_to_create_order"));
                    settings.putString("deny_setting_arrival_status_early", resp.getJSONObject("result").getString("deny_setting_arrival_status_early"));
                    settings.putString("min_distance_to_set_arrival_status", resp.getJSONObject("result").getString("min_distance_to_set_arrival_status"));
                    settings.putString("require_password_every_time_log_in_application", resp.getJSONObject("result").getString("require_password_every_time_log_in_application"));
                    settings.putString("print_check", resp.getJSONObject("result").getString("print_check"));
                    settings.putString("control_own_car_mileage", resp.getJSONObject("result").getString("control_own_car_mileage"));
                    settings.putString("show_driver_privacy_policy", resp.getJSONObject("result").getString("show_driver_privacy_policy"));
                    settings.putString("is_view_queue", resp.getJSONObject("result").getString("is_view_queue"));
                    settings.putString("allow_reserve_urgent_orders", resp.getJSONObject("result").getString("allow_reserve_urgent_orders"));
                    settings.putString("allow_edit_cost_order", resp.getJSONObject("result").getString("allow_edit_cost_order"));
                    // Both speech texts fall back to an empty string when null, so a previously
                    // stored text is cleared rather than kept.
                    if (!resp.getJSONObject("result").isNull("speak_text_after_turning_taximeter")) {
                        settings.putString("speak_text_after_turning_taximeter", resp.getJSONObject("result").getString("speak_text_after_turning_taximeter"));
                    } else {
                        settings.putString("speak_text_after_turning_taximeter", "");
                    }
                    if (!resp.getJSONObject("result").isNull("speak_text_after_the_trip")) {
                        settings.putString("speak_text_after_the_trip", resp.getJSONObject("result").getString("speak_text_after_the_trip"));
                    } else {
                        settings.putString("speak_text_after_the_trip", "");
                    }

                }catch (Exception e) {
                    e.printStackTrace();
                }

                // Handled on its own so that an absent key defaults to "1" without disturbing the
                // settings above.
                try {
                    settings.putString("show_did_not_pay_button", resp.getJSONObject("result").getString("show_did_not_pay_button"));
                } catch (JSONException e) {
                    settings.putString("show_did_not_pay_button", "1");
                }

                // city_id is written outside the settings block, so it is stored even if that
                // block failed; worker_city_id was already required by the Driver above.
                settings.putString("city_id", resp.getJSONObject("result").getString("worker_city_id"));

                // A missing worker_city_name throws here after all settings were written, so
                // storage is updated but no SyncDataEvent is posted.
                EventBus.getDefault().post(new SyncDataEvent(
                        resp.getString("info"),
                        ar_cars,
                        ar_tariffs,
                        driver,
                        resp.getJSONObject("result").getString("worker_city_name")
                ));

            }

        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one DriverTariff from a tariff object, with state set to the name of the array it
     * came from. Any missing required key throws back to parseResponse and drops the whole
     * profile.
     */
    private DriverTariff parseTariff(String state, JSONObject tariff) throws JSONException {

        DriverTariff t = new DriverTariff();

        t.setCarClass(tariff.getString("worker_car_class"));
        t.setTariff(state);
        t.setTariffType(tariff.getString("worker_tariff_type"));
        t.setTariffId(tariff.getString("worker_tariff_id"));
        t.setTariffPeriodType(tariff.getString("worker_tariff_period_type"));
        t.setTariffPeriodInfo(tariff.getString("worker_tariff_period_info"));
        t.setTariffName(tariff.getString("worker_tariff_name"));
        t.setTariffCost(tariff.getString("worker_tariff_cost"));
        t.setOrderComission(tariff.getString("worker_order_comission"));
        t.setOrderComissionType(tariff.getString("worker_order_comission_type"));
        t.setCountShift(tariff.getString("worker_count_shift"));
        // worker_count_active_shift is read only for SUBSCRIPTION tariffs, and if it is missing
        // there the count becomes "0"; for other types the count is not set here.
        try {
            if (tariff.getString("worker_tariff_type").equals("SUBSCRIPTION")) // если ПОДПИСКА
                t.setCountActiveShift(tariff.getString("worker_count_active_shift"));
        }catch (Exception e) {
            t.setCountActiveShift("0");
            e.printStackTrace();
        }

        return t;
    }

}
