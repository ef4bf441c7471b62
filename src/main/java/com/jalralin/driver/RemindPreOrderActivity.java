/*
 * Asks the driver to keep or give back one pre-order within a time limit. onCreate reads the
 * order, service and driver from the extras, starts the countdown and the reminder sound,
 * registers with EventBus and requests the order. The JsonEvent answer fills data and the text and
 * enables the call button only when the order has a phone. Confirm and refuse both go through
 * answer, which sends set_order_status at most once; the following OrderStatusEvent closes the
 * screen. The answered flag stops a second answer and stops the timeout from closing the screen
 * once the driver has answered.
 */
package com.jalralin.driver;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalralin.driver.events.JsonEvent;
import com.jalralin.driver.events.OrderStatusEvent;
import com.jalralin.driver.helper.AppConstants;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Service;
import com.jalralin.driver.models.Sound;
import com.jalralin.driver.network.callbacks.OrderForIdListener;
import com.jalralin.driver.network.callbacks.OrderStatusListener;
import com.jalralin.driver.network.request.GetOrderForIdRequest;
import com.jalralin.driver.network.request.SetOrderStatusRequest;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Opened by MainService when the dispatcher asks the driver to confirm a pre-order of theirs
 * (confirm_preorder). It loads the order into data, which DialClickListener reads to call the
 * client, and counts down "sec_confirm" seconds. Confirming keeps the pre-order (status 7, as
 * reserving it from the list), refusing gives it back (10, as refusing it from the lists); when
 * the time runs out the screen closes unanswered.
 */
public class RemindPreOrderActivity extends BaseActivity {

    /**
     * Package-visible so DialClickListener can read the loaded order. It stays null until the
     * matching get_order_for_id answer arrives, and once set, later JsonEvents are ignored.
     */
    JSONObject data;
    private PrefsStore prefs;
    private Driver driver;
    private Service service;
    private String orderId;
    /**
     * Set by the first answer; it blocks further answers and keeps the timeout from closing the
     * screen while the status request runs.
     */
    private boolean answered;
    private CountDownTimer confirmTimer;
    private MediaPlayer ringtone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new PrefsStore(getApplicationContext());
        if (prefs.getString("theme").length() > 0)
            setTheme(Integer.valueOf(prefs.getString("theme")));
        setContentView(R.layout.activity_remind_preorder);
        orderId = getIntent().getStringExtra("order_id");
        service = Service.findById(getIntent().getLongExtra("service_id", 0));
        driver = Driver.findById(getIntent().getLongExtra("driver_id", 0));

        findViewById(R.id.button_remind_call).setOnClickListener(new DialClickListener(this));
        findViewById(R.id.button_remind_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                answer(AppConstants.STATUS_PRE_ORDER_CONFIRMED);
            }
        });
        findViewById(R.id.button_remind_refuse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                answer(AppConstants.STATUS_PRE_ORDER_REFUSED);
            }
        });

        final TextView timerText = findViewById(R.id.textview_remind_timer);
        // A missing "sec_confirm" gives a zero-length timer, so onFinish runs at once and the
        // screen closes unless it has already been answered.
        confirmTimer = new CountDownTimer(getIntent().getIntExtra("sec_confirm", 0) * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                timerText.setText(getString(R.string.offer_timer, (int) (millisUntilFinished / 1000)));
            }

            @Override
            public void onFinish() {
                if (!answered)
                    finish();
            }
        }.start();
        // A sound stored under ringtone_remind_preorder replaces the bundled one. Unlike the offer
        // ringtone it plays once, and any failure only leaves the screen silent.
        try {
            Sound sound = Sound.findByDesc("ringtone_remind_preorder");
            ringtone = MediaPlayer.create(this, sound != null ? Uri.parse(sound.getPath())
                    : Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.ringtone_remind_preorder));
            if (ringtone != null)
                ringtone.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        EventBus.getDefault().register(this);
        Map<String, String> params = new LinkedHashMap<>();
        params.put("order_id", orderId);
        params.put("tenant_login", service.getUri());
        params.put("worker_login", driver.getCallsign());
        getSpiceManager().execute(new GetOrderForIdRequest(getApplicationContext(), params, driver.getSecretCode()), new OrderForIdListener());
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Cancelled here as well, so the timer stops updating the text and cannot call finish
        // after the screen is gone.
        confirmTimer.cancel();
        try {
            if (ringtone != null)
                ringtone.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    private void answer(String status) {
        if (answered)
            return;
        answered = true;
        confirmTimer.cancel();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("order_id", orderId);
        params.put("status_new_id", status);
        params.put("tenant_login", service.getUri());
        params.put("worker_login", driver.getCallsign());
        getSpiceManager().execute(new SetOrderStatusRequest(getApplicationContext(), params, driver.getSecretCode(),
                UUID.randomUUID().toString()), new OrderStatusListener(orderId));
    }

    @Subscribe
    public void onEvent(OrderStatusEvent event) {
        // Any status answer closes the screen once the driver has answered, whether it succeeded
        // or not; before that the event belongs to another request and is ignored.
        if (answered)
            finish();
    }

    @Subscribe
    public void onEvent(JsonEvent event) {
        // Only the first OK answer is used, and answers about other orders are skipped by the
        // order_id check below.
        if (data != null || !event.getAction().equals("OK"))
            return;
        try {
            JSONObject orderData = event.getData().getJSONObject("result").getJSONObject("order_data");
            if (!orderId.equals(orderData.getString("order_id")))
                return;
            data = orderData;
            Object address = data.get("address");
            // The address may come as an object or as its JSON text, as in
            // OrderOfferActivity.addressOf; only point A is shown.
            JSONObject pointA = (address instanceof JSONObject ? (JSONObject) address : new JSONObject(address.toString())).getJSONObject("A");
            ((TextView) findViewById(R.id.textview_remind_order)).setText(getString(R.string.offer_title,
                    data.getString("order_number"), data.getString("order_time"))
                    + "\n" + pointA.optString("street") + ", " + pointA.optString("house"));
            // The call button is usable only when the order has a non-null phone.
            findViewById(R.id.button_remind_call).setEnabled(!data.isNull("phone"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
