/*
 * Drives the on-screen taximeter for the driver's current order and moves it through stages 0 to 3
 * by sending a status request to the server each time the main button is pressed. onCreateView
 * inflates the views and reads theme values, and onActivityCreated must run after it because it
 * fills those views from the order, driver and service held by WorkShiftActivity, the stored
 * CurOrder and the city and track tariffs. A one-second tick started in onStart and removed in
 * onStop redraws the arrival or free-wait timer from stored timestamps. EventBus handlers take
 * cost updates to refresh price, distance and times, and take server answers to call
 * advanceStatus, which persists the next stage. A 15-second CountDownTimer asks the server for the
 * result of the last request when no answer has cancelled it, and requestPending, requestId and
 * lastResult are shared by the click listeners and the handlers to match answers to that request.
 */
package com.jalralin.driver.fragments;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.jalralin.driver.R;
import com.jalralin.driver.WorkShiftActivity;
import com.jalralin.driver.events.RequestResultEvent;
import com.jalralin.driver.events.CodeEvent;
import com.jalralin.driver.events.IntValueEvent;
import com.jalralin.driver.events.JsonEvent;
import com.jalralin.driver.events.CalculatorReleaseEvent;
import com.jalralin.driver.events.WaitTimeTickEvent;
import com.jalralin.driver.events.NetworkRequestResultEvent;
import com.jalralin.driver.events.OrderStatusEvent;
import com.jalralin.driver.events.TextHolder;
import com.jalralin.driver.events.taximeter.CostUpdateEvent;
import com.jalralin.driver.events.taximeter.StopTaximeterEvent;
import com.jalralin.driver.events.taximeter.StartTaximeterEvent;
import com.jalralin.driver.events.taximeter.TaximeterModeEvent;
import com.jalralin.driver.helper.AppConstants;
import com.jalralin.driver.helper.GeoDistance;
import com.jalralin.driver.helper.NetworkUtils;
import com.jalralin.driver.helper.NumberFormatter;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.helper.RubleSpan;
import com.jalralin.driver.models.ClientTariff;
import com.jalralin.driver.models.CurOrder;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Order;
import com.jalralin.driver.models.Service;
import com.jalralin.driver.models.WorkDay;
import com.jalralin.driver.network.callbacks.OrderStatusListener;
import com.jalralin.driver.network.callbacks.PaymentResultListener;
import com.jalralin.driver.network.request.GetRequestResultRequest;
import com.jalralin.driver.network.request.SetOrderStatusRequest;
import com.jalralin.driver.util.TaxiUtils;
import com.jalralin.driver.util.ToastUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State lives in instance fields that are shared by the click listeners, the tick runnable and the
 * EventBus handlers. Views and settings are assigned in onCreateView, and the order data in
 * onActivityCreated. The subscription opens in onCreate, before either of these, and several
 * handlers wrap their whole body in a catch block.
 */
public class TaximeterTabFragment extends BaseFragment {

    TextView distanceText;
    TextView totalTimeText;
    TextView timerText;
    TextView statusTitleText;
    TextView waitTimeText;
    TextView priceText;
    TextView tariffText;
    TextView addressText;
    Button mainButton;
    Button cancelButton;
    ImageButton arrowUp;
    ImageButton arrowDown;

    ProgressBar progressHeader;
    ProgressBar progressWait;
    ProgressBar progressCancel;

    View rootView;
    CurOrder curOrder;
    Order order;
    Driver driver;
    Service service;
    WorkDay workDay;

    /**
     * Wall-clock milliseconds read at the start of each tick. OrderStatusEvent also overwrites it
     * with the server's time when that time is non-zero.
     */
    long currentTime;
    /**
     * Scratch duration in ms that is reused by the tick, by onEvent(CostUpdateEvent) and by
     * advanceStatus. Each of them overwrites it before formatting, except for the auto-start
     * branch of stage 1, which leaves the last value in place.
     */
    long elapsedTime;
    long totalElapsed;
    long pausedTime;
    /**
     * Difference between the device clock and the server clock. It is recomputed in the tick only
     * when the server time held by the activity changes; serverTimeSeen remembers the last value
     * that was used.
     */
    long timeOffset;
    long serverTimeSeen;
    /**
     * Start of the waiting period for reserved orders, in ms. Stage 1 of the tick counts the free
     * wait from this value instead of from curOrder's saved wait start.
     */
    long waitStartTime;

    ClientTariff cityTariff;
    ClientTariff trackTariff;

    double cityDistanceBase;
    double trackDistanceBase;
    double cityTimeBase;
    double trackTimeBase;
    double cityWaitBase;
    double trackWaitBase;
    double cityFeeBase;
    double trackFeeBase;
    double cityBonusBase;
    double trackBonusBase;
    double cityExtraBase;
    double trackExtraBase;

    /**
     * Only the two *TariffMinutes fields are given non-zero values in the code shown. They are set
     * in onActivityCreated for the area the order starts in, and they are added as minutes of
     * driving time in onEvent(CostUpdateEvent) and advanceStatus.
     */
    long cityFreeTime;
    long trackFreeTime;
    long cityDelay;
    long trackDelay;
    long cityIdleTime;
    long trackIdleTime;
    long cityExtraTime;
    long trackExtraTime;
    long cityTariffMinutes;
    long trackTariffMinutes;

    /**
     * Both parts of the tariff label. shiftName is chosen once from order.isDay(), and tariffName
     * is replaced on every cost update by the city or the track word.
     */
    String shiftName = "";
    String tariffName = "";

    String timerHours;
    String timerMinutes;
    String timerSeconds;

    String waitHours;
    String waitMinutes;
    String waitSeconds;

    String noteText = "";
    /**
     * A "#RRGGBB" string placed inside an Html font tag. Each stage of the tick sets it again
     * before it draws.
     */
    String timerColor;
    /**
     * The polygon of the last CostUpdateEvent. It stays null until the first event, so stage 1 of
     * the tick draws nothing until then.
     */
    String currentTariffKind;

    private PrefsStore settings;

    /**
     * UUID of the status request last sent. A RequestResultEvent counts only when its id equals
     * this value, and the 15-second poll asks about this value. onEvent(NetworkRequestResultEvent)
     * resets it to "".
     */
    private String requestId = "";
    /**
     * Set from OrderStatusEvent.getOrderId(). Both result handlers skip advanceStatus while it
     * equals "cancel".
     */
    private String lastResult = "";
    /**
     * True for a reserved order once the arrival interval has run out. When it is set, the wait is
     * counted from the actual wait start rather than from the scheduled order time, and the
     * auto-start option stops zeroing the free interval.
     */
    private boolean freeWaitSkipped = false;
    /**
     * Position in addressList of the address on screen. The arrow listeners move it by one, and
     * loadAddresses sets it to 1 once the order is past stage 0.
     */
    private int addressIndex = 0;

    private CountDownTimer waitTimer;
    private TimeZone timeZone;
    private Date orderDate;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat serverDateFormat;
    private ArrayList<String> addressList;
    private StringBuilder addressBuilder;


    Map<String, String> requestParams;
    /**
     * loadAddresses probes these keys in this order. An order can therefore list up to 26 points,
     * and a key that is absent from the JSON is simply skipped.
     */
    private String[] addressKeys = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    String statusName;

    /**
     * Stage of the order: 0 before the arrival request, 1 after it, 2 after the start request, 3
     * after the completion request. advanceStatus moves it forward one step at a time.
     */
    int currentStatus;

    private DialogFragment waitDialog;
    /**
     * Themed arrow drawables, obtained in onCreateView. They are read with getResourceId(0, 1),
     * that is the first attribute, with 1 as the fallback id.
     */
    private TypedArray arrowUpActiveAttrs;
    private TypedArray arrowDownActiveAttrs;
    private TypedArray arrowUpBlockAttrs;
    private TypedArray arrowDownBlockAttrs;
    private NotificationManager notificationManager;
    private TypedValue textMainColor;
    private TypedValue textSubscribeColor;

    /**
     * Set before a main-button or cancel request is sent, and cleared by the result handlers or by
     * advanceStatus. While it is true, further main-button presses send nothing, which also keeps
     * the tick's repeated auto-start clicks from sending duplicates.
     */
    boolean requestPending;
    /**
     * Checked before a cancel request is sent and reset to false in both result handlers.
     */
    boolean cancelPending;

    /**
     * Each onStart creates a new handler and runnable. onStop removes only the pending callback of
     * the current runnable.
     */
    private Handler tickHandler;
    private Runnable tickRunnable;
    private Vibrator vibrator;

    private TaximeterTabFragment fragment;

    public TaximeterTabFragment() {
    }

