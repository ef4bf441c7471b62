/*
 * Presents one order offer and carries out the driver's answer. onCreate reads the order and its
 * context from the extras and wires the buttons. It then registers with EventBus, starts the
 * countdown and looping ringtone for pushed offers, and requests the order; the JsonEvent answer
 * fills orderData and the view. take and refuse both stop the offer and send a status through
 * sendStatus; the reply comes as OrderStatusEvent and, for deferred results, as RequestResultEvent
 * matched by requestId. The taking and refusing flags are shared by all handlers, so once an
 * answer is under way the timeout, the order's removal from the list and another click cannot
 * start a second one.
 */
package com.jalralin.driver;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.jalralin.driver.events.RequestResultEvent;
import com.jalralin.driver.events.JsonEvent;
import com.jalralin.driver.events.OrderListItemEvent;
import com.jalralin.driver.events.OrderStatusEvent;
import com.jalralin.driver.helper.AppConstants;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.ClientTariff;
import com.jalralin.driver.models.CurOrder;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Order;
import com.jalralin.driver.models.Service;
import com.jalralin.driver.models.Sound;
import com.jalralin.driver.models.WorkDay;
import com.jalralin.driver.network.callbacks.OrderForIdListener;
import com.jalralin.driver.network.callbacks.OrderStatusListener;
import com.jalralin.driver.network.request.GetOrderForIdRequest;
import com.jalralin.driver.network.request.SetOrderStatusRequest;
import com.jalralin.driver.util.ToastUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The screen that every order offer opens (request code 132). It loads the order with
 * get_order_for_id and shows it; the driver takes it or refuses it with set_order_status.
 * Taking sends the caller's "code_next" (how a list order is taken: now, after the current order,
 * or as a reserved pre-order), or 17 when the caller gave none. Refusing, and the end of the
 * countdown of an offer pushed to the driver ("music"), send the caller's "code_cancel".
 * An order taken for now is stored as the lists store it (Order, CurOrder, the CITY and TRACK
 * tariffs) and comes back as RESULT_OK with stageOrder 1 and order_id; an offer opened by
 * MainService has no caller waiting, so it opens WorkShiftActivity instead.
 */
public class OrderOfferActivity extends BaseActivity {

    private PrefsStore prefs;
    private Driver driver;
    private Service service;
    private WorkDay workDay;
    private String orderId;
    /**
     * Id of the latest set_order_status request; a RequestResultEvent with any other id is
     * ignored. It starts empty, so nothing matches before a status is sent.
     */
    private String requestId = "";
    /**
     * Status sent when taking; taken reads it again to decide whether the order starts now.
     */
    private String takeStatus;
    /**
     * Null until a get_order_for_id answer for this order_id arrives; once it is set, later
     * JsonEvents are ignored.
     */
    private JSONObject orderData;
    /**
     * True from take until close resets it or taken starts; while it is true, the timer and list
     * removals leave the offer alone.
     */
    private boolean taking;
    /**
     * True once a cancel status has been sent and never reset, so refuse sends at most once and
     * the next OrderStatusEvent closes the screen.
     */
    private boolean refusing;
    private CountDownTimer offerTimer;
    private MediaPlayer ringtone;

    private TextView timerText;
    private Button takeButton;
    private Button refuseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new PrefsStore(getApplicationContext());
        if (prefs.getString("theme").length() > 0)
            setTheme(Integer.valueOf(prefs.getString("theme")));
        setContentView(R.layout.activity_orderoffer);

        orderId = getIntent().getStringExtra("order_id");
        service = Service.findById(getIntent().getLongExtra("service_id", 0));
        workDay = WorkDay.findById(getIntent().getLongExtra("workday_id", 0));
        // The default is parsed before the extra is looked up, so the "driver_id" setting must
        // hold a number even when the caller passes driver_id.
        driver = Driver.findById(getIntent().getLongExtra("driver_id", Long.valueOf(prefs.getString("driver_id"))));
        // Without code_next, STATUS_ASSIGNED is sent, which taken treats as taking the order for
        // now.
        takeStatus = getIntent().hasExtra("code_next") ? getIntent().getStringExtra("code_next") : AppConstants.STATUS_ASSIGNED;

        timerText = findViewById(R.id.textview_orderoffer_timer);
        takeButton = findViewById(R.id.button_orderoffer_take);
        refuseButton = findViewById(R.id.button_orderoffer_refuse);
        // "delete" carries the order's deny_refuse: such an order can only be taken.
        refuseButton.setVisibility(getIntent().getBooleanExtra("delete", false) ? View.GONE : View.VISIBLE);
        takeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With "confirm_taking_order" at "1" the driver confirms in a dialog first;
                // dismissing the dialog leaves the offer running.
                if (prefs.getString("confirm_taking_order").equals("1")) {
                    new AlertDialog.Builder(OrderOfferActivity.this)
                            .setMessage(R.string.offer_take_question)
                            .setPositiveButton(R.string.offer_take, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    take();
                                }
                            })
                            .setNegativeButton(R.string.button_cancel, null)
                            .show();
                } else {
                    take();
                }
            }
        });
        refuseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refuse();
            }
        });

        // Registration comes before the request below, so the JsonEvent answer has a subscriber
        // whenever it is posted.
        EventBus.getDefault().register(this);
        // Only pushed offers ("music") get a time limit and a ringtone; an offer opened from a
        // list waits for the driver.
        if (getIntent().getBooleanExtra("music", false)) {
            startCountdown();
            playRingtone();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("order_id", orderId);
        params.put("tenant_login", service.getUri());
        params.put("worker_login", driver.getCallsign());
        getSpiceManager().execute(new GetOrderForIdRequest(getApplicationContext(), params, driver.getSecretCode()), new OrderForIdListener());
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Stops the timer and frees the player however the screen ends, so onFinish cannot call
        // refuse after destruction.
        stopOffer();
        super.onDestroy();
    }

    /**
     * The offer's time runs from "time", when it reached the phone, for "offer_sec" seconds, or
     * for the tenant's order_offer_sec setting when the caller gave none.
     */
    private void startCountdown() {
        // Example: offer_sec 20 and a push that arrived 5 s before this line gives left = 20000 -
        // 5000 = 15000 ms. A push older than the limit gives a negative left, which is clamped to
        // 0 so the timer ends at once.
        int seconds = getIntent().getIntExtra("offer_sec", 0);
        if (seconds <= 0) {
            try {
                seconds = Integer.valueOf(prefs.getString("offer_sec"));
            } catch (NumberFormatException e) {
                // A non-numeric or empty setting falls back to 20 seconds.
                seconds = 20;
            }
        }
        long left = seconds * 1000L - (new Date().getTime() - getIntent().getLongExtra("time", new Date().getTime()));
        timerText.setVisibility(View.VISIBLE);
        offerTimer = new CountDownTimer(Math.max(left, 0), 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division rounds down, so 14800 ms left shows 14.
                timerText.setText(getString(R.string.offer_timer, (int) (millisUntilFinished / 1000)));
            }

            @Override
            public void onFinish() {
                // An answer already under way is not overridden; otherwise an unanswered offer
                // counts as refused.
                if (!taking && !refusing) {
                    ToastUtils.showToast(getApplicationContext(), getString(R.string.offer_expired));
                    refuse();
                }
            }
        }.start();
    }

    private void playRingtone() {
        try {
            // A sound stored under this name replaces the bundled ringtone. MediaPlayer.create
            // returns null when the source cannot be prepared, and then the offer is silent.
            Sound sound = Sound.findByDesc("ringtone_free_order");
            ringtone = MediaPlayer.create(this, sound != null ? Uri.parse(sound.getPath())
                    : Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.ringtone_free_order));
            if (ringtone != null) {
                // Loops until stopOffer releases the player, so the ring lasts as long as the
                // offer.
                ringtone.setLooping(true);
                ringtone.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from take, refuse, close and onDestroy. After the first call the player is null, so
     * later calls only cancel the timer again.
     */
    private void stopOffer() {
        if (offerTimer != null)
            offerTimer.cancel();
        try {
            if (ringtone != null)
                ringtone.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ringtone = null;
    }

    private void take() {
        // The flag and the disabled buttons come first, so the timer, list removals and repeated
        // clicks leave the offer alone while the request runs.
        taking = true;
        takeButton.setEnabled(false);
        refuseButton.setEnabled(false);
        stopOffer();
        sendStatus(takeStatus);
    }

    /**
     * Sends the caller's cancel code, when it gave one, and closes once it is answered.
     */
    private void refuse() {
        stopOffer();
        // RESULT_CANCELED is set before anything is sent, so the caller gets it however the screen
        // closes afterwards.
        setResult(RESULT_CANCELED);
        // Without code_cancel nothing is sent and the screen closes at once. With it, the screen
        // waits for the OrderStatusEvent, which finishes it. A call made while already refusing
        // does nothing.
        if (getIntent().hasExtra("code_cancel") && !refusing) {
            refusing = true;
            takeButton.setEnabled(false);
            refuseButton.setEnabled(false);
            sendStatus(getIntent().getStringExtra("code_cancel"));
        } else if (!refusing) {
            finish();
        }
    }

    private void sendStatus(String status) {
        // Each send gets a fresh id, so a RequestResultEvent can be matched to this exact request
        // and not to an earlier one.
        requestId = UUID.randomUUID().toString();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("order_id", orderId);
        params.put("status_new_id", status);
        params.put("tenant_login", service.getUri());
        // time_to_client is always 0 from this screen.
        params.put("time_to_client", "0");
        params.put("worker_login", driver.getCallsign());
        getSpiceManager().execute(new SetOrderStatusRequest(getApplicationContext(), params, driver.getSecretCode(), requestId),
                new OrderStatusListener(orderId));
    }

    @Subscribe
    public void onEvent(JsonEvent event) {
        // Once the order is shown, later answers are ignored, and none are handled while the
        // screen is finishing.
        if (orderData != null || isFinishing())
            return;
        // Any action other than OK is taken as the server's reason and ends the offer through
        // close; an OK for a different order_id is skipped.
        if (event.getAction().equals("OK")) {
            try {
                JSONObject data = event.getData().getJSONObject("result").getJSONObject("order_data");
                if (orderId.equals(data.getString("order_id"))) {
                    orderData = data;
                    showOrder();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // This offer's data cannot be shown: it is refused, as its countdown would.
                if (orderData != null)
                    refuse();
            }
        } else {
            close(event.getAction());
        }
    }

    @Subscribe
    public void onEvent(OrderStatusEvent event) {
        // Any status answer ends a refusal, failed or not; finish only marks the screen to close,
        // so the checks below still run.
        if (refusing)
            finish();
        if (!taking)
            return;
        // A failed request closes with the server's reason. An OK whose code is not 1 is already
        // final, so the order is taken. Code 1 waits for the RequestResultEvent.
        if (!event.getStatus().equals("OK")) {
            close(event.getStatus());
        } else if (event.getCode() != 1) {
            taken();
        }
        // set_result 1: the result comes later over the socket as RequestResultEvent.
    }

    @Subscribe
    public void onEvent(RequestResultEvent event) {
        // Only the result of this screen's latest status request is used, and only while taking.
        // OK with code 1 means taken; anything else closes with the given status.
        if (!taking || !requestId.equals(event.getRequestId()))
            return;
        if (event.getStatus().equals("OK") && event.getCode() == 1)
            taken();
        else
            close(event.getStatus());
    }

    /**
     * The order left the list (another driver took it, or the dispatcher withdrew it) while it
     * was offered here.
     */
    @Subscribe
    public void onEvent(OrderListItemEvent event) {
        // Ignored once an answer is under way; the server's reply to that answer decides the
        // outcome instead.
        if (!taking && !refusing && event.getAction().equals("delete") && orderId.equals(event.getOrderId()))
            close("ORDER_IS_BUSY");
    }

    /**
     * Ends the offer with the server's reason shown, and sends no status.
     */
    private void close(String info) {
        // Clearing taking makes later OrderStatusEvent and RequestResultEvent handlers return
        // before they can call taken.
        taking = false;
        stopOffer();
        // Known reasons get their own message; any other reason shows the generic error.
        switch (info) {
            case "ORDER_IS_BUSY":
                ToastUtils.showToast(getApplicationContext(), getString(R.string.error_order_is_busy));
                break;
            case "EMPTY_DATA_IN_DATABASE":
                ToastUtils.showToast(getApplicationContext(), getString(R.string.error_empty));
                break;
            case "DRIVER_BLOCKED":
            case "DRIVER_PRE_ORDER_BLOCKED":
                ToastUtils.showToast(getApplicationContext(), getString(R.string.error_driver_blocked));
                break;
            case "SHIFT_IS_CLOSED":
                ToastUtils.showToast(getApplicationContext(), getString(R.string.status_shift_closed));
                break;
            default:
                ToastUtils.showToast(getApplicationContext(), getString(R.string.error_click));
                break;
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    private void showOrder() throws JSONException {
        findViewById(R.id.progressbar_orderoffer).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.textview_orderoffer_title)).setText(
                getString(R.string.offer_title, orderData.getString("order_number"), orderData.getString("order_time")));
        JSONObject address = addressOf(orderData);
        ((TextView) findViewById(R.id.textview_orderoffer_point_a)).setText(pointText(address.getJSONObject("A")));
        LinearLayout points = findViewById(R.id.linearlayout_orderoffer_second_source);
        // Extra points use consecutive letters from B, and the loop stops at the first missing
        // letter: with A, B, C and E present, only B and C are listed.
        for (char letter = 'B'; address.has(String.valueOf(letter)); letter++) {
            View row = getLayoutInflater().inflate(R.layout.detail_orderoffer_source, points, false);
            ((TextView) row.findViewById(R.id.textview_orderoffer_source)).setText(pointText(address.getJSONObject(String.valueOf(letter))));
            points.addView(row);
        }
        // A null or empty comment leaves the comment view as the layout has it.
        if (!orderData.isNull("comment") && orderData.getString("comment").length() > 0) {
            TextView comment = findViewById(R.id.textview_orderoffer_comment);
            comment.setText(orderData.getString("comment"));
            comment.setVisibility(View.VISIBLE);
        }
        // two options share one row, as on the taximeter's order tab
        LinearLayout options = findViewById(R.id.linearlayout_orderoffer_options);
        JSONArray optionList = orderData.getJSONArray("options");
        // Two options fill each row. Five options give rows for options 1 and 2, 3 and 4, and then
        // 5 alone, whose second view is left unset.
        for (int i = 0; i < optionList.length(); i += 2) {
            View row = getLayoutInflater().inflate(R.layout.detail_orderoffer_option, options, false);
            ((TextView) row.findViewById(R.id.textview_orderoffer_option1)).setText(optionList.getJSONObject(i).getString("name"));
            if (i + 1 < optionList.length())
                ((TextView) row.findViewById(R.id.textview_orderoffer_option2)).setText(optionList.getJSONObject(i + 1).getString("name"));
            options.addView(row);
        }
        ((TextView) findViewById(R.id.textview_orderoffer_cost)).setText(getString(R.string.offer_cost,
                orderData.getJSONObject("tariff").getString("name"), orderData.getString("payment"),
                orderData.getJSONObject("costData").getString("summary_cost")));
        // Enables taking once the order is shown, unless a refusal is already under way.
        takeButton.setEnabled(!refusing);
    }

    /**
     * "address" comes as an object or as its JSON text.
     */
    private static JSONObject addressOf(JSONObject data) throws JSONException {
        Object address = data.get("address");
        // Anything that is not a JSONObject is parsed from its string form; text that is not valid
        // JSON throws JSONException to the caller.
        return address instanceof JSONObject ? (JSONObject) address : new JSONObject(address.toString());
    }

    private static String pointText(JSONObject point) {
        // optString gives "" for missing keys, so empty parts and their separators drop out.
        // Example: street S, house 5, housing 2, porch 3 and city C become "S, 5/2 (3), C".
        StringBuilder text = new StringBuilder(point.optString("street"));
        if (point.optString("house").length() > 0)
            text.append(", ").append(point.optString("house"));
        if (point.optString("housing").length() > 0)
            text.append("/").append(point.optString("housing"));
        if (point.optString("porch").length() > 0)
            text.append(" (").append(point.optString("porch")).append(")");
        if (point.optString("city").length() > 0)
            text.append(", ").append(point.optString("city"));
        return text.toString();
    }

    /**
     * The server agreed. An order taken for now (17 or the free list's 55, by a driver with no
     * order running) becomes the current order; one taken for later stays on the server among the
     * driver's own orders.
     */
    private void taken() {
        taking = false;
        int typeSource = getIntent().getIntExtra("type_source", 0);
        // Example: code_next STATUS_ASSIGNED with type_source 0 or 1 starts now. The same code
        // with type_source 2, or any code other than the two above, only reserves the order.
        boolean now = (takeStatus.equals(AppConstants.STATUS_ASSIGNED) || takeStatus.equals(AppConstants.STATUS_FREE_ORDER_TAKEN))
                && typeSource < 2;
        if (!now) {
            ToastUtils.showToast(getApplicationContext(), getString(R.string.offer_reserved));
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        try {
            // Any failure while storing, such as a missing field or a number that does not parse,
            // ends with RESULT_CANCELED and no stageOrder.
            storeOrder();
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showToast(getApplicationContext(), "Save Order - Error");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // A MainService caller waits for no result, so the shift screen is opened here.
        // FLAG_ACTIVITY_CLEAR_TOP closes the screens above an existing WorkShiftActivity in the
        // task.
        if ("main_service".equals(getIntent().getStringExtra("source"))) {
            Intent intent = new Intent(this, WorkShiftActivity.class);
            intent.putExtra("service_id", service.getId());
            intent.putExtra("workday_id", workDay.getId());
            intent.putExtra("stageOrder", 1);
            intent.putExtra("order_id", orderId);
            intent.putExtra("showDialog", "empty");
            intent.putExtra("showDialogGps", false);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        // Callers that started this screen for a result receive stageOrder 1 and the order id.
        setResult(RESULT_OK, new Intent().putExtra("stageOrder", 1).putExtra("order_id", orderId));
        finish();
    }

    /**
     * Stores the order as the own-orders list does when it takes an active order: the same
     * fields of CurOrder, Order and the CITY and TRACK tariffs, saved in one transaction after the
     * driver's previous CurOrder is deleted.
     */
    private void storeOrder() throws JSONException {
        JSONObject costData = orderData.getJSONObject("costData");
        JSONObject tariffInfo = costData.getJSONObject("tariffInfo");
        // Any earlier CurOrder of this driver is deleted first, before and outside the transaction
        // below.
        CurOrder.deleteByDriver(driver);
        CurOrder curOrder = new CurOrder();
        Order order = new Order();
        curOrder.setDriver(driver);
        curOrder.setOrderId(orderId);
        curOrder.setTimeToClient(0L);
        curOrder.setTimeBeginOrder(new Date().getTime());
        curOrder.setTariffData(orderData.getString("costData"));
        if (orderData.getJSONArray("options").length() > 0)
            curOrder.setOptions(orderData.getJSONArray("options").toString());
        if (!orderData.isNull("comment") && orderData.getString("comment").length() > 0) {
            curOrder.setComment(orderData.getString("comment"));
            order.setComment(orderData.getString("comment"));
        }
        curOrder.setAddress(orderData.getString("address"));
        curOrder.setStage(0);

        order.setWorkDay(workDay);
        order.setStatusOrder(AppConstants.typeNew);
        order.setOrderKind(AppConstants.typeNew);
        order.setCreateDatetime(new Date().getTime());
        order.setOrderId(orderId);
        order.setOrderIdService(orderData.getString("order_number"));
        order.setDriver(driver);
        order.setTariffData(orderData.getString("costData"));
        order.setAddress(orderData.getString("address"));
        order.setOrderTime(orderData.getString("order_time"));
        // When clientPassenger is present, its name is used in place of the client's.
        JSONObject client = orderData.isNull("clientPassenger") ? orderData.getJSONObject("client") : orderData.getJSONObject("clientPassenger");
        String name = "";
        // Parts are joined with single spaces and null or empty parts are skipped: last_name X,
        // name Y and no second_name give "X Y".
        for (String part : new String[]{"last_name", "name", "second_name"}) {
            if (!client.isNull(part) && client.getString(part).length() > 0)
                name += (name.length() > 0 ? " " : "") + client.getString(part);
        }
        order.setClientName(name);
        // An empty or null phone is stored as null. A non-empty passenger phone then replaces it,
        // but only when phone itself is not null.
        order.setClientPhone(orderData.isNull("phone") || orderData.getString("phone").length() == 0 ? null : orderData.getString("phone"));
        if (!orderData.isNull("client_passenger_phone") && !orderData.isNull("phone") && orderData.getString("client_passenger_phone").length() > 0)
            order.setClientPhone(orderData.getString("client_passenger_phone"));
        order.setDay(tariffInfo.getInt("isDay") == 1);
        order.setTariffLabel(orderData.getJSONObject("tariff").getString("name"));
        if (!costData.isNull("additionals_cost"))
            order.setDopCost(Double.valueOf(costData.getString("additionals_cost")));
        if (!orderData.isNull("promo_code_discount"))
            order.setPromoCodeDiscount(orderData.getInt("promo_code_discount"));

        ClientTariff cityTariff = ClientTariff.parseFromJson(tariffInfo.getJSONObject("tariffDataCity"), tariffInfo.getInt("isDay"), "CITY", orderData);
        ClientTariff trackTariff = ClientTariff.parseFromJson(tariffInfo.getJSONObject("tariffDataTrack"), tariffInfo.getInt("isDay"), "TRACK", orderData);
        // A fixed price with a promo discount is stored as summary_cost_no_discount, the price
        // before the discount; every other case uses summary_cost.
        order.setCostOrder(Double.valueOf(costData.getString(costData.getInt("is_fix") == 1 && order.getPromoCodeDiscount() > 0
                ? "summary_cost_no_discount" : "summary_cost")));
        // With both GPS settings on, the order is marked fixed and both tariffs accrue as "WIFI",
        // replacing the accrual parsed from the tariff.
        if (prefs.getString("gps").equals("1") && prefs.getString("gps_server").equals("1")) {
            order.setFix(1);
            cityTariff.setAccrual("WIFI");
            trackTariff.setAccrual("WIFI");
        } else {
            order.setFix(costData.getInt("is_fix"));
        }
        // Waiting times are stored as negative milliseconds at 60000 per unit, so 3 becomes
        // -180000.
        order.setTimeWaitCityClient(-60000L * cityTariff.getWaitTime());
        order.setTimeWaitTrackClient(-60000L * trackTariff.getWaitTime());
        // isOnlyCity decides only the stored start point; the tariff below is chosen from
        // start_point_location itself.
        order.setStartPoint(order.isOnlyCity() ? "in" : costData.getString("start_point_location"));
        boolean inCity = costData.getString("start_point_location").equals("in");
        ClientTariff start = inCity ? cityTariff : trackTariff;
        order.setPlantingCost(start.getPlantingPrice());
        order.setNextCost(start.getNextKmPrice());
        order.setRounding(start.getRounding() > 0 ? start.getRounding() : 1);
        order.setMinPrice(start.getMinPrice());
        // The amount included at planting is stored negative. MIXED uses the included time and the
        // other accruals use the planting include, so 5 gives -300000.
        long includedTime = -60000 * (long) (start.getAccrual().equals("MIXED") ? start.getPlantingIncludeTime() : start.getPlantingInclude());
        boolean byTime = start.getAccrual().equals("TIME") || start.getAccrual().equals("MIXED");
        // By these tests MIXED counts both time and distance, TIME counts only time, and DISTANCE
        // and INTERVAL count only distance. WIFI, set above, matches neither.
        boolean byDistance = start.getAccrual().matches("DISTANCE|MIXED|INTERVAL");
        if (inCity) {
            if (byTime)
                order.setTimeCityInOrder(includedTime);
            if (byDistance)
                order.setDisCityInOrder(-start.getPlantingInclude());
        } else {
            if (byTime)
                order.setTimeTrackInOrder(includedTime);
            if (byDistance)
                order.setDisTrackInOrder(-start.getPlantingInclude());
        }
        order.setDopOption(orderData.getJSONArray("options").toString());
        order.setTypeCost(orderData.getString("payment"));
        order.setFixCityCost(Double.valueOf(costData.getString("city_cost")));
        order.setFixOutCityCost(Double.valueOf(costData.getString("out_city_cost")));
        order.setCalculationPoint(tariffInfo.getString("calculationPoint"));
        order.setHandBrake(orderData.getJSONObject("tariff").getString("auto_downtime"));
        prefs.putString("require_point_confirmation_code", orderData.getJSONObject("settings").getString("require_point_confirmation_code"));

        // The four rows are saved together, and the save order matters: the Order needs the saved
        // CurOrder's id and the tariffs need the saved Order. A failure rolls all four back and
        // the exception reaches taken.
        ActiveAndroid.beginTransaction();
        try {
            curOrder.save();
            order.setCurOrderId(curOrder.getId());
            order.save();
            cityTariff.setOrder(order);
            trackTariff.setOrder(order);
            cityTariff.save();
            trackTariff.save();
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }
}