    /**
     * The EventBus subscription is made here and released in onDestroy. Events are therefore
     * delivered even while the fragment is stopped, and even before onActivityCreated has loaded
     * the order.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    /**
     * Builds the fragment's working state. It reads the activity's objects, resolves the tariffs,
     * fills the price, profile and tariff views, picks the stage and its status name, attaches the
     * button listeners, and creates the poll timer last. It relies on the views, settings and
     * theme values already set in onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        driver = ((WorkShiftActivity) getActivity()).getDriver();
        service = ((WorkShiftActivity) getActivity()).getService();
        workDay = ((WorkShiftActivity) getActivity()).getWorkDay();
        order = ((WorkShiftActivity) getActivity()).getCurrentOrder();
        curOrder = CurOrder.findByDriver(driver);

        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        // With no stored order, only CodeEvent(1) is posted. Tariffs, listeners and waitTimer are
        // then left unset.
        if (curOrder == null) {
            EventBus.getDefault().post(new CodeEvent(1));
        } else {
            timeZone = TimeZone.getDefault();

            // A stored order without an id resets the activity's order fields and switches the
            // drawer to item 1. There is no return in this block.
            if ((curOrder == null) || (curOrder.getOrderId() == null)) {
                ToastUtils.show(getActivity(), "Order not found");
                ((WorkShiftActivity) getActivity()).setCurrentOrder(null);
                ((WorkShiftActivity) getActivity()).setCurOrder(null);
                ((WorkShiftActivity) getActivity()).setStageOrder(0);
                ((WorkShiftActivity) getActivity()).onNavigationDrawerItemSelected(1);
            }

            getLogger().info(getClass().getSimpleName() + " onActivityCreated order_id = " + curOrder.getOrderId());

            EventBus.getDefault().post(new TextHolder("completed"));

            // Every accumulator and the clock-offset fields start at zero before the tariffs are
            // read.
            totalElapsed = 0;
            pausedTime = 0;
            cityDistanceBase = 0;
            trackDistanceBase = 0;
            cityTimeBase = 0;
            trackTimeBase = 0;
            cityBonusBase = 0;
            trackBonusBase = 0;
            cityExtraBase = 0;
            trackExtraBase = 0;
            cityWaitBase = 0;
            trackWaitBase = 0;
            cityFeeBase = 0;
            trackFeeBase = 0;
            cityIdleTime = 0;
            trackIdleTime = 0;
            cityExtraTime = 0;
            trackExtraTime = 0;
            cityFreeTime = 0;
            trackFreeTime = 0;
            cityDelay = 0;
            trackDelay = 0;
            cityTariffMinutes = 0;
            trackTariffMinutes = 0;
            timeOffset = 0;
            serverTimeSeen = 0;

            // One tariff per area. Both must exist, because the checks below return early and
            // reset the order otherwise.
            cityTariff = ClientTariff.findByOrderAndArea(order, "CITY");
            trackTariff = ClientTariff.findByOrderAndArea(order, "TRACK");

            // serverDateFormat expects the order time as day.month.year hours:minutes and parses
            // it in the device's default time zone.
            dateFormat = new SimpleDateFormat("MM.dd.yyyy");
            serverDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

            // When the order time is missing or malformed, orderDate stays null. The tick then
            // skips the clock-offset step, and the reserved-order setup falls back to the saved
            // wait start.
            try {
                orderDate = serverDateFormat.parse(order.getOrderTime());
            } catch (ParseException | NullPointerException e) {
                e.printStackTrace();
            }

            // Without both tariffs, the four step settings are reset to "0", the stored order is
            // deleted, the drawer goes back to item 1 and setup stops. No listener or timer is
            // created after this point.
            if ((cityTariff == null) || (trackTariff == null)) {
                settings.putString("step_1", "0");
                settings.putString("step_2", "0");
                settings.putString("step_3", "0");
                settings.putString("step_4", "0");
                CurOrder.deleteByDriver(driver);
                ((WorkShiftActivity) getActivity()).setCurrentOrder(null);
                ((WorkShiftActivity) getActivity()).setCurOrder(null);
                ((WorkShiftActivity) getActivity()).setStageOrder(0);
                ((WorkShiftActivity) getActivity()).onNavigationDrawerItemSelected(1);
                return;
            }

            // Included minutes are taken only for the area the order starts in ("in" means city,
            // anything else means track). MIXED reads the tariff's included time, TIME reads its
            // included amount, and DISTANCE or FIX give 0. For example, a MIXED city tariff with
            // an included time of 5 later adds 5 × 60 × 1000 = 300,000 ms to the city driving
            // time.
            if (order.getStartPoint().equals("in")) {
                if (cityTariff.getAccrual().equals("MIXED")) {
                    cityTariffMinutes = (long) cityTariff.getPlantingIncludeTime();
                } else if (cityTariff.getAccrual().equals("TIME")) {
                    cityTariffMinutes = (long) cityTariff.getPlantingInclude();
                } else if (cityTariff.getAccrual().equals("DISTANCE") || cityTariff.getAccrual().equals("FIX")) {
                    cityTariffMinutes = 0;
                }
            } else {
                if (trackTariff.getAccrual().equals("MIXED")) {
                    trackTariffMinutes = (long) trackTariff.getPlantingIncludeTime();
                } else if (trackTariff.getAccrual().equals("TIME")) {
                    trackTariffMinutes = (long) trackTariff.getPlantingInclude();
                } else if (trackTariff.getAccrual().equals("DISTANCE") || trackTariff.getAccrual().equals("FIX")) {
                    trackTariffMinutes = 0;
                }
            }

            fragment = this;
            waitDialog = new WaitDialogFragment();
            requestPending = false;
            cancelPending = false;

            // A fixed order shows its agreed cost. Any other order shows the planting cost plus
            // the extra cost. Both are rounded with the order's rounding step and rounding type
            // before the currency is applied.
            if (order.getFix() == 1) {
                priceText.setText(RubleSpan.formatPriceWithCurrency(getActivity(), getView(), NumberFormatter.roundToStep(order.getCostOrder(), order.getRounding(), order.getRoundingType())));
            } else {
                priceText.setText(RubleSpan.formatPriceWithCurrency(getActivity(), getView(), NumberFormatter.roundToStep((order.getPlantingCost() + order.getDopCost()), order.getRounding(), order.getRoundingType())));
            }
            if (driver.getPhoto() != null) {
                SimpleDraweeView draweeView = rootView.findViewById(R.id.imageview_profile);
                draweeView.setImageURI(Uri.parse(driver.getPhoto()));
            }
            // Years of driving experience
            String nametext = this.getString(R.string.year3);
            // The experience in years is the difference between the calendar year now and the year
            // of the "yyyy-MM-dd" experience date; months are ignored. A date ten calendar years
            // back gives "10". If the date cannot be parsed, the value stays "0".
            String year = "0";

            try {
                Date dateExperience = new SimpleDateFormat("yyyy-MM-dd").parse(driver.getExp());
                year = String.valueOf((Integer.valueOf(new SimpleDateFormat("yyyy").format(new Date())) - Integer.valueOf(new SimpleDateFormat("yyyy").format(dateExperience))));
            } catch (ParseException e) {
            }

            // getExperienceLabel returns null only when year is not a number, and the default
            // label is kept in that case.
            if (getExperienceLabel(year) != null) {
                nametext = getExperienceLabel(year);
            }
            // Theme colours are turned into "#RRGGBB" by masking off the alpha byte, so 0xFF202020
            // becomes "#202020". With 0 years, only the name is shown; otherwise a smaller second
            // line adds the experience.
            if (year.equals("0")) {
                ((TextView) rootView.findViewById(R.id.textview_profile_name)).setText(Html.fromHtml("<big><font color=\'" + String.format("#%06X", (0xFFFFFF & textMainColor.data)) + "\'>" + driver.getName() + "</font></big>"));
            } else {
                ((TextView) rootView.findViewById(R.id.textview_profile_name)).setText(Html.fromHtml("<big><font color=\'" + String.format("#%06X", (0xFFFFFF & textMainColor.data)) + "\'>" + driver.getName() + "</font></big>" + "<br />" + "<small><font color=\'" + String.format("#%06X", (0xFFFFFF & textSubscribeColor.data)) + "\'>" + getString(R.string.text_profile_exp) + ": " + year + " " + nametext + "</font></small>"));
            }
            if (order.isDay()) {
                shiftName = getString(R.string.day);
            } else {
                shiftName = getString(R.string.night);
            }

            tariffText.setText(String.format("%s %s", order.getTariffLabel(), shiftName));

            // The stored stage survives restarts, so the screen resumes at the step where the
            // order was left.
            currentStatus = curOrder.getStage();

            // A reserved order that is already waiting takes its wait start from the saved wait
            // start, or from the scheduled order time when the arrival interval was not overrun.
            if ((currentStatus == 1) && order.getOrderKind().equals(AppConstants.typeReserve)) {
                // With begin 0 and time-to-client 600,000, a saved wait start of 700,000 is later
                // than 600,000. freeWaitSkipped then becomes true and the wait counts from
                // 700,000.
                freeWaitSkipped = curOrder.getTimeBeginWait() > (curOrder.getTimeBeginOrder() + curOrder.getTimeToClient());
                waitStartTime = (freeWaitSkipped || (orderDate == null)) ? curOrder.getTimeBeginWait() : orderDate.getTime();
            }

            // The status name sent with StartTaximeterEvent depends on the stage. Stage 3 leaves
            // statusName at its previous value, which is null on a fresh fragment.
            switch (currentStatus) {
                case 0:
                    statusName = AppConstants.STATUS_ASSIGNED;
                    break;
                case 1:
                    statusName = AppConstants.STATUS_START;
                    break;
                case 2:
                    statusName = AppConstants.STATUS_EXECUTING;
                    break;
                case 3:
                    break;
                default:
                    statusName = AppConstants.STATUS_EXECUTING;
            }

            // Subscribers receive the order, the stage and the status name before the first tick
            // draws anything.
            EventBus.getDefault().post(new StartTaximeterEvent(order, currentStatus, statusName));

            updateStatusView(currentStatus);

            // The cancel button plays two roles, chosen by its tag. Its tag starts as "cancel" in
            // onCreateView and switches to "pause" in onEvent(CostUpdateEvent) during stage 2.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A cancel sends STATUS_CANCEL with a new requestId. Unlike the main-button
                    // requests, it does not start waitTimer, so no poll follows if no answer
                    // arrives.
                    if (cancelButton.getTag().toString().equals("cancel")) {
                        getLogger().info(getClass().getSimpleName() + " onClick cancel");

                        // The button and its spinner are swapped back by
                        // onEvent(NetworkRequestResultEvent). onEvent(RequestResultEvent) hides
                        // the spinner but does not show the button again.
                        cancelButton.setVisibility(View.GONE);
                        progressCancel.setVisibility(View.VISIBLE);

                        if (!cancelPending) {
                            requestPending = true;

                            requestParams = new LinkedHashMap<>();
                            requestParams.put("order_id", curOrder.getOrderId());
                            requestParams.put("status_new_id", AppConstants.STATUS_CANCEL);
                            requestParams.put("tenant_login", service.getUri());
                            requestParams.put("worker_login", driver.getCallsign());

                            UUID randomUUID = UUID.randomUUID();
                            requestId = randomUUID.toString();
                            getSpiceManager()
                                    .execute(new SetOrderStatusRequest(getActivity(), requestParams, driver.getToken(), requestId), new OrderStatusListener("cancel"));
                        }
                    } else if (cancelButton.getTag().toString().equals("pause")) {
                        // In pause mode, a wait dialog is shown that the driver cannot dismiss by
                        // tapping outside it or pressing back.
                        waitDialog.setCancelable(false);
                        waitDialog.show(getActivity().getSupportFragmentManager(), "dialogFragmentWait");
                    }
                }
            });

            mainButton.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("StringFormatInvalid")
                public void onClick(View v) {

                    // The arrival status may be refused while the driver is too far from the pickup point
                    if (currentStatus == 0) {
                        // When the setting is "1", the distance in metres from point A to the
                        // driver's current position is compared with
                        // min_distance_to_set_arrival_status. For example, with "300" and a driver
                        // 450 m away, a toast is shown and nothing is sent. A missing point, a
                        // missing setting or a bad number is caught, and arrival then goes ahead.
                        if (settings.getString("deny_setting_arrival_status_early").equals("1")) {
                            try {
                                double distanceStart;
                                JSONObject location = new JSONObject(order.getAddress());
                                distanceStart = GeoDistance.haversineMeters(Double.valueOf(location.getJSONObject("A").getString("lat")), Double.valueOf(location.getJSONObject("A").getString("lon")), ((WorkShiftActivity) getActivity()).getLatitude(), ((WorkShiftActivity) getActivity()).getLongitude());
                                if (distanceStart > Double.valueOf(settings.getString("min_distance_to_set_arrival_status"))) {
                                    ToastUtils.show(getActivity().getApplicationContext(), String.format(getString(R.string.min_start), String.valueOf(distanceStart)));
                                    return;
                                }

                            } catch (JSONException | NumberFormatException | NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Before the arrival request is sent, the wait start is fixed. A late reserved
                    // order counts from now, and any other order counts from its scheduled time. A
                    // parse failure leaves the previous value.
                    if (currentStatus == 0) {
                        if (freeWaitSkipped) {
                            waitStartTime = (new Date()).getTime();
                        } else {
                            try {
                                waitStartTime = serverDateFormat.parse(order.getOrderTime()).getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                        Log.d("TEST", "START WAITING TIME: " + waitStartTime);
                    }

                    // Without a connection, only a toast is shown, and the button and pending flag
                    // are left unchanged.
                    if (NetworkUtils.isConnected(getActivity())) {
                        mainButton.setVisibility(View.GONE);

                        progressHeader.setVisibility(View.VISIBLE);

                        // The button stays hidden and requestPending stays true until a result
                        // handler or advanceStatus clears them. Presses in the meantime reach this
                        // point and send nothing.
                        if (!requestPending) {
                            requestPending = true;
                            // Every main-button request gets its own id. This is what lets
                            // RequestResultEvent and the poll refer to this request only.
                            UUID randomUUID = UUID.randomUUID();
                            requestId = randomUUID.toString();

                            // Each stage sends the next status: 0 sends AT_PLACE, 1 sends START
                            // and 2 sends COMPLETED. Stage 3 sends nothing. Every request starts
                            // the 15-second waitTimer, which is cancelled by an OK result.
                            switch (currentStatus) {
                                case 0:
                                    Log.d("OPS_PAID", "click " + AppConstants.STATUS_AT_PLACE);

                                    requestParams = new LinkedHashMap<>();
                                    requestParams.put("order_id", curOrder.getOrderId());
                                    requestParams.put("status_new_id", AppConstants.STATUS_AT_PLACE);
                                    requestParams.put("tenant_login", service.getUri());
                                    requestParams.put("worker_login", driver.getCallsign());

                                    // The arrival countdown is replaced by a spinner.
                                    // onEvent(OrderStatusEvent) swaps it back when the server
                                    // confirms with code 1.
                                    progressWait.setVisibility(View.VISIBLE);
                                    timerText.setVisibility(View.GONE);

                                    waitTimer.start();

                                    getSpiceManager()
                                            .execute(new SetOrderStatusRequest(getActivity(), requestParams, driver.getToken(), requestId), new OrderStatusListener("res"));

                                    getLogger().info(getClass().getSimpleName() + " onClick next CarAtPlace");
                                    break;
                                case 1:
                                    Log.d("OPS_PAID", "click " + AppConstants.STATUS_START);

                                    requestParams = new LinkedHashMap<>();
                                    requestParams.put("order_id", curOrder.getOrderId());
                                    requestParams.put("status_new_id", AppConstants.STATUS_START);
                                    requestParams.put("tenant_login", service.getUri());
                                    requestParams.put("worker_login", driver.getCallsign());

                                    waitTimer.start();

                                    // When a spoken phrase is configured, #PRICE# is replaced by
                                    // the spoken form of the cost. For cost 250.5, the split gives
                                    // "250" and "5". The text becomes "250", then the currency
                                    // word, then "50" (a one-digit fraction is padded), then the
                                    // second currency word. A fraction of "0" or "00" is left out,
                                    // so 300.0 becomes "300" and its currency word.
                                    if (settings.getString("speak_text_after_turning_taximeter") != null) {
                                        String clientPriceBase = "";
                                        String clientPriceDiv = "";
                                        try {
                                            // split takes a regex, so the dot is escaped. If there
                                            // is no second part, the index access throws, and the
                                            // catch keeps the whole cost as the base with an empty
                                            // fraction.
                                            String[] divider = String.valueOf(order.getCostOrder()).split("\\.");
                                            clientPriceBase = divider[0];
                                            clientPriceDiv = divider[1];
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            clientPriceBase = String.valueOf(order.getCostOrder());
                                        }

                                        if ((settings.getString("speak_text_after_turning_taximeter").contains("#PRICE#"))) {
                                            TaxiUtils.speak(1, settings.getString("speak_text_after_turning_taximeter")
                                                                    .replace("#PRICE#",
                                                                             new StringBuilder()
                                                                                     .append(clientPriceBase)
                                                                                     .append(TaxiUtils.getCurrencyWord(clientPriceBase, 1, settings.getString("currency")))
                                                                                     .append(((clientPriceDiv.length() == 0) || (clientPriceDiv.equals("0")) || (clientPriceDiv.equals("00"))) ? "" : new StringBuilder().append((clientPriceDiv.length() == 1) ? (clientPriceDiv + "0") : clientPriceDiv).append(TaxiUtils.getCurrencyWord(clientPriceDiv, 2, settings.getString("currency"))).toString())
                                                                                     .toString()),
                                                         getActivity()
                                                                 .getApplicationContext());
                                        } else {
                                            TaxiUtils.speak(1, settings.getString("speak_text_after_turning_taximeter"),
                                                         getActivity()
                                                                 .getApplicationContext());
                                        }
                                    }

                                    getSpiceManager().execute(new SetOrderStatusRequest(getActivity(), requestParams, driver.getToken(), requestId), new OrderStatusListener("res"));

                                    getLogger().info(getClass().getSimpleName() + " onClick next CarAssigned");
                                    break;
                                case 2:
                                    Log.d("OPS_PAID", "click " + AppConstants.STATUS_COMPLETED);

                                    requestParams = new LinkedHashMap<>();
                                    requestParams.put("order_id", curOrder.getOrderId());
                                    requestParams.put("status_new_id", AppConstants.STATUS_COMPLETED);
                                    requestParams.put("tenant_login", service.getUri());
                                    requestParams.put("worker_login", driver.getCallsign());

                                    waitTimer.start();
                                    getSpiceManager()
                                            .execute(new SetOrderStatusRequest(getActivity(), requestParams, driver.getToken(), requestId), new OrderStatusListener("res"));

                                    getLogger().info(getClass().getSimpleName() + " onClick next StopOrder");
                                    break;
                            }
                        }
                    } else {
                        ToastUtils.show(getActivity(), getString(R.string.text_internet_access));
                    }
                }
            });

            // Addresses can be browsed only when show_worker_address is "1" or the order's stage
            // is above 0; otherwise a toast explains that the data is hidden. Up moves one step
            // towards index 0. It is blocked at 0, and down is blocked at the last entry.
            arrowUp.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    vibrator.vibrate(50);

                    if (settings.getString("show_worker_address").equals("1") || order.getStage() > 0) {
                        try {
                            if (addressIndex > 0) {
                                addressText.setText(String.format("%s", addressList.get(addressIndex - 1)));
                                addressIndex = addressIndex - 1;

                                if (addressIndex == 0) {
                                    arrowUp.setImageDrawable(getResources().getDrawable(arrowUpBlockAttrs.getResourceId(0, 1)));
                                } else {
                                    arrowUp.setImageDrawable(getResources().getDrawable(arrowUpActiveAttrs.getResourceId(0, 1)));
                                }

                                if (addressIndex == (addressList.size() - 1)) {
                                    arrowDown.setImageDrawable(getResources().getDrawable(arrowDownBlockAttrs.getResourceId(0, 1)));
                                } else {
                                    arrowDown.setImageDrawable(getResources().getDrawable(arrowDownActiveAttrs.getResourceId(0, 1)));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        ToastUtils.show(getActivity().getApplicationContext(), getActivity().getString(R.string.text_taximeter_hidden_data));
                    }
                }
            });

            // Down reads index + 1 before it increments. At the last entry, get() throws, the
            // empty catch swallows it, and addressIndex stays where it was.
            arrowDown.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    vibrator.vibrate(50);

                    Log.d("TEST", "DD: " + settings.getString("show_worker_address").equals("1") + " " + order.getStage());

                    if (settings.getString("show_worker_address").equals("1") || order.getStage() > 0) {
                        try {
                            addressText.setText(String.format("%s", addressList.get(addressIndex + 1)));
                            addressIndex = addressIndex + 1;

                            if (addressIndex > 0) {
                                arrowUp.setImageDrawable(getResources().getDrawable(arrowUpActiveAttrs.getResourceId(0, 1)));
                            } else {
                                arrowUp.setImageDrawable(getResources().getDrawable(arrowUpBlockAttrs.getResourceId(0, 1)));
                            }

                            if (addressIndex == (addressList.size() - 1)) {
                                arrowDown.setImageDrawable(getResources().getDrawable(arrowDownBlockAttrs.getResourceId(0, 1)));
                            } else {
                                arrowDown.setImageDrawable(getResources().getDrawable(arrowDownActiveAttrs.getResourceId(0, 1)));
                            }
                        } catch (Exception e) {

                        }
                    } else {
                        ToastUtils.show(getActivity().getApplicationContext(), getActivity().getString(R.string.text_taximeter_hidden_data));
                    }
                }
            });

            // Asks the server for the result of the last request when no answer came in time
            waitTimer = new CountDownTimer(15000, 1000) {
                public void onTick(long millisUntilFinished) {
                    Log.d("OPS_PAID", "timer: " + millisUntilFinished / 1000);
                }

                public void onFinish() {
                    try {
                        Log.d("OPS_PAID", "timer: onFinish " + requestId);
                        requestParams = new LinkedHashMap<>();
                        requestParams.put("request_id", requestId);
                        requestParams.put("tenant_login", service.getUri());
                        requestParams.put("worker_login", driver.getCallsign());

                        getSpiceManager().execute(new GetRequestResultRequest(getActivity(), requestParams, driver.getToken()), new PaymentResultListener());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }
    }

    /**
     * Builds one display line per point found under keys A to Z of the order's address JSON, then
     * chooses what to show based on the stage. Stage 0 shows the first point, usually the pickup.
     * Later stages show the second point if it exists, and the to_coord text otherwise.
     */
    private void loadAddresses(int orderStatus) {
        addressList = new ArrayList<String>();

        try {
            JSONObject location = new JSONObject(order.getAddress());
            addressBuilder = new StringBuilder();

            // For example, a point
            // {"city":"X","street":"Main","house":"5","housing":"","porch":"2","apt":""} becomes
            // "X, Main, <house> 5, <porch> 2".
            for (String addressKey : addressKeys) {
                try {
                    // This probe throws for an absent key, and the catch further down skips the
                    // point.
                    location.getJSONObject(addressKey);
                    // One builder is reused for every point, so it is emptied before each one.
                    addressBuilder.setLength(0);

                    // For a JSON null, getString returns the text "null", so the isNull check is
                    // what keeps such values out. A missing street, house, housing or porch key
                    // throws to the per-key catch and drops the whole point.
                    if (!location.getJSONObject(addressKey).isNull("city") && (location.getJSONObject(addressKey).getString("city").length() > 0)) {
                        addressBuilder.append((location.getJSONObject(addressKey).getString("city")));
                        addressBuilder.append(", " + location.getJSONObject(addressKey).getString("street"));
                    } else {
                        addressBuilder.append(location.getJSONObject(addressKey).getString("street"));
                    }

                    if ((location.getJSONObject(addressKey).getString("house").length() > 0) && !location.getJSONObject(addressKey).isNull("house")) {
                        addressBuilder.append(", " + getString(R.string.text_house) + " " + location.getJSONObject(addressKey).getString("house"));
                    }

                    if ((location.getJSONObject(addressKey).getString("housing").length() > 0) && !location.getJSONObject(addressKey).isNull("housing")) {
                        addressBuilder.append(", " + getString(R.string.text_housing) + " " + location.getJSONObject(addressKey).getString("housing"));
                    }

                    if ((location.getJSONObject(addressKey).getString("porch").length() > 0) && !location.getJSONObject(addressKey).isNull("porch")) {
                        addressBuilder.append(", " + getString(R.string.text_porch) + " " + location.getJSONObject(addressKey).getString("porch"));
                    }

                    // Only apt has its own catch, so an order without an apt key still lists the
                    // point, just without an apartment part.
                    try {
                        if ((location.getJSONObject(addressKey).getString("apt").length() > 0) && !location.getJSONObject(addressKey).isNull("apt")) {
                            addressBuilder.append(", " + getString(R.string.text_apt) + " " + location.getJSONObject(addressKey).getString("apt"));
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    addressList.add(addressBuilder.toString());

                } catch (JSONException e) {
                    // No address point under this key
                }
            }

            // Stage 0 starts at the first entry with the up arrow blocked. An empty list makes
            // get(0) throw, and the outer catch logs it.
            if (orderStatus == 0) {
                arrowUp.setImageDrawable(getResources().getDrawable(arrowUpBlockAttrs.getResourceId(0, 1)));
                addressText.setText(addressList.get(0));

                if (addressList.size() > 1) {
                    arrowDown.setImageDrawable(getResources().getDrawable(arrowDownActiveAttrs.getResourceId(0, 1)));
                } else {
                    arrowDown.setImageDrawable(getResources().getDrawable(arrowDownBlockAttrs.getResourceId(0, 1)));
                }
            } else {
                // Later stages start at index 1. The icons are first set to blocked and then
                // switched to active when movement is possible, so up is always active here and
                // down is active only when there are three or more entries.
                if (addressList.size() > 1) {
                    addressIndex = 1;
                    addressText.setText(addressList.get(1));

                    arrowUp.setImageDrawable(getResources().getDrawable(arrowUpBlockAttrs.getResourceId(0, 1)));
                    arrowDown.setImageDrawable(getResources().getDrawable(arrowDownBlockAttrs.getResourceId(0, 1)));

                    if (addressIndex > 0) {
                        arrowUp.setImageDrawable(getResources().getDrawable(arrowUpActiveAttrs.getResourceId(0, 1)));
                    }

                    if (addressIndex < (addressList.size() - 1)) {
                        arrowDown.setImageDrawable(getResources().getDrawable(arrowDownActiveAttrs.getResourceId(0, 1)));
                    }
                } else {
                    arrowUp.setImageDrawable(getResources().getDrawable(arrowUpBlockAttrs.getResourceId(0, 1)));
                    arrowDown.setImageDrawable(getResources().getDrawable(arrowDownBlockAttrs.getResourceId(0, 1)));
                    addressText.setText(getString(R.string.to_coord));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates the layout and caches the views, settings, theme colours and arrow attributes that
     * onActivityCreated and the handlers use later. It also cancels every notification this app is
     * showing.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_taximeter_tab_taxi, container, false);

        settings = new PrefsStore(getActivity());
        textMainColor = new TypedValue();
        textSubscribeColor = new TypedValue();
        // Each array holds one resolved attribute. They are read later through getResourceId(0,
        // 1).
        arrowUpActiveAttrs = getActivity().getTheme().obtainStyledAttributes(new int[]{R.attr.arrow_up_active});
        arrowUpBlockAttrs = getActivity().getTheme().obtainStyledAttributes(new int[]{R.attr.arrow_up_block});
        arrowDownActiveAttrs = getActivity().getTheme().obtainStyledAttributes(new int[]{R.attr.arrow_down_active});
        arrowDownBlockAttrs = getActivity().getTheme().obtainStyledAttributes(new int[]{R.attr.arrow_down_block});
        getActivity().getTheme().resolveAttribute(R.attr.text_main, textMainColor, true);
        getActivity().getTheme().resolveAttribute(R.attr.text_subscribe, textSubscribeColor, true);
        notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        distanceText = rootView.findViewById(R.id.textview_taximeter_dis);
        totalTimeText = rootView.findViewById(R.id.texview_taximeter_alltime);
        timerText = rootView.findViewById(R.id.textview_taximeter_timer);
        statusTitleText = rootView.findViewById(R.id.textview_taximeter_title);
        waitTimeText = rootView.findViewById(R.id.textview_taximeter_timewait);
        priceText = rootView.findViewById(R.id.textview_taximeter_pricecount);
        tariffText = rootView.findViewById(R.id.textview_taximeter_tariff);
        addressText = rootView.findViewById(R.id.tv_address);
        mainButton = rootView.findViewById(R.id.button_taximeter_tab1);
        cancelButton = rootView.findViewById(R.id.button_taximeter_tab1_cancel);
        progressHeader = rootView.findViewById(R.id.pbHeaderProgress);
        // The three spinners are tinted with the green button colour using SRC_IN, which keeps
        // their shape and replaces their colour.
        progressHeader.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.green_btn), PorterDuff.Mode.SRC_IN);
        progressWait = rootView.findViewById(R.id.pb_wait);
        progressWait.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.green_btn), PorterDuff.Mode.SRC_IN);
        progressCancel = rootView.findViewById(R.id.pbHeaderProgress_cancel);
        progressCancel.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.green_btn), PorterDuff.Mode.SRC_IN);
        arrowUp = rootView.findViewById(R.id.ib_up);
        arrowDown = rootView.findViewById(R.id.ib_down);

        // The initial tag puts the cancel button in cancel mode. onEvent(CostUpdateEvent) may
        // switch it to "pause".
        cancelButton.setTag("cancel");

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("WORK_SHIFT_ACTIVITY", "TaximeterTabFragment onDestroyView");
    }

    /**
     * Reloads the addresses for the current stage and starts a self-rescheduling runnable that
     * first runs at once and then runs every second until onStop removes it.
     */
    @Override
    public void onStart() {
        super.onStart();

        loadAddresses(currentStatus);

        tickHandler = new Handler();
        // Refreshes the status timer once a second
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                // The server time is multiplied by 1000, so it is treated as seconds. With server
                // time 1,000 s, a zone offset of 3,600,000 ms and a device clock of 2,000,000 ms,
                // the offset is 2,000,000 − (1,000,000 − 3,600,000) = 4,600,000.
                if (orderDate != null) {
                    if (serverTimeSeen != ((WorkShiftActivity) getActivity()).getServerTime()) {
                        timeOffset = (new Date().getTime()) - ((((WorkShiftActivity) getActivity()).getServerTime() * 1000L) - timeZone.getOffset(orderDate.getTime()));
                        serverTimeSeen = ((WorkShiftActivity) getActivity()).getServerTime();
                    }
                }

                currentTime = new Date().getTime();

                switch (currentStatus) {

                    case 0:
                        try {
                            elapsedTime = 0;

                            // Stage 0 shows a green countdown while the arrival interval is still
                            // running, and a red count-up once it is over. With begin 0 and
                            // time-to-client 600,000: at 420,000 the timer shows green 03:00, and
                            // at 660,000 it shows red 01:00. A reserved order that runs over also
                            // sets freeWaitSkipped, which the arrival press then uses.
                            if ((currentTime - curOrder.getTimeBeginOrder()) <= curOrder.getTimeToClient()) {
                                timerColor = AppConstants.getGreenColorHex(getActivity()
                                        .getApplicationContext());
                                elapsedTime = (curOrder.getTimeBeginOrder() + curOrder.getTimeToClient()) - currentTime;
                            } else {
                                if (order.getOrderKind().equals(AppConstants.typeReserve)) {
                                    freeWaitSkipped = true;
                                }
                                timerColor = AppConstants.getRedColorHex(getActivity()
                                        .getApplicationContext());
                                elapsedTime = currentTime - (curOrder.getTimeBeginOrder() + curOrder.getTimeToClient());
                            }

                            // Each part is padded to two digits. Hours are shown only from one
                            // hour up. For example, 3,725,000 ms gives 1 h, 125,000 ms left, 2 min
                            // and 5 s, which is "01:02:05".
                            timerHours = ((String.valueOf((elapsedTime / 3600000)).length() > 1) ? (String.valueOf((elapsedTime / 3600000))) : ("0" + String.valueOf((elapsedTime / 3600000))));
                            timerMinutes = ((String.valueOf(((elapsedTime % 3600000) / 60000)).length() > 1) ? (String.valueOf(((elapsedTime % 3600000) / 60000))) : ("0" + String.valueOf(((elapsedTime % 3600000) / 60000))));
                            timerSeconds = ((String.valueOf((((elapsedTime % 3600000) % 60000) / 1000)).length() > 1) ? (String.valueOf((((elapsedTime % 3600000) % 60000) / 1000))) : ("0" + String.valueOf((((elapsedTime % 3600000) % 60000) / 1000))));

                            if ((elapsedTime / 3600000) > 0) {
                                timerText.setText(Html.fromHtml("<big><big><font color=\'" + timerColor + "\'>" + timerHours + ":" + timerMinutes + ":" + timerSeconds + "</font></big></big>"));
                            } else {
                                timerText.setText(Html.fromHtml("<big><big><font color=\'" + timerColor + "\'>" + timerMinutes + ":" + timerSeconds + "</font></big></big>"));
                            }

                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1:
                        try {
                            long settingsFreeInterval;

                            // The free wait comes from the order's tariff JSON in minutes. It is
                            // picked by tariff kind (city or track) and by day or night, then
                            // turned into ms, so "5" gives 300,000. Until a CostUpdateEvent has
                            // set currentTariffKind, this line throws. The catch below then leaves
                            // the timer text unchanged for that tick.
                            if (currentTariffKind.equals(AppConstants.typeBase)) {
                                if (order.isDay()) {
                                    settingsFreeInterval = (Long.valueOf((new JSONObject(curOrder.getTariffData())).getJSONObject("tariffInfo").getJSONObject("tariffDataCity").getString("wait_time_day")) * 60 * 1000);
                                } else {
                                    settingsFreeInterval = (Long.valueOf((new JSONObject(curOrder.getTariffData())).getJSONObject("tariffInfo").getJSONObject("tariffDataCity").getString("wait_time_night")) * 60 * 1000);
                                }
                            } else {
                                if (order.isDay()) {
                                    settingsFreeInterval = (Long.valueOf((new JSONObject(curOrder.getTariffData())).getJSONObject("tariffInfo").getJSONObject("tariffDataTrack").getString("wait_time_day")) * 60 * 1000);
                                } else {
                                    settingsFreeInterval = (Long.valueOf((new JSONObject(curOrder.getTariffData())).getJSONObject("tariffInfo").getJSONObject("tariffDataTrack").getString("wait_time_night")) * 60 * 1000);
                                }
                            }

                            timerColor = AppConstants.getBlackColorHex(getActivity()
                                    .getApplicationContext());

                            // For a reserved order that arrived on time with auto-start on, the
                            // free interval is zero. The countdown therefore ends at the scheduled
                            // order time, and the taximeter starts then rather than after a free
                            // wait.
                            if (order.getOrderKind().equals(AppConstants.typeReserve)) {
                                if (!freeWaitSkipped) {
                                    if (settings.getString("automatically_start_taximeter_after_the_free_timeout")
                                            .equals("1")) {
                                        settingsFreeInterval = 0;
                                    }
                                }

                                // With a free interval of 300,000 and a wait start of 0: at
                                // 120,000 the timer shows green 03:00, and at 301,000 it shows red
                                // 00:02. The added 1000 makes the red count start at 00:01 instead
                                // of 00:00.
                                if ((waitStartTime + settingsFreeInterval) > currentTime) {
                                    timerColor = AppConstants.getGreenColorHex(getActivity()
                                            .getApplicationContext());
                                    elapsedTime = Math.abs((currentTime - waitStartTime) - settingsFreeInterval);
                                } else if (settings.getString("automatically_start_taximeter_after_the_free_timeout")
                                        .equals("1")) {
                                    // Auto-start presses the main button on every tick once the
                                    // free wait is over. Only the first press sends a request; the
                                    // later ones stop at requestPending until the stage changes.
                                    mainButton.performClick();
                                } else {
                                    timerColor = AppConstants.getRedColorHex(getActivity()
                                            .getApplicationContext());
                                    elapsedTime = (currentTime - waitStartTime) - settingsFreeInterval + 1000;
                                }
                            } else {
                                // New orders count the free wait from the wait start that
                                // advanceStatus saved when the arrival was confirmed.
                                if ((curOrder.getTimeBeginWait() + settingsFreeInterval) > currentTime) {
                                    timerColor = AppConstants.getGreenColorHex(getActivity()
                                            .getApplicationContext());
                                    elapsedTime = settingsFreeInterval - (currentTime - curOrder.getTimeBeginWait());
                                } else if (settings.getString("automatically_start_taximeter_after_the_free_timeout")
                                        .equals("1")) {
                                    mainButton.performClick();
                                } else {
                                    timerColor = AppConstants.getRedColorHex(getActivity()
                                            .getApplicationContext());
                                    elapsedTime = (currentTime - curOrder.getTimeBeginWait()) - settingsFreeInterval + 1000;
                                }
                            }

                            timerHours = ((String.valueOf((elapsedTime / 3600000)).length() > 1) ? (String.valueOf((elapsedTime / 3600000))) : ("0" + String.valueOf((elapsedTime / 3600000))));
                            timerMinutes = ((String.valueOf(((elapsedTime % 3600000) / 60000)).length() > 1) ? (String.valueOf(((elapsedTime % 3600000) / 60000))) : ("0" + String.valueOf(((elapsedTime % 3600000) / 60000))));
                            timerSeconds = ((String.valueOf((((elapsedTime % 3600000) % 60000) / 1000)).length() > 1) ? (String.valueOf((((elapsedTime % 3600000) % 60000) / 1000))) : ("0" + String.valueOf((((elapsedTime % 3600000) % 60000) / 1000))));

                            if ((elapsedTime / 3600000) > 0) {
                                timerText.setText(Html.fromHtml("<big><big><font color=\'" + timerColor + "\'>" + timerHours + ":" + timerMinutes + ":" + timerSeconds + "</font></big></big>"));
                            } else {
                                timerText.setText(Html.fromHtml("<big><big><font color=\'" + timerColor + "\'>" + timerMinutes + ":" + timerSeconds + "</font></big></big>"));
                            }

                            // The setting is a number of minutes, for example "3" gives 180,000
                            // ms. When cancelling is allowed and the wait beyond the free interval
                            // goes past this value, the cancel row is shown. With a free interval
                            // of 300,000 and 500,000 waited, the excess is 200,000, which is more
                            // than 180,000. A missing or non-numeric setting throws here, after
                            // the timer text has already been drawn.
                            long allowedTime = (60 * 1000) * Integer.valueOf(settings.getString("allow_cancel_order_after_time"));

                            if (((order.getOrderKind().equals(AppConstants.typeNew)) && (settings.getString("allow_cancel_order").equals("1")) && (((currentTime - curOrder.getTimeBeginWait()) - settingsFreeInterval) > allowedTime)) || ((order.getOrderKind().equals(AppConstants.typeReserve)) && (settings.getString("allow_cancel_order").equals("1")) && (((currentTime - waitStartTime) - settingsFreeInterval) > allowedTime))) {
                                rootView.findViewById(R.id.ll_taximeter_cancel).setVisibility(View.VISIBLE);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        timerText.setVisibility(View.INVISIBLE);
                        break;
                }

                // The runnable reschedules itself, so one post in onStart keeps it running. An
                // exception that no case catches ends the loop until the next onStart.
                tickHandler.postDelayed(tickRunnable, 1000);
            }
        };
        tickHandler.post(tickRunnable);
    }

    /**
     * Posts the stage to other subscribers and updates the button and the title. Stages 0 and 3
     * only post the event. The view work goes through runOnUiThread because the callers include
     * EventBus handlers, which by default run on the posting thread.
     */
    private void updateStatusView(final int orderStatus) {
        EventBus.getDefault().post(new IntValueEvent(orderStatus));

        switch (orderStatus) {
            case 1:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadAddresses(currentStatus);
                        ((WorkShiftActivity) getActivity()).setOrderStatus(currentStatus);
                        mainButton.setText(getString(R.string.text_taximeter_btn_wait));
                        statusTitleText.setText(getString(R.string.text_taximeter_status_wait));
                    }
                });

                break;

            case 2:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadAddresses(currentStatus);
                        ((WorkShiftActivity) getActivity()).setOrderStatus(currentStatus);
                        // Once the ride is under way, the cancel row and the time row are hidden.
                        // The cancel row can reappear as a pause button through
                        // onEvent(CostUpdateEvent).
                        rootView.findViewById(R.id.ll_taximeter_cancel).setVisibility(View.GONE);
                        rootView.findViewById(R.id.ll_taximeter_time).setVisibility(View.GONE);
                        mainButton.setText(getString(R.string.text_taximeter_btn_stop));
                        statusTitleText.setText(getString(R.string.text_taximeter_status_tracking));
                    }
                });

                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        tickHandler.removeCallbacks(tickRunnable);
    }

    /**
     * Refreshes the price, the tariff label, the distance, the paid wait time and the total time
     * from each cost update, and in stage 2 turns the cancel button into a pause button. A
     * NullPointerException anywhere is swallowed silently, which leaves the remaining views
     * unchanged for that update.
     */
    @Subscribe
    public void onEvent(CostUpdateEvent orderSyncEvent) {
        try {
            // The tick reads this in stage 1 to choose between the city and the track free-wait
            // values.
            currentTariffKind = orderSyncEvent.getPolygon();

            priceText.setText(RubleSpan.formatPriceWithCurrency(getActivity(), getView(), NumberFormatter.formatByCurrency(orderSyncEvent.getCost(), service.getCurrency())));

            if (orderSyncEvent.getPolygon().equals(AppConstants.typeBase)) {
                tariffName = getString(R.string.city);
            } else {
                tariffName = getString(R.string.track);
            }

            tariffText.setText(String.format("%s %s %s", order.getTariffLabel(), tariffName, shiftName));
            double cityDistance = orderSyncEvent.getOrder().getDisCityInOrder();
            double trackDistance = orderSyncEvent.getOrder().getDisTrackInOrder();

            if (order.getStartPoint().equals("in")) {
                if (cityTariff.getAccrual().equals("DISTANCE") || cityTariff.getAccrual().equals("MIXED") || cityTariff.getAccrual().equals("INTERVAL")) {
                    cityDistance = cityDistance + cityTariff.getPlantingInclude();

                    if (cityDistance < 0) {
                        cityDistance = 0;
                    }
                }
            } else {
                if (trackTariff.getAccrual().equals("DISTANCE") || trackTariff.getAccrual().equals("MIXED") || trackTariff.getAccrual().equals("INTERVAL")) {
                    trackDistance = trackDistance + trackTariff.getPlantingInclude();

                    if (trackDistance < 0) {
                        trackDistance = 0;
                    }
                }
            }

            distanceText.setText(String.valueOf((Math.round(((cityDistance + trackDistance) * 1000)) / 1000.0)));

            // Paid wait is the sum of the positive city and track client waits. At 0, the wait
            // text keeps its previous content.
            totalElapsed = orderSyncEvent.getOrder().getTimeWaitCityClient() > 0 ? orderSyncEvent.getOrder().getTimeWaitCityClient() : 0;
            totalElapsed += orderSyncEvent.getOrder().getTimeWaitTrackClient() > 0 ? orderSyncEvent.getOrder().getTimeWaitTrackClient() : 0;

            if (totalElapsed > 0) {
                waitHours = ((String.valueOf((totalElapsed / 3600000)).length() > 1) ? (String.valueOf((totalElapsed / 3600000))) : ("0" + String.valueOf((totalElapsed / 3600000))));
                waitMinutes = ((String.valueOf(((totalElapsed % 3600000) / 60000)).length() > 1) ? (String.valueOf(((totalElapsed % 3600000) / 60000))) : ("0" + String.valueOf(((totalElapsed % 3600000) / 60000))));
                waitSeconds = ((String.valueOf((((totalElapsed % 3600000) % 60000) / 1000)).length() > 1) ? (String.valueOf((((totalElapsed % 3600000) % 60000) / 1000))) : ("0" + String.valueOf((((totalElapsed % 3600000) % 60000) / 1000))));

                timerColor = String.format("#%06X", (0xFFFFFF & textMainColor.data));

                if ((totalElapsed / 3600000) > 0) {
                    waitTimeText.setText(Html.fromHtml("<font color='" + timerColor + "'>" + waitHours + ":" + waitMinutes + ":" + waitSeconds + "</font>"));
                } else {
                    waitTimeText.setText(Html.fromHtml("<font color='" + timerColor + "'>" + waitMinutes + ":" + waitSeconds + "</font>"));
                }
            }

            // Both branches of each ternary add the included minutes in ms to the area's driving
            // time, so the sign check does not change the result.
            long mobileCityDriveTime = (orderSyncEvent.getOrder().getTimeCityInOrder() > 0 ? (orderSyncEvent.getOrder().getTimeCityInOrder() + (cityTariffMinutes * 60 * 1000)) : (orderSyncEvent.getOrder().getTimeCityInOrder() + (cityTariffMinutes * 60 * 1000)));
            long mobileTrackDriveTime = (orderSyncEvent.getOrder().getTimeTrackInOrder() > 0 ? (orderSyncEvent.getOrder().getTimeTrackInOrder() + (trackTariffMinutes * 60 * 1000)) : (orderSyncEvent.getOrder().getTimeTrackInOrder() + (trackTariffMinutes * 60 * 1000)));

            mobileCityDriveTime = mobileCityDriveTime + mobileTrackDriveTime;
            long mobilePaidTime = orderSyncEvent.getOrder().getTimeWaitCityClient() > 0 ? orderSyncEvent.getOrder().getTimeWaitCityClient() : 0;
            mobilePaidTime = mobileCityDriveTime + mobilePaidTime;

            long mobileTrackDriveTimeFree = orderSyncEvent.getOrder().getTimeWaitTrackClient() > 0 ? orderSyncEvent.getOrder().getTimeWaitTrackClient() : 0;
            // Total = city and track driving (with included minutes) + positive city wait +
            // positive track wait + free time. For example, 900,000 + 0 + 60,000 + 0 + 30,000 =
            // 990,000 ms, which is shown as "00:16:30". Hours are always shown here.
            elapsedTime = mobilePaidTime + mobileTrackDriveTimeFree + orderSyncEvent.getOrder().getTimeFreeInOrder();

            timerHours = ((String.valueOf((elapsedTime / 3600000)).length() > 1) ? (String.valueOf((elapsedTime / 3600000))) : ("0" + String.valueOf((elapsedTime / 3600000))));
            timerMinutes = ((String.valueOf(((elapsedTime % 3600000) / 60000)).length() > 1) ? (String.valueOf(((elapsedTime % 3600000) / 60000))) : ("0" + String.valueOf(((elapsedTime % 3600000) / 60000))));
            timerSeconds = ((String.valueOf((((elapsedTime % 3600000) % 60000) / 1000)).length() > 1) ? (String.valueOf((((elapsedTime % 3600000) % 60000) / 1000))) : ("0" + String.valueOf((((elapsedTime % 3600000) % 60000) / 1000))));

            totalTimeText.setText(String.format("%s:%s:%s", timerHours, timerMinutes, timerSeconds));

            // During stage 2, when both GPS settings are "1" or the order's hand brake is "0", the
            // cancel row becomes an orange pause button tagged "pause", and a WaitTimeTickEvent is
            // posted on every such update.
            if ((settings.getString("gps").equals("1") && settings.getString("gps_server").equals("1") && orderSyncEvent.getStage() == 2) || (order.getHandBrake().equals("0") && orderSyncEvent.getStage() == 2)) {
                rootView.findViewById(R.id.ll_taximeter_cancel).setVisibility(View.VISIBLE);
                cancelButton.setText(getString(R.string.text_button_pausework));
                cancelButton.setTag("pause");
                cancelButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_button_orange));
                EventBus.getDefault().post(new WaitTimeTickEvent());
            }

        } catch (NullPointerException e) {
        }
    }

    /**
     * Reloads the addresses for the current stage. The spinner is swapped back for the button only
     * when the event's result.order_data.order_id equals this order's id.
     */
    @Subscribe
    public void onEvent(JsonEvent jsonEvent) {
        try {
            loadAddresses(currentStatus);

            if (order.getOrderId().equals(jsonEvent.getData().getJSONObject("result").getJSONObject("order_data").getString("order_id"))) {
                requestPending = false;
                progressHeader.setVisibility(View.GONE);
                mainButton.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the server's answer to a status change. Code 1 with "OK" is a confirmation and
     * restores the timer. Code 2 with "OK" moves to the next stage at once. Any other status
     * except "FAIL" closes the order locally. For "FAIL", only the log lines run.
     */
    @Subscribe
    public void onEvent(OrderStatusEvent event) {
        try {
            Log.d("OPS_PAID", "NetworkOrderStatusEvent " + event.getCode() + " " + event.getStatus());
            getLogger().info(getClass().getSimpleName() + " NetworkOrderStatusEvent status: " + event.getStatus() + " result: " + event.getCode());

            if (event.getStatus().equals("OK") && (event.getCode() == 1)) {
                lastResult = event.getOrderId();
                progressWait.setVisibility(View.GONE);
                timerText.setVisibility(View.VISIBLE);

                // A time of 0 means the server sent none, so the device clock is used.
                if (event.getTime() == 0) {
                    currentTime = (new Date()).getTime();
                } else {
                    currentTime = event.getTime();
                }
            } else if (event.getStatus().equals("OK") && (event.getCode() == 2)) {
                // This path does not cancel waitTimer. The pending poll can therefore still fire,
                // and a later OK result for the same request may call advanceStatus again.
                advanceStatus();
                lastResult = event.getOrderId();
            } else if (!event.getStatus().equals("FAIL")) {
                // The calculator and the taximeter are released, the stored order and current
                // order are deleted, and the activity is reset to stage 0 with the drawer on item
                // 1. Delete failures are only logged, so navigation still happens.
                EventBus.getDefault().post(new CalculatorReleaseEvent());
                EventBus.getDefault().post(new StopTaximeterEvent("close"));

                try {
                    CurOrder.deleteByDriver(driver);
                    Order.deleteOrder(order);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ((WorkShiftActivity) getActivity()).setOrderStatus(0);
                ((WorkShiftActivity) getActivity()).setCurrentOrder(null);
                ((WorkShiftActivity) getActivity()).setCurOrder(null);
                ((WorkShiftActivity) getActivity()).setStageOrder(0);
                ((WorkShiftActivity) getActivity()).onNavigationDrawerItemSelected(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the answer to the poll. "OK" stops the timer and advances the stage unless
     * lastResult is "cancel". Whatever the status, the id and flags are then reset and both
     * buttons come back.
     */
    @Subscribe
    public void onEvent(NetworkRequestResultEvent event) {
        Log.d("OPS_PAID", "NetworkRequestResult " + event.getStatus() + " " + event.getCode());

        if (event.getStatus().equals("OK")) {
            waitTimer.cancel();

            if (!lastResult.equals("cancel")) {
                advanceStatus();
            }
        }

        // Cleared so that a late RequestResultEvent for the old request no longer matches.
        // The flags and buttons below are reset whatever the status was.
        requestId = "";
        requestPending = false;
        cancelPending = false;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressHeader.setVisibility(View.GONE);
                mainButton.setVisibility(View.VISIBLE);
                progressCancel.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Handles pushed answers, which are matched against requestId. A matching "OK" stops the poll
     * and advances the stage unless lastResult is "cancel". A matching status other than "FAIL"
     * closes the order locally. The flags and spinners are reset even when the id does not match.
     */
    @Subscribe
    public void onEvent(RequestResultEvent event) {
        try {
            Log.d("OPS_PAID", "PushResponeEvent " + event.getStatus() + " " + event.getRequestId());

            if (event.getStatus().equals("OK") && (event.getRequestId().equals(requestId))) {
                waitTimer.cancel();

                if (!lastResult.equals("cancel")) {
                    advanceStatus();
                }
            } else if (!event.getStatus().equals("FAIL") && event.getRequestId().equals(requestId)) {
                // This close path has no inner catch. A delete failure jumps to the outer catch
                // and skips the navigation calls.
                EventBus.getDefault().post(new CalculatorReleaseEvent());
                EventBus.getDefault().post(new StopTaximeterEvent("close"));
                CurOrder.deleteByDriver(driver);
                Order.deleteOrder(order);
                ((WorkShiftActivity) getActivity()).setOrderStatus(0);

                ((WorkShiftActivity) getActivity()).setCurrentOrder(null);
                ((WorkShiftActivity) getActivity()).setCurOrder(null);
                ((WorkShiftActivity) getActivity()).setStageOrder(0);
                ((WorkShiftActivity) getActivity()).onNavigationDrawerItemSelected(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        requestPending = false;
        cancelPending = false;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressHeader.setVisibility(View.GONE);

                mainButton.setVisibility(View.VISIBLE);
                progressCancel.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Moves one stage forward and saves it in curOrder. The wait start is recorded at 0→1 and the
     * wait end at 1→2. At 2→3, the finished order is totalled and handed to the activity. At stage
     * 3 it does nothing, so a repeated call cannot go past 3.
     */
    private void advanceStatus() {
        switch (currentStatus) {
            case 0:
                currentStatus = 1;
                EventBus.getDefault().post(new TaximeterModeEvent(1, AppConstants.STATUS_AT_PLACE));
                curOrder.setStage(currentStatus);
                // The tick's stage-1 countdown for new orders and the cancel threshold are both
                // counted from this timestamp.
                curOrder.setTimeBeginWait((new Date()).getTime());
                curOrder.save();
                updateStatusView(currentStatus);
                requestPending = false;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressHeader.setVisibility(View.GONE);
                        mainButton.setVisibility(View.VISIBLE);
                    }
                });
                break;
            case 1:
                currentStatus = 2;
                EventBus.getDefault().post(new TaximeterModeEvent(2, AppConstants.STATUS_START));
                curOrder.setStage(currentStatus);
                curOrder.setTimeEndWait((new Date()).getTime());
                curOrder.save();
                updateStatusView(currentStatus);
                requestPending = false;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressHeader.setVisibility(View.GONE);
                        mainButton.setVisibility(View.VISIBLE);
                    }
                });
                break;
            case 2:
                currentStatus = 3;
                EventBus.getDefault().post(new TaximeterModeEvent(3, AppConstants.STATUS_EXECUTING));
                curOrder.setStage(currentStatus);
                curOrder.save();

                order.setAddress(curOrder.getAddress());
                order.setTariffData(curOrder.getTariffData());

                // The totals come from the activity's current order, which holds the live figures,
                // not from this fragment's order field.
                double cityDistance = ((WorkShiftActivity) getActivity()).getCurrentOrder().getDisCityInOrder();
                double trackDistance = ((WorkShiftActivity) getActivity()).getCurrentOrder().getDisTrackInOrder();

                if (order.getStartPoint().equals("in")) {
                    if (cityTariff.getAccrual().equals("DISTANCE") || cityTariff.getAccrual().equals("MIXED") || cityTariff.getAccrual().equals("INTERVAL")) {
                        cityDistance = cityDistance + cityTariff.getPlantingInclude();

                        if (cityDistance < 0) {
                            cityDistance = 0;
                        }
                    }
                } else {
                    if (trackTariff.getAccrual().equals("DISTANCE") || trackTariff.getAccrual().equals("MIXED") || trackTariff.getAccrual().equals("INTERVAL")) {
                        trackDistance = trackDistance + trackTariff.getPlantingInclude();

                        if (trackDistance < 0) {
                            trackDistance = 0;
                        }
                    }
                }

                // The total distance uses the same included-distance rule as the display, rounded
                // to three decimals.
                order.setSumDistance(NumberFormatter.roundToThreeDecimals((cityDistance + trackDistance)));

                long mobileCityDriveTime = (((WorkShiftActivity) getActivity()).getCurrentOrder().getTimeCityInOrder() > 0 ? (((WorkShiftActivity) getActivity()).getCurrentOrder().getTimeCityInOrder() + (cityTariffMinutes * 60 * 1000)) : (((WorkShiftActivity) getActivity()).getCurrentOrder().getTimeCityInOrder() + (cityTariffMinutes * 60 * 1000)));
                long mobileTrackDriveTime = (((WorkShiftActivity) getActivity()).getCurrentOrder().getTimeTrackInOrder() > 0 ? (((WorkShiftActivity) getActivity()).getCurrentOrder().getTimeTrackInOrder() + (trackTariffMinutes * 60 * 1000)) : (((WorkShiftActivity) getActivity()).getCurrentOrder().getTimeTrackInOrder() + (trackTariffMinutes * 60 * 1000)));

                mobileCityDriveTime = mobileCityDriveTime + mobileTrackDriveTime;
                long mobilePaidTime = ((WorkShiftActivity) getActivity()).getCurrentOrder().getTimeWaitCityClient() > 0 ? ((WorkShiftActivity) getActivity()).getCurrentOrder().getTimeWaitCityClient() : 0;

                mobileCityDriveTime = mobileCityDriveTime + mobilePaidTime;

                long mobileTrackDriveTimeFree = ((WorkShiftActivity) getActivity()).getCurrentOrder().getTimeWaitTrackClient() > 0 ? ((WorkShiftActivity) getActivity()).getCurrentOrder().getTimeWaitTrackClient() : 0;
                // The sum is city and track driving plus included minutes, plus the positive city
                // and track waits. Unlike the on-screen total in onEvent(CostUpdateEvent), the
                // free time is not added.
                elapsedTime = mobileCityDriveTime + mobileTrackDriveTimeFree;

                order.setSumTime(elapsedTime);

                // Only a non-fixed order gets its cost replaced, by the sum of city and track trip
                // prices, client wait, city and track waits in the order, extra cost and planting
                // cost. A fixed order keeps its agreed cost.
                if (order.getFix() == 0) {
                    order.setCostOrder(((WorkShiftActivity) getActivity()).getCurrentOrder().getPriceCityInOrder() + ((WorkShiftActivity) getActivity()).getCurrentOrder().getPriceTrackInOrder() + ((WorkShiftActivity) getActivity()).getCurrentOrder().getPriceClientWait() + ((WorkShiftActivity) getActivity()).getCurrentOrder().getPriceCityWaitInOrder() + ((WorkShiftActivity) getActivity()).getCurrentOrder().getPriceTrackWaitInOrder() + ((WorkShiftActivity) getActivity()).getCurrentOrder().getDopCost() + ((WorkShiftActivity) getActivity()).getCurrentOrder().getPlantingCost());
                }

                order.setTypeCostBase(cityTariff.getAccrual());
                order.setTypeCostTrack(trackTariff.getAccrual());
                order.setDopCost(((WorkShiftActivity) getActivity()).getCurrentOrder().getDopCost());

                // After the order is saved, the activity receives it with stage 2 and switches the
                // drawer to item 1, which ends this screen's part of the order.
                order.save();

                ((WorkShiftActivity) getActivity()).setCurrentOrder(order);
                ((WorkShiftActivity) getActivity()).setCurOrder(curOrder);
                ((WorkShiftActivity) getActivity()).setStageOrder(2);
                ((WorkShiftActivity) getActivity()).onNavigationDrawerItemSelected(1);
                ((WorkShiftActivity) getActivity()).btnActive = true;

                break;
        }
    }

    /**
     * Chooses the word form for a count of years from its last two digits. A tens digit of 1 gives
     * year3. Otherwise a last digit of 1 gives year1, 2 to 4 give year2, and anything else gives
     * year3. For example, 21 gives year1, 23 gives year2, 12 and 5 give year3. A non-numeric input
     * gives null.
     */
    private String getExperienceLabel(String year) {
        String nametext;
        try {

            int return0 = Integer.valueOf(year);
            int return1 = return0 % 10;
            int return2 = (return0 / 10) % 10;

            if (return2 == 1) {
                nametext = getString(R.string.year3);
            } else {
                switch (return1) {
                    case 1:
                        nametext = getString(R.string.year1);
                        break;
                    case 2:
                        nametext = getString(R.string.year2);
                        break;
                    case 3:
                        nametext = getString(R.string.year2);
                        break;
                    case 4:
                        nametext = getString(R.string.year2);
                        break;
                    default:
                        nametext = getString(R.string.year3);
                        break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            nametext = null;
        }
        return nametext;
    }
}
