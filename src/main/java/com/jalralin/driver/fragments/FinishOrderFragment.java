/*
 * Shows the driver the final price and cost breakdown of a finished order, then reports to the
 * server how the trip was paid. onCreateView chooses the minimum price and rounding from the city
 * or track tariff and adds any parking surcharge. It applies a bonus or promo discount, stores the
 * final cost on the Order, renders one row per cost component and wires the pay, no-cash,
 * not-paid, Next and edit-cost buttons. Each status button disables the buttons, sends a request
 * tagged with a fresh UUID in requestId, and starts countDownTimer, whose expiry polls for the
 * result by that id. Replies arrive as EventBus events while the view exists. A matching success
 * completes the order: the raw calculation is uploaded, the local order is deleted and the
 * activity's order state is cleared. A declined payment switches the order to cash, and other
 * replies re-enable the buttons.
 */
package com.jalralin.driver.fragments;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalralin.driver.ConfirmationCodeActivity;
import com.jalralin.driver.R;
import com.jalralin.driver.WorkShiftActivity;
import com.jalralin.driver.events.CounterEvent;
import com.jalralin.driver.events.IndexHolder;
import com.jalralin.driver.events.JsonEvent;
import com.jalralin.driver.events.CalculatorReleaseEvent;
import com.jalralin.driver.events.NetworkRequestResultEvent;
import com.jalralin.driver.events.OrderActionEvent;
import com.jalralin.driver.events.RequestResultEvent;
import com.jalralin.driver.events.OrderStatusEvent;
import com.jalralin.driver.events.taximeter.StopTaximeterEvent;
import com.jalralin.driver.events.taximeter.TaximeterModeEvent;
import com.jalralin.driver.helper.AppConstants;
import com.jalralin.driver.helper.NetworkUtils;
import com.jalralin.driver.helper.NumberFormatter;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.helper.PromoCalculator;
import com.jalralin.driver.helper.RubleSpan;
import com.jalralin.driver.models.ClientTariff;
import com.jalralin.driver.models.CurOrder;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Order;
import com.jalralin.driver.models.OwnOrderItem;
import com.jalralin.driver.models.Parking;
import com.jalralin.driver.models.Route;
import com.jalralin.driver.models.Service;
import com.jalralin.driver.models.WorkDay;
import com.jalralin.driver.network.callbacks.OrderForIdListener;
import com.jalralin.driver.network.callbacks.OrderRouteListener;
import com.jalralin.driver.network.callbacks.OrderStatusListener;
import com.jalralin.driver.network.callbacks.PaymentResultListener;
import com.jalralin.driver.network.callbacks.UpdateOrderCostListener;
import com.jalralin.driver.network.request.GetOrderForIdRequest;
import com.jalralin.driver.network.request.GetRequestResultRequest;
import com.jalralin.driver.network.request.SetOrderRequest;
import com.jalralin.driver.network.request.SetOrderStatusRequest;
import com.jalralin.driver.network.request.UpdateOrderCostRequest;
import com.jalralin.driver.service.SendRouteService;
import com.jalralin.driver.util.ApiClient;
import com.jalralin.driver.util.TaxiUtils;
import com.jalralin.driver.util.ToastUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sufficientlysecure.htmltextview.HtmlTextView;

public class FinishOrderFragment extends BaseFragment implements ApiClient.ResponseCallback {
    /**
     * Total client waiting time before the trip in milliseconds: the city and track client waits
     * are added in onCreateView only when the order has a client-wait price, and
     * buildOrderDetailsJson sends it in minutes as before_time_wait.
     */
    long beforeWaitTime;

    /**
     * Holds "onCreateView", "onStart" or "onStop". The completion handlers read it to decide
     * whether to navigate at once or leave the navigation to onStart.
     */
    private String lifecycleState;
    /**
     * Set to 1 when the order completes while the fragment is stopped. onStart resets it to 0 and
     * then shows the completion navigation and dialog.
     */
    private int pendingCompletion;

    private Parking startParking;
    /**
     * Parking zone found at the last route point; the surcharge applied to the price comes from
     * this parking, not from startParking.
     */
    private Parking endParking;
    /**
     * Extra amount the end parking surcharge adds to totalCost. It stays 0 unless the order has
     * the parking ratio enabled, and its report row appears only when it is positive and the price
     * is not fixed.
     */
    private double parkingCost;

    private List<OwnOrderItem> serviceItems;
    /**
     * Label and value pairs collected while the cost is computed. They are turned into row views
     * in one pass near the end of onCreateView, so the order of the add calls is the order on
     * screen.
     */
    private List<ReportItem> reportItems;

    /**
     * Theme colors resolved in onCreateView. Their low 24 bits are formatted as #RRGGBB inside the
     * HTML font tags, and subscribeTextColor also greys out disabled buttons.
     */
    private TypedValue mainTextColor;
    private TypedValue subscribeTextColor;

    /**
     * Preference store read for feature switches such as allow_edit_cost_order,
     * show_did_not_pay_button, speak_text_after_the_trip, print_check and
     * require_point_confirmation_code.
     */
    private PrefsStore settings;

    /**
     * Rounded order cost plus any parking surcharge. It is the base for the min-price comparison
     * and for the bonus path in showOrderCost.
     */
    private double totalCost;

    /**
     * Length of the status timeout in milliseconds: 15000 for cash orders and 50000 for all other
     * payment types, fixed when countDownTimer is built.
     */
    private long timeoutMillis;

    /**
     * Container that receives one inflated item_view_finish row per ReportItem.
     */
    private LinearLayout costContainer;

    /**
     * Route point keys as they appear in the order address JSON. areConfirmationCodesComplete
     * walks them in order, skipping "A".
     */
    private String[] letters = new String[]{ "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

    /**
     * tariffDataCity and tariffDataTrack objects from the order's tariff JSON. They are the source
     * of the per-unit and wait prices shown in row labels. If parsing fails they stay null, and
     * the NullPointerException catches around each row skip it.
     */
    JSONObject tariffCityJson;
    JSONObject tariffTrackJson;

    /**
     * Client tariffs of the order for the TRACK and CITY areas. cityTariff also carries the bonus
     * settings that the JsonEvent handler can overwrite and save.
     */
    ClientTariff trackTariff;
    ClientTariff cityTariff;

    private double extraCost;

    Button payButton;
    Button noPaidButton;
    Button nextButton;
    Button noCashButton;
    Button updateCostButton;

    /**
     * Parameters of the most recent status request; onFinish of countDownTimer replaces them with
     * the request_id poll parameters.
     */
    Map<String, String> requestParams;

    /**
     * Shared objects taken from WorkShiftActivity in onCreateView. The driver's callsign and
     * secret code and the service URI go into every request.
     */
    Driver driver;
    Service service;
    WorkDay workDay;

    Order order;
    /**
     * Active-order record of the driver; it is deleted on completion or rejection and its stage is
     * set to 2 when the order goes back to execution.
     */
    CurOrder curOrder;
    /**
     * Status id of the last completion request sent: paid, no-cash or not-paid.
     */
    String lastStatusId = "";
    /**
     * Bonus amount written off, formatted as a price. It is set on the bonus path and sent as
     * "bonus" in the order details.
     */
    String writtenOffText = "";
    /**
     * Promo discount amount as the raw String.valueOf of a double. It is sent as
     * promo_discount_value with both the details and the raw calculation.
     */
    String promoDiscountText = "";
    /**
     * Timeout for the current status request. It is built at the end of onCreateView with
     * timeoutMillis and replaced by a 15-second timer after a declined payment. Every result
     * handler cancels it first.
     */
    private CountDownTimer countDownTimer;
    /**
     * UUID of the latest status or cost request; RequestResultEvent replies are accepted only when
     * their request id equals it, and the timeout poll asks for it.
     */
    private String requestId;
    /**
     * Kind of request requestId belongs to: "res" for the three completion statuses, "back" for
     * Next and "update_fare" for a cost edit. The RequestResultEvent handler branches on it.
     */
    private String requestType = "res";

    /**
     * One row of the cost report: a plain label and an already HTML-styled value.
     */
    private class ReportItem {

        private String label;
        private Spanned info;

        public ReportItem(String label, Spanned info) {
            this.label = label;
            this.info = info;
        }

        public String getLabel() {
            return label;
        }

        public Spanned getInfo() {
            return info;
        }
    }

    /**
     * Starts the wait total and cost accumulators at zero; onCreateView adds to beforeWaitTime
     * rather than assigning it.
     */
    public FinishOrderFragment() {
        beforeWaitTime = 0L;
        totalCost = 0;
        extraCost = 0;
    }

    View rootView;

    /**
     * Adds the end parking surcharge to a raw cost when the order has the parking ratio enabled,
     * otherwise returns the cost unchanged. It relies on endParking, which onCreateView sets under
     * the same condition before any call.
     */
    private double convertToDisplayCost(double cost) {
        return order.getEnableParkingRatio() == 1
                ? TaxiUtils.applySurcharge(endParking, cost, 1)
                : cost;
    }

    /**
     * Builds the whole finish screen in one pass. It resolves the tariffs and minimum price,
     * computes and stores the final cost, fills and renders the report rows, speaks the price if
     * configured, wires all buttons and creates the timeout timer. The order of these steps
     * matters, because later rows and the spoken price read the final cost saved earlier.
     */
    @SuppressLint("StringFormatInvalid")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_finish_order, container, false);

        mainTextColor = new TypedValue();
        subscribeTextColor = new TypedValue();

        // Resolves the text_main and text_subscribe theme attributes into TypedValue so their data
        // field holds the ARGB color used in HTML and for disabled buttons.
        getActivity().getTheme().resolveAttribute(R.attr.text_main, mainTextColor, true);
        getActivity().getTheme().resolveAttribute(R.attr.text_subscribe, subscribeTextColor, true);

        // Registers for order, result and status events. The matching unregister is in
        // onDestroyView, so each created view registers exactly once.
        EventBus.getDefault().register(this);
        // Marks the view as live, so a completion arriving before the first onStop navigates
        // immediately.
        lifecycleState = "onCreateView";

        serviceItems = new ArrayList<>();
        reportItems = new ArrayList<>();

        costContainer = rootView.findViewById(R.id.container_finish);
        payButton = rootView.findViewById(R.id.button_finishorder_1);
        noPaidButton = rootView.findViewById(R.id.button_finishorder_2);
        nextButton = rootView.findViewById(R.id.button_finishorder_next);
        noCashButton = rootView.findViewById(R.id.button_finishorder_nocash);
        updateCostButton = rootView.findViewById(R.id.btn_updatecost);

        // btnActive is false on the activity after a no-cash request was sent, so a recreated
        // fragment keeps all buttons disabled and greyed. It also restores requestId from uuidPay,
        // so the pending reply can still match.
        if (!((WorkShiftActivity) getActivity()).btnActive) {

            nextButton.setEnabled(false);
            payButton.setEnabled(false);
            noPaidButton.setEnabled(false);
            noCashButton.setEnabled(false);
            updateCostButton.setEnabled(false);

            nextButton.setTextColor(subscribeTextColor.data);
            payButton.setTextColor(subscribeTextColor.data);
            noPaidButton.setTextColor(subscribeTextColor.data);
            noCashButton.setTextColor(subscribeTextColor.data);

            requestId = ((WorkShiftActivity) getActivity()).uuidPay;
        }


        driver = ((WorkShiftActivity) getActivity()).getDriver();
        service = ((WorkShiftActivity) getActivity()).getService();
        order = ((WorkShiftActivity) getActivity()).getCurrentOrder();
        curOrder = ((WorkShiftActivity) getActivity()).getCurOrder();
        workDay = ((WorkShiftActivity) getActivity()).getWorkDay();
        // Fresh preference store for this view; areConfirmationCodesComplete replaces it with
        // another instance each time it runs.
        settings = new PrefsStore(getActivity());
        // Looks up the order's client tariffs for the CITY and TRACK areas; the calculation-point
        // switch and the report rows depend on them.
        cityTariff = ClientTariff.findByOrderAndArea(order, "CITY");
        trackTariff = ClientTariff.findByOrderAndArea(order, "TRACK");

        // Overrides the order's minimum price, and for start and finish also rounding, according
        // to the order's calculation point. Any exception, such as a missing route, is printed and
        // leaves the order's own values in place.
        try {
            switch (order.getCalculationPoint()) {
                // "start" prices by where the trip was planned: the parking code of the stage 1
                // route of this order.
                case "start":
                    String plannedRouteCode = getPlannedRouteCode();
                    if (plannedRouteCode != null) {
                        // A route code of "base" selects the city tariff, and any other non-null
                        // code selects the track tariff. A null code leaves the order unchanged.
                        if (plannedRouteCode.equals("base")) {
                            order.setMinPrice(cityTariff.getMinPrice());
                            order.setRounding(cityTariff.getRounding());
                            order.setRoundingType(cityTariff.getRoundingType());
                        } else {
                            order.setMinPrice(trackTariff.getMinPrice());
                            order.setRounding(trackTariff.getRounding());
                            order.setRoundingType(trackTariff.getRoundingType());
                        }
                    }
                    break;

                // "finish" prices by where the trip ended: the parking code of the last stored
                // route point.
                case "finish":
                    String currentRouteCode = getCurrentRouteCode();
                    if (currentRouteCode != null) {
                        if (currentRouteCode.equals("base")) {
                            order.setMinPrice(cityTariff.getMinPrice());
                            order.setRounding(cityTariff.getRounding());
                            order.setRoundingType(cityTariff.getRoundingType());
                        } else {
                            order.setMinPrice(trackTariff.getMinPrice());
                            order.setRounding(trackTariff.getRounding());
                            order.setRoundingType(trackTariff.getRoundingType());
                        }
                    }
                    break;

                // When the planned and actual route codes differ, "smallest" takes the lower of
                // the two minimum prices. For example, city 150 and track 300 gives 150. Equal
                // codes keep the order's minimum price, and rounding is never changed here.
                case "smallest":
                    if (!getCurrentRouteCode().equals(getPlannedRouteCode())) {
                        if (cityTariff.getMinPrice() > trackTariff.getMinPrice()) {
                            order.setMinPrice(trackTariff.getMinPrice());
                        } else {
                            order.setMinPrice(cityTariff.getMinPrice());
                        }
                    }
                    break;

                // Mirror of "smallest": with city 150 and track 300 and differing route codes, the
                // minimum price becomes 300.
                case "largest":
                    if (!getCurrentRouteCode().equals(getPlannedRouteCode())) {
                        if (cityTariff.getMinPrice() < trackTariff.getMinPrice()) {
                            order.setMinPrice(trackTariff.getMinPrice());
                        } else {
                            order.setMinPrice(cityTariff.getMinPrice());
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The cost edit button is hidden when the allow_edit_cost_order setting is "0".
        if (settings.getString("allow_edit_cost_order").equals("0")) {
            updateCostButton.setVisibility(View.GONE);
        }

        // Cash orders get the cash layout and a 15-second timeout, and the not-paid button follows
        // show_did_not_pay_button. Other payment types get a 50-second timeout and the no-cash
        // button.
        if (order.getTypeCost().equals("CASH")) {

            timeoutMillis = 15000;

            rootView.findViewById(R.id.linearlayout_cash).setVisibility(View.VISIBLE);

            if (settings.getString("show_did_not_pay_button").equals("0")) {

                noPaidButton.setVisibility(View.GONE);
            } else {

                noPaidButton.setVisibility(View.VISIBLE);
            }

        } else {

            timeoutMillis = 50000;

            noCashButton.setVisibility(View.VISIBLE);
        }

        try {

            // Both blocks come from tariffInfo in the order's tariff JSON. A missing key or null
            // tariff data is printed and leaves the fields null.
            tariffCityJson = (new JSONObject(order.getTariffData())).getJSONObject("tariffInfo").getJSONObject("tariffDataCity");
            tariffTrackJson = (new JSONObject(order.getTariffData())).getJSONObject("tariffInfo").getJSONObject("tariffDataTrack");

        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        ((TextView) rootView.findViewById(R.id.textview_reportorder_cost_currency)).setText(String.format(" %s", RubleSpan.getCurrencySymbol(getActivity().getApplicationContext())));

        // Rounds the raw order cost with the order's rounding step and type, after the
        // calculation-point switch may have replaced that rounding.
        totalCost = NumberFormatter.roundToStepValue(order.getCostOrder(), order.getRounding(), order.getRoundingType());

        // === Расчет стоимости парковки

        if (order.getEnableParkingRatio() == 1) {

            // The parking surcharge is computed only when the order's parking ratio flag is 1, and
            // it uses the last stored route point as the trip end.
            Route routeLast = Route.findLast();
            // Узнаем где был вызван заказ и ищем парковку и тд
            try {

                // Point "A" of the address JSON holds lat and lon as strings; they are parsed to
                // doubles to find the start parking, and a JSON error just leaves startParking
                // unset.
                JSONObject jsonObject = new JSONObject(order.getAddress());
                startParking = TaxiUtils.findParking(Double.valueOf(jsonObject.getJSONObject("A").getString("lat")), Double.valueOf(jsonObject.getJSONObject("A").getString("lon")), service);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            endParking = TaxiUtils.findParking(routeLast.getLatitude(), routeLast.getLongitude(), service);

            // The surcharge is taken as a difference before totalCost is overwritten. For example,
            // if applySurcharge returns 330 for 300, parkingCost is 30 and totalCost becomes 330.
            parkingCost = TaxiUtils.applySurcharge(endParking, totalCost, 1) - totalCost;

            totalCost = TaxiUtils.applySurcharge(endParking, totalCost, 1);
        }

        // A fixed-price order takes the showOrderCost path. All other orders compare the computed
        // total with the minimum price and build the full breakdown.
        if (order.getFix() == 1) {

            showOrderCost(order);
        } else {
            // The strict comparison sends a total equal to the minimum price to the minimum-price
            // branch. For example, a total of 300 with a minimum of 300 is charged as the minimum.
            if (totalCost > order.getMinPrice()) {

                // Bonus payment takes precedence over a promo code. The strike-through shows the
                // rounded total, the green figure is the result of PromoCalculator.applyPromo, and
                // writtenOffText keeps the difference.
                if (cityTariff.isBonusPayment()) {

                    writtenOffText = NumberFormatter.formatPrice(totalCost - PromoCalculator.applyPromo(
                                    totalCost,
                                    cityTariff.getMaxPayment(),
                                    cityTariff.getClientBonusBalance(),
                                    cityTariff.getMaxPaymentType(),
                                    cityTariff.getPaymentMethod()));

                    ((HtmlTextView) rootView.findViewById(R.id.textview_reportorder_cost)).setHtmlFromString("<small><small><font color='" + String.format("#%06X",
                            (0xFFFFFF & subscribeTextColor.data)) + "'><strike>" + NumberFormatter.roundToStep(totalCost, order.getRounding(), order.getRoundingType()) + "</strike></font></small></small>  <font color='#2E7D32'>"
                            + NumberFormatter.formatPrice(PromoCalculator.applyPromo(
                            totalCost,
                            cityTariff.getMaxPayment(),
                            cityTariff.getClientBonusBalance(),
                            cityTariff.getMaxPaymentType(),
                            cityTariff.getPaymentMethod())) + "</font>", new HtmlTextView.LocalImageGetter());

                    ((TextView) rootView.findViewById(R.id.textview_reportorder_cost_written_off)).setText(String.format(getString(R.string.written_off), writtenOffText));

                    // The stored final cost is the full rounded total, not the amount left after
                    // bonuses. The written-off part travels separately as "bonus" in the order
                    // details.
                    order.setFinalOrderCost(NumberFormatter.roundToStep(totalCost, order.getRounding(), order.getRoundingType()));

                } else if (order.getPromoCodeDiscount() > 0) {

                    // Promo path: the discount is computed on totalCost, while the struck-through
                    // price is the raw order cost passed through convertToDisplayCost and rounded.
                    promoDiscountText = String.valueOf(totalCost - PromoCalculator.applyPercentDiscount(totalCost, order.getPromoCodeDiscount()));

                    ((HtmlTextView) rootView.findViewById(R.id.textview_reportorder_cost)).setHtmlFromString("<small><small><font color='" + String.format("#%06X",
                            (0xFFFFFF & subscribeTextColor.data)) + "'><strike>" + NumberFormatter.roundToStep(convertToDisplayCost(order.getCostOrder()), order.getRounding(), order.getRoundingType()) + "</strike></font></small></small>  <font color='#2E7D32'>"
                            + NumberFormatter.formatPrice(PromoCalculator.applyPercentDiscount(
                            totalCost,
                            order.getPromoCodeDiscount())) + "</font>", new HtmlTextView.LocalImageGetter());

                    ((TextView) rootView.findViewById(R.id.textview_reportorder_cost_written_off)).setText(String.format(getString(R.string.promo_mask), String.valueOf(order.getPromoCodeDiscount())) + "%");

                    // The discounted total is rounded again with the order's rounding before being
                    // stored as the final cost.
                    order.setFinalOrderCost(NumberFormatter.roundToStep(PromoCalculator.applyPercentDiscount(
                            totalCost, order.getPromoCodeDiscount()), order.getRounding(), order.getRoundingType()));
                } else {

                    ((HtmlTextView) rootView.findViewById(R.id.textview_reportorder_cost)).setText(NumberFormatter.roundToStep(convertToDisplayCost(order.getCostOrder()), order.getRounding(), order.getRoundingType()));

                    // Without bonus or promo, the shown and stored price is the raw order cost
                    // plus the parking surcharge. It passes through roundToStep with the
                    // order's rounding.
                    order.setFinalOrderCost(NumberFormatter.roundToStep(convertToDisplayCost(order.getCostOrder()), order.getRounding(), order.getRoundingType()));
                }

            } else { // minPrice

                // Minimum-price branch with the same bonus, promo or plain split. Here the minimum
                // price stands in for the total and is formatted rather than rounded.
                if (cityTariff.isBonusPayment()) {

                    writtenOffText = NumberFormatter.formatPrice(order.getMinPrice() - PromoCalculator.applyPromo(
                                    order.getMinPrice(),
                                    cityTariff.getMaxPayment(),
                                    cityTariff.getClientBonusBalance(),
                                    cityTariff.getMaxPaymentType(),
                                    cityTariff.getPaymentMethod()));

                    ((HtmlTextView) rootView.findViewById(R.id.textview_reportorder_cost)).setHtmlFromString("<small><small><font color='" + String.format("#%06X", (0xFFFFFF & subscribeTextColor.data))
                            + "'><strike>" + order.getMinPrice() + "</strike></font></small></small>  <font color='#2E7D32'>"
                            + NumberFormatter.formatPrice(PromoCalculator.applyPromo(
                            order.getMinPrice(),
                            cityTariff.getMaxPayment(),
                            cityTariff.getClientBonusBalance(),
                            cityTariff.getMaxPaymentType(),
                            cityTariff.getPaymentMethod())) + "</font>", new HtmlTextView.LocalImageGetter());

                    ((TextView) rootView.findViewById(R.id.textview_reportorder_cost_written_off)).setText(String.format(getString(R.string.written_off), writtenOffText));

                    // As on the above-minimum path, the bonus case stores the undiscounted minimum
                    // price, and the bonus amount is sent separately.
                    order.setFinalOrderCost(NumberFormatter.formatPrice(order.getMinPrice()));
                } else if (order.getPromoCodeDiscount() > 0) {

                    // The promo discount on the minimum price; the stored final cost below is the
                    // discounted minimum, formatted but not rounded.
                    promoDiscountText = String.valueOf(order.getMinPrice() - PromoCalculator.applyPercentDiscount(order.getMinPrice(), order.getPromoCodeDiscount()));

                    ((HtmlTextView) rootView.findViewById(R.id.textview_reportorder_cost)).setHtmlFromString("<small><small><font color='" + String.format("#%06X",
                            (0xFFFFFF & subscribeTextColor.data)) + "'><strike>" + order.getMinPrice() + "</strike></font></small></small>  <font color='#2E7D32'>"
                            + NumberFormatter.formatPrice(PromoCalculator.applyPercentDiscount(
                            order.getMinPrice(),
                            order.getPromoCodeDiscount())) + "</font>", new HtmlTextView.LocalImageGetter());

                    ((TextView) rootView.findViewById(R.id.textview_reportorder_cost_written_off)).setText(String.format("%s%%", String.format(getString(R.string.promo_mask), String.valueOf(order.getPromoCodeDiscount()))));

                    order.setFinalOrderCost(NumberFormatter.formatPrice(PromoCalculator.applyPercentDiscount(
                            order.getMinPrice(), order.getPromoCodeDiscount())));
                } else {

                    ((HtmlTextView) rootView.findViewById(R.id.textview_reportorder_cost)).setText(order.getMinPrice() + " ");

                    // Without bonus or promo, the final cost is the minimum price itself.
                    order.setFinalOrderCost(NumberFormatter.formatPrice(order.getMinPrice()));
                }

            }

            // Persists the final cost chosen above, so the details JSON, the spoken price and
            // later screens read the same value; showOrderCost saves on its own for fixed orders.
            order.save();

            // Base rows for non-fixed orders: planting cost always, extra cost only when positive,
            // and the out-of-order track distance with its price only when that price is positive.
            reportItems.add(new ReportItem(getString(R.string.text_reportorder_planting), Html.fromHtml(RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(), String.valueOf(order.getPlantingCost())))));
            if (order.getDopCost() > 0) {
                reportItems.add(new ReportItem(getString(R.string.text_reportorder_dop), Html.fromHtml(RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(), String.valueOf(order.getDopCost())))));
            }
            if (order.getPriceTrackOutOrder() > 0) {
                reportItems.add(new ReportItem(getString(R.string.price_finish_outorder_dis), Html.fromHtml("<font color='" + String.format("#%06X",
                        (0xFFFFFF & subscribeTextColor.data)) + "'>" + String.valueOf(NumberFormatter.roundToThreeDecimals(order.getDisTrackOutOrder())) + " "
                        + getString(R.string.text_dis) + "</font> " + "<font color='" + String.format("#%06X", (0xFFFFFF & mainTextColor.data)) + "'>"
                        + RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(), formatCost(order.getPriceTrackOutOrder())) + "</font>")));
            }

            // The free included amount comes from the city tariff when the trip started inside
            // ("in") and from the track tariff otherwise. DISTANCE shows distance, TIME shows
            // minutes, and MIXED adds both rows, each priced at 0.
            if (order.getStartPoint().equals("in")) {
                if (order.getTypeCostBase().equals("DISTANCE")) {
                    reportItems.add(new ReportItem(getString(R.string.text_reportorder_free), Html.fromHtml("<font color='" + String.format("#%06X",
                            (0xFFFFFF & subscribeTextColor.data)) + "'>" + cityTariff.getPlantingInclude() + " " + getString(R.string.text_dis) + "</font> " + "<font color='" + String.format("#%06X", (0xFFFFFF & mainTextColor.data)) + "'>"
                            + RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(), "0") + "</font>")));
                } else if (order.getTypeCostBase().equals("TIME")) {
                    reportItems.add(new ReportItem(getString(R.string.text_reportorder_free), Html.fromHtml("<font color='" + String.format("#%06X",
                            (0xFFFFFF & subscribeTextColor.data)) + "'>" + cityTariff.getPlantingInclude() + " " + getString(R.string.text_time_min_small) + "</font> " + "<font color='" + String.format("#%06X", (0xFFFFFF & mainTextColor.data)) + "'>"
                            + RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(), "0") + "</font>")));
                } else if (order.getTypeCostBase().equals("MIXED")) {
                    reportItems.add(new ReportItem(getString(R.string.text_reportorder_free), Html.fromHtml("<font color='" + String.format("#%06X",
                            (0xFFFFFF & subscribeTextColor.data)) + "'>" + cityTariff.getPlantingInclude() + " " + getString(R.string.text_dis) + "</font> " + "<font color='" + AppConstants.getBlackColorHex(getActivity().getApplicationContext()) + "'>"
                            + RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(), "0") + "</font>")));

                    reportItems.add(new ReportItem(getString(R.string.text_reportorder_free), Html.fromHtml("<font color='" + String.format("#%06X",
                            (0xFFFFFF & subscribeTextColor.data)) + "'>" + cityTariff.getPlantingIncludeTime() + " " + getString(R.string.text_time_min_small) + "</font> " + "<font color='" + String.format("#%06X", (0xFFFFFF & mainTextColor.data)) + "'>"
                            + RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(), "0") + "</font>")));
                }
            } else { //track

                // Track counterpart of the free included rows, using the track cost type and
                // trackTariff.
                if (order.getTypeCostTrack().equals("DISTANCE")) {
                    reportItems.add(new ReportItem(getString(R.string.text_reportorder_free), Html.fromHtml("<font color='" + String.format("#%06X",
                            (0xFFFFFF & subscribeTextColor.data)) + "'>" + trackTariff.getPlantingInclude() + " " + getString(R.string.text_dis) + "</font> " + "<font color='" + AppConstants.getBlackColorHex(getActivity().getApplicationContext()) + "'>"
                            + RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(), "0") + "</font>")));
                } else if (order.getTypeCostTrack().equals("TIME")) {
                    reportItems.add(new ReportItem(getString(R.string.text_reportorder_free), Html.fromHtml("<font color='" + String.format("#%06X",
                            (0xFFFFFF & subscribeTextColor.data)) + "'>" + trackTariff.getPlantingInclude() + " " + getString(R.string.text_time_min_small) + "</font> " + "<font color='" + String.format("#%06X", (0xFFFFFF & mainTextColor.data)) + "'>"
                            + RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(), "0") + "</font>")));
                } else if (order.getTypeCostTrack().equals("MIXED")) {
                    reportItems.add(new ReportItem(getString(R.string.text_reportorder_free), Html.fromHtml("<font color='" + String.format("#%06X",
                            (0xFFFFFF & subscribeTextColor.data)) + "'>" + trackTariff.getPlantingInclude() + " " + getString(R.string.text_dis) + "</font> " + "<font color='" + String.format("#%06X", (0xFFFFFF & mainTextColor.data)) + "'>"
                            + RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(), "0") + "</font>")));

                    reportItems.add(new ReportItem(getString(R.string.text_reportorder_free), Html.fromHtml("<font color='" + String.format("#%06X",
                            (0xFFFFFF & subscribeTextColor.data)) + "'>" + trackTariff.getPlantingIncludeTime() + " " + getString(R.string.text_time_min_small) + "</font> " + "<font color='" + String.format("#%06X", (0xFFFFFF & mainTextColor.data)) + "'>"
                            + RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(), "0") + "</font>")));
                }
            }
        }

        ((TextView) rootView.findViewById(R.id.textview_reportorder_sumdistance)).setText(String.format("%s %s", String.valueOf(order.getSumDistance()), getString(R.string.text_dis)));
        ((TextView) rootView.findViewById(R.id.textview_reportorder_sumtime)).setText(formatDuration(order.getSumTime()));

        // Per-component breakdown for non-fixed orders. Each block has its own JSONException and
        // NullPointerException catch, so one bad tariff field drops only that row. The outer catch
        // covers the wait rows.
        try {

            if (order.getFix() == 0) {

                // City part by cost type: DISTANCE, TIME, FIX, MIXED, or INTERVAL when either part
                // uses intervals.
                if (order.getTypeCostBase().equals("DISTANCE")) {
                    try {
                        // Distance row: the label shows the day or night per-unit price from
                        // tariffDataCity, and the value is city distance times that price. For
                        // example, 4.5 × 20 gives "90.00".
                        if (order.getDisCityInOrder() > 0) {

                            reportItems.add(new ReportItem(getString(R.string.text_reportorder_base) + " 1 " + getString(R.string.text_dis) + "/" + RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(), order.isDay() ? tariffCityJson.getString("next_km_price_day") : tariffCityJson.getString("next_km_price_night")), Html.fromHtml("<font color='"
                                    + String.format("#%06X", (0xFFFFFF & subscribeTextColor.data)) + "'>" +
                                    String.valueOf(NumberFormatter.roundToThreeDecimals(order.getDisCityInOrder())) + " " + getString(R.string.text_dis) + "</font> " + "<font color='"
                                    + String.format("#%06X", (0xFFFFFF & mainTextColor.data)) + "'>"
                                    + RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(), formatCost(order.getDisCityInOrder() * Double.valueOf(order.isDay() ? tariffCityJson.getString("next_km_price_day") :
                                    tariffCityJson.getString("next_km_price_night")))) + "</font>")));
                        }

                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }
                } else if (order.getTypeCostBase().equals("TIME")) {

                    try {
                        if (order.getTimeCityInOrder() > 0) {

                            // resultTime is the unit length shown in the label. It stays "1" only
                            // for an unrecognised next-cost unit, where the price is per minute.
                            String resultTime = "1";
                            String fakeFormattedPriceWithoutRouding;

                            // Stepped time pricing charges whole started units. With "5_minute"
                            // and 12 minutes (720000 ms), 720000 / 300000 is 2 in integer
                            // division, plus 1 gives 3 units times the next time price. Under one
                            // unit, the price of a single unit is shown unformatted.
                            switch (cityTariff.getNextCostUnit()) {
                                case "5_minute":
                                    if (order.getTimeCityInOrder() > 0) {
                                        if (order.getTimeCityInOrder() / (1000 * 60 * 5) == 0) {
                                            resultTime = "5";
                                            fakeFormattedPriceWithoutRouding = cityTariff.getNextTimePrice() + "";
                                        } else {
                                            resultTime = "5";
                                            fakeFormattedPriceWithoutRouding = NumberFormatter.formatPrice((order.getTimeCityInOrder() / (1000 * 60 * 5) + 1) * cityTariff.getNextTimePrice());
                                        }
                                    } else {
                                        resultTime = "5";
                                        fakeFormattedPriceWithoutRouding = "0";
                                    }
                                    break;
                                case "15_minute":

                                    if (order.getTimeCityInOrder() > 0) {
                                        if (order.getTimeCityInOrder() / (1000 * 60 * 15) == 0) {
                                            resultTime = "15";
                                            fakeFormattedPriceWithoutRouding = cityTariff.getNextTimePrice() + "";
                                        } else {
                                            resultTime = "15";
                                            fakeFormattedPriceWithoutRouding = NumberFormatter.formatPrice((order.getTimeCityInOrder() / (1000 * 60 * 15) + 1) * cityTariff.getNextTimePrice());
                                        }
                                    } else {
                                        resultTime = "15";
                                        fakeFormattedPriceWithoutRouding = "0";
                                    }
                                    break;
                                case "30_minute":

                                    if (order.getTimeCityInOrder() > 0) {
                                        if (order.getTimeCityInOrder() / (1000 * 60 * 30) == 0) {
                                            resultTime = "30";
                                            fakeFormattedPriceWithoutRouding = cityTariff.getNextTimePrice() + "";
                                        } else {
                                            resultTime = "30";
                                            fakeFormattedPriceWithoutRouding = NumberFormatter.formatPrice((order.getTimeCityInOrder() / (1000 * 60 * 30) + 1) * cityTariff.getNextTimePrice());
                                        }
                                    } else {
                                        resultTime = "30";
                                        fakeFormattedPriceWithoutRouding = "0";
                                    }
                                    break;
                                case "1_hour":

                                    if (order.getTimeCityInOrder() > 0) {
                                        if (order.getTimeCityInOrder() / (1000 * 60 * 60) == 0) {
                                            resultTime = "60";
                                            fakeFormattedPriceWithoutRouding = cityTariff.getNextTimePrice() + "";
                                        } else {
                                            Log.d("FINISH", "2");
                                            resultTime = "60";
                                            fakeFormattedPriceWithoutRouding = NumberFormatter.formatPrice((order.getTimeCityInOrder() / (1000 * 60 * 60) + 1) * cityTariff.getNextTimePrice());
                                        }
                                    } else {
                                        resultTime = "60";
                                        fakeFormattedPriceWithoutRouding = "0";
                                    }
                                    break;
                                default:
                                    // Unstepped pricing uses exact minutes. For example, 90000 ms
                                    // is 1.5 minutes, times the next time price, then formatted.
                                    fakeFormattedPriceWithoutRouding = NumberFormatter.formatPrice(order.getTimeCityInOrder() / (1000 * 60.0) * cityTariff.getNextTimePrice());
                                    break;

                            }
                            reportItems.add(new ReportItem(getString(R.string.text_reportorder_base) + " "
                                    + resultTime + " " + getString(R.string.text_time_min_small) + "/"
                                    + RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(), order.isDay() ? tariffCityJson.getString("next_km_price_day") : tariffCityJson.getString("next_km_price_night")),
                                    Html.fromHtml("<font color='" + String.format("#%06X", (0xFFFFFF & subscribeTextColor.data)) + "'>" +
                                            formatDuration(order.getTimeCityInOrder()) + "</font> "
                                            + "<font color='" + String.format("#%06X", (0xFFFFFF & mainTextColor.data)) + "'>"
                                            + RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(), fakeFormattedPriceWithoutRouding) + "</font>")));

                        }

                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }

                } else if (order.getTypeCostBase().equals("FIX")) {

                    // Fixed city cost row, shown only when that cost is positive; the getFix check
                    // repeats the enclosing condition.
                    if (order.getFix() == 0 && order.getFixCityCost() > 0) {
                        reportItems.add(new ReportItem(getString(R.string.text_reportorder_planting_fix_city), Html.fromHtml(RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(), String.valueOf(order.getFixCityCost())))));
                    }
                } else if (order.getTypeCostBase().equals("MIXED")) {
                    // MIXED shows a time row and a distance row. The time row label reads the
                    // *_time price keys of tariffDataCity, while the distance row reads the per-km
                    // keys.
                    try {
                        if (order.getTimeCityInOrder() > 0) {

                            String resultTime = "1";
                            String fakeFormattedPriceWithoutRouding;

                            switch (cityTariff.getNextCostUnit()) {
                                case "5_minute":
                                    if (order.getTimeCityInOrder() > 0) {
                                        if (order.getTimeCityInOrder() / (1000 * 60 * 5) == 0) {
                                            resultTime = "5";
                                            fakeFormattedPriceWithoutRouding = cityTariff.getNextTimePrice() + "";
                                        } else {
                                            resultTime = "5";
                                            fakeFormattedPriceWithoutRouding = NumberFormatter.formatPrice((order.getTimeCityInOrder() / (1000 * 60 * 5) + 1) * cityTariff.getNextTimePrice());
                                        }
                                    } else {
                                        resultTime = "5";
                                        fakeFormattedPriceWithoutRouding = "0";
                                    }
                                    break;
                                case "15_minute":

                                    if (order.getTimeCityInOrder() > 0) {
                                        if (order.getTimeCityInOrder() / (1000 * 60 * 15) == 0) {
                                            resultTime = "15";
                                            fakeFormattedPriceWithoutRouding = cityTariff.getNextTimePrice() + "";
                                        } else {
                                            resultTime = "15";
                                            fakeFormattedPriceWithoutRouding = NumberFormatter.formatPrice((order.getTimeCityInOrder() / (1000 * 60 * 15) + 1) * cityTariff.getNextTimePrice());
                                        }
                                    } else {
                                        resultTime = "15";
                                        fakeFormattedPriceWithoutRouding = "0";
                                    }
                                    break;
                                case "30_minute":

                                    if (order.getTimeCityInOrder() > 0) {
                                        if (order.getTimeCityInOrder() / (1000 * 60 * 30) == 0) {
                                            resultTime = "30";
                                            fakeFormattedPriceWithoutRouding = cityTariff.getNextTimePrice() + "";
                                        } else {
                                            resultTime = "30";
                                            fakeFormattedPriceWithoutRouding = NumberFormatter.formatPrice((order.getTimeCityInOrder() / (1000 * 60 * 30) + 1) * cityTariff.getNextTimePrice());
                                        }
                                    } else {
                                        resultTime = "30";
                                        fakeFormattedPriceWithoutRouding = "0";
                                    }
                                    break;
                                case "1_hour":

                                    if (order.getTimeCityInOrder() > 0) {
                                        if (order.getTimeCityInOrder() / (1000 * 60 * 60) == 0) {
                                            resultTime = "60";
                                            fakeFormattedPriceWithoutRouding = cityTariff.getNextTimePrice() + "";
                                        } else {
                                            resultTime = "60";
                                            fakeFormattedPriceWithoutRouding = NumberFormatter.formatPrice((order.getTimeCityInOrder() / (1000 * 60 * 60) + 1) * cityTariff.getNextTimePrice());
                                        }
                                    } else {
                                        resultTime = "60";
                                        fakeFormattedPriceWithoutRouding = "0";
                                    }
                                    break;
                                default:
                                    fakeFormattedPriceWithoutRouding = NumberFormatter.formatPrice(order.getTimeCityInOrder() / (1000 * 60.0) * cityTariff.getNextTimePrice());
                                    break;

                            }
                            reportItems.add(new ReportItem(getString(R.string.text_reportorder_base) + " "
                                    + resultTime + " " + getString(R.string.text_time_min_small) + "/"
                                    + RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(), order.isDay() ? tariffCityJson.getString("next_km_price_day_time") : tariffCityJson.getString("next_km_price_night_time")),
                                    Html.fromHtml("<font color='" + String.format("#%06X", (0xFFFFFF & subscribeTextColor.data)) + "'>" + formatDuration(order.getTimeCityInOrder())
                                            + "</font> " + "<font color='" + String.format("#%06X", (0xFFFFFF & mainTextColor.data)) + "'>"
                                            + RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(), fakeFormattedPriceWithoutRouding) + "</font>")));

                        }

                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }

                    // Distance half of the MIXED city breakdown; it is computed the same way as
                    // the DISTANCE case above.
                    try {
                        if (order.getDisCityInOrder() > 0) {

                            reportItems.add(new ReportItem(getString(R.string.text_reportorder_base) + " 1 " + getString(R.string.text_dis) + "/" + RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(), order.isDay() ? tariffCityJson.getString("next_km_price_day") : tariffCityJson.getString("next_km_price_night")), Html.fromHtml("<font color='"
                                    + String.format("#%06X", (0xFFFFFF & subscribeTextColor.data)) + "'>" +
                                    String.valueOf(NumberFormatter.roundToThreeDecimals(order.getDisCityInOrder())) + " " + getString(R.string.text_dis) + "</font> " + "<font color='"
                                    + String.format("#%06X", (0xFFFFFF & mainTextColor.data)) + "'>"
                                    + RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(), formatCost(order.getDisCityInOrder() * Double.valueOf(order.isDay() ? tariffCityJson.getString("next_km_price_day") :
                                    tariffCityJson.getString("next_km_price_night")))) + "</font>")));
                        }

                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }

                } else if (order.getTypeCostBase().equals("INTERVAL") || order.getTypeCostTrack().equals("INTERVAL")) {
                    // The interval price row appears only when positive and is rounded with the
                    // order's rounding.
                    if (order.getPriceIntervalInOrder() > 0) {
                        reportItems.add(new ReportItem(getString(R.string.text_price_interval), Html.fromHtml(RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(), NumberFormatter.roundToStep(order.getPriceIntervalInOrder(), order.getRounding(), order.getRoundingType())))));
                    }
                }

                // Track part of the breakdown. It mirrors the city branches using trackTariff and
                // tariffTrackJson and is evaluated independently of the city cost type.
                if (order.getTypeCostTrack().equals("DISTANCE")) {

                    try {
                        if (order.getDisTrackInOrder() > 0) {

                            reportItems.add(new ReportItem(getString(R.string.text_reportorder_track) + " 1 " + getString(R.string.text_dis)
                                    + "/" + RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(), order.isDay() ? tariffTrackJson.getString("next_km_price_day") : tariffTrackJson.getString("next_km_price_night")),
                                    Html.fromHtml("<font color='"
                                            + String.format("#%06X", (0xFFFFFF & subscribeTextColor.data)) + "'>" +
                                            String.valueOf(NumberFormatter.roundToThreeDecimals(order.getDisTrackInOrder())) + " " + getString(R.string.text_dis) + "</font> " + "<font color='"
                                            + String.format("#%06X", (0xFFFFFF & mainTextColor.data)) + "'>"
                                            + RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(), formatCost(order.getDisTrackInOrder() * Double.valueOf(order.isDay() ? tariffTrackJson.getString("next_km_price_day") :
                                            tariffTrackJson.getString("next_km_price_night")))) + "</font>")));
                        }

                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }
                } else if (order.getTypeCostTrack().equals("TIME")) {

                    try {
                        if (order.getTimeTrackInOrder() > 0) {

                            String resultTime = "1";
                            String fakeFormattedPriceWithoutRouding;

                            // Same whole-unit stepping as the city time row, on the track time.
                            // For example, with "15_minute", 20 minutes gives 1200000 / 900000 =
                            // 1, plus 1 gives 2 units.
                            switch (trackTariff.getNextCostUnit()) {
                                case "5_minute":
                                    if (order.getTimeTrackInOrder() > 0) {
                                        if (order.getTimeTrackInOrder() / (1000 * 60 * 5) == 0) {
                                            resultTime = "5";
                                            fakeFormattedPriceWithoutRouding = trackTariff.getNextTimePrice() + "";
                                        } else {
                                            resultTime = "5";
                                            fakeFormattedPriceWithoutRouding = NumberFormatter.formatPrice((order.getTimeTrackInOrder() / (1000 * 60 * 5) + 1) * trackTariff.getNextTimePrice());
                                        }
                                    } else {
                                        resultTime = "5";
                                        fakeFormattedPriceWithoutRouding = "0";
                                    }
                                    break;
                                case "15_minute":

                                    if (order.getTimeTrackInOrder() > 0) {
                                        if (order.getTimeTrackInOrder() / (1000 * 60 * 15) == 0) {
                                            resultTime = "15";
                                            fakeFormattedPriceWithoutRouding = trackTariff.getNextTimePrice() + "";
                                        } else {
                                            resultTime = "15";
                                            fakeFormattedPriceWithoutRouding = NumberFormatter.formatPrice((order.getTimeTrackInOrder() / (1000 * 60 * 15) + 1) * trackTariff.getNextTimePrice());
                                        }
                                    } else {
                                        resultTime = "15";
                                        fakeFormattedPriceWithoutRouding = "0";
                                    }
                                    break;
                                case "30_minute":

                                    if (order.getTimeTrackInOrder() > 0) {
                                        if (order.getTimeTrackInOrder() / (1000 * 60 * 30) == 0) {
                                            resultTime = "30";
                                            fakeFormattedPriceWithoutRouding = trackTariff.getNextTimePrice() + "";
                                        } else {
                                            resultTime = "30";
                                            fakeFormattedPriceWithoutRouding = NumberFormatter.formatPrice((order.getTimeTrackInOrder() / (1000 * 60 * 30) + 1) * trackTariff.getNextTimePrice());
                                        }
                                    } else {
                                        resultTime = "30";
                                        fakeFormattedPriceWithoutRouding = "0";
                                    }
                                    break;
                                case "1_hour":

                                    if (order.getTimeTrackInOrder() > 0) {
                                        if (order.getTimeTrackInOrder() / (1000 * 60 * 60) == 0) {
                                            resultTime = "60";
                                            fakeFormattedPriceWithoutRouding = trackTariff.getNextTimePrice() + "";
                                        } else {
                                            resultTime = "60";
                                            fakeFormattedPriceWithoutRouding = NumberFormatter.formatPrice((order.getTimeTrackInOrder() / (1000 * 60 * 60) + 1) * trackTariff.getNextTimePrice());
                                        }
                                    } else {
                                        resultTime = "60";
                                        fakeFormattedPriceWithoutRouding = "0";
                                    }
                                    break;
                                default:
                                    fakeFormattedPriceWithoutRouding = NumberFormatter.formatPrice(order.getTimeTrackInOrder() / (1000 * 60.0) * trackTariff.getNextTimePrice());
                                    break;

                            }
                            reportItems.add(new ReportItem(getString(R.string.text_reportorder_track) + " "
                                    + resultTime + " " + getString(R.string.text_time_min_small) + "/"
                                    + RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(), order.isDay() ? tariffTrackJson.getString("next_km_price_day") : tariffTrackJson.getString("next_km_price_night")),
                                    Html.fromHtml("<font color='" + String.format("#%06X", (0xFFFFFF & subscribeTextColor.data)) + "'>"
                                            + formatDuration(order.getTimeTrackInOrder()) + "</font> " + "<font color='" + String.format("#%06X", (0xFFFFFF & mainTextColor.data)) + "'>"
                                            + RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(), fakeFormattedPriceWithoutRouding) + "</font>")));

                        }

                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }

                } else if (order.getTypeCostTrack().equals("FIX")) {

                    // Fixed out-of-city cost row, shown only when positive.
                    if (order.getFix() == 0 && order.getFixOutCityCost() > 0) {
                        reportItems.add(new ReportItem(getString(R.string.text_reportorder_planting_fix_outcity), Html.fromHtml(RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(), String.valueOf(order.getFixOutCityCost())))));
                    }
                } else if (order.getTypeCostTrack().equals("MIXED")) {
                    // MIXED track shows time then distance, with the label using the *_time price
                    // keys for the time row.
                    try {
                        if (order.getTimeTrackInOrder() > 0) {

                            String resultTime = "1";
                            String fakeFormattedPriceWithoutRouding;

                            switch (trackTariff.getNextCostUnit()) {
                                case "5_minute":
                                    if (order.getTimeTrackInOrder() > 0) {
                                        if (order.getTimeTrackInOrder() / (1000 * 60 * 5) == 0) {
                                            resultTime = "5";
                                            fakeFormattedPriceWithoutRouding = trackTariff.getNextTimePrice() + "";
                                        } else {
                                            resultTime = "5";
                                            fakeFormattedPriceWithoutRouding = NumberFormatter.formatPrice((order.getTimeTrackInOrder() / (1000 * 60 * 5) + 1) * trackTariff.getNextTimePrice());
                                        }
                                    } else {
                                        resultTime = "5";
                                        fakeFormattedPriceWithoutRouding = "0";
                                    }
                                    break;
                                case "15_minute":

                                    if (order.getTimeTrackInOrder() > 0) {
                                        if (order.getTimeTrackInOrder() / (1000 * 60 * 15) == 0) {
                                            resultTime = "15";
                                            fakeFormattedPriceWithoutRouding = trackTariff.getNextTimePrice() + "";
                                        } else {
                                            resultTime = "15";
                                            fakeFormattedPriceWithoutRouding = NumberFormatter.formatPrice((order.getTimeTrackInOrder() / (1000 * 60 * 15) + 1) * trackTariff.getNextTimePrice());
                                        }
                                    } else {
                                        resultTime = "15";
                                        fakeFormattedPriceWithoutRouding = "0";
                                    }
                                    break;
                                case "30_minute":

                                    if (order.getTimeTrackInOrder() > 0) {
                                        if (order.getTimeTrackInOrder() / (1000 * 60 * 30) == 0) {
                                            resultTime = "30";
                                            fakeFormattedPriceWithoutRouding = trackTariff.getNextTimePrice() + "";
                                        } else {
                                            resultTime = "30";
                                            fakeFormattedPriceWithoutRouding = NumberFormatter.formatPrice((order.getTimeTrackInOrder() / (1000 * 60 * 30) + 1) * trackTariff.getNextTimePrice());
                                        }
                                    } else {
                                        resultTime = "30";
                                        fakeFormattedPriceWithoutRouding = "0";
                                    }
                                    break;
                                case "1_hour":

                                    if (order.getTimeTrackInOrder() > 0) {
                                        if (order.getTimeTrackInOrder() / (1000 * 60 * 60) == 0) {
                                            resultTime = "60";
                                            fakeFormattedPriceWithoutRouding = trackTariff.getNextTimePrice() + "";
                                        } else {
                                            resultTime = "60";
                                            fakeFormattedPriceWithoutRouding = NumberFormatter.formatPrice((order.getTimeTrackInOrder() / (1000 * 60 * 60) + 1) * trackTariff.getNextTimePrice());
                                        }
                                    } else {
                                        resultTime = "60";
                                        fakeFormattedPriceWithoutRouding = "0";
                                    }
                                    break;
                                default:
                                    fakeFormattedPriceWithoutRouding = NumberFormatter.formatPrice(order.getTimeTrackInOrder() / (1000 * 60.0) * trackTariff.getNextTimePrice());
                                    break;

                            }
                            reportItems.add(new ReportItem(getString(R.string.text_reportorder_track) + " "
                                    + resultTime + " " + getString(R.string.text_time_min_small) + "/"
                                    + RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(), order.isDay() ? tariffTrackJson.getString("next_km_price_day_time") : tariffTrackJson.getString("next_km_price_night_time")),
                                    Html.fromHtml("<font color='" + String.format("#%06X", (0xFFFFFF & subscribeTextColor.data)) + "'>"
                                            + formatDuration(order.getTimeTrackInOrder()) + "</font> " + "<font color='" + String.format("#%06X", (0xFFFFFF & mainTextColor.data)) + "'>"
                                            + RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(), fakeFormattedPriceWithoutRouding) + "</font>")));

                        }

                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (order.getDisTrackInOrder() > 0) {

                            reportItems.add(new ReportItem(getString(R.string.text_reportorder_track) + " 1 " + getString(R.string.text_dis)
                                    + "/" + RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(), order.isDay() ? tariffTrackJson.getString("next_km_price_day") : tariffTrackJson.getString("next_km_price_night")),
                                    Html.fromHtml("<font color='"
                                            + String.format("#%06X", (0xFFFFFF & subscribeTextColor.data)) + "'>" +
                                            String.valueOf(NumberFormatter.roundToThreeDecimals(order.getDisTrackInOrder())) + " " + getString(R.string.text_dis) + "</font> " + "<font color='"
                                            + String.format("#%06X", (0xFFFFFF & mainTextColor.data)) + "'>"
                                            + RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(), formatCost(order.getDisTrackInOrder() * Double.valueOf(order.isDay() ? tariffTrackJson.getString("next_km_price_day") :
                                            tariffTrackJson.getString("next_km_price_night")))) + "</font>")));
                        }

                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }

                } else if (order.getTypeCostTrack().equals("INTERVAL")) {

                }

                // === Ожидание в городе
                if (order.getTimeWaitCityInOrder() > 0) {

                    // City wait row: minutes of waiting times the per-minute wait price for day or
                    // night. For example, 150000 ms is 2.5 minutes, times 4 gives "10.00".
                    reportItems.add(new ReportItem(getString(R.string.text_reportorder_waitbase) + RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(),
                            order.isDay() ? tariffCityJson.getString("wait_price_day") : tariffCityJson.getString("wait_price_night")),
                            Html.fromHtml("<font color='" + String.format("#%06X", (0xFFFFFF & subscribeTextColor.data)) + "'>"
                                    + formatDuration(order.getTimeWaitCityInOrder()) + "</font> "
                                    + "<font color='" + String.format("#%06X", (0xFFFFFF & mainTextColor.data)) + "'>"
                                    + RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(),
                                    formatCost(order.getTimeWaitCityInOrder() / 60000.0 *
                                            Double.valueOf(order.isDay() ? tariffCityJson.getString("wait_price_day") : tariffCityJson.getString("wait_price_night")))) + "</font>")));
                }

                // Track wait row, computed like the city one from tariffTrackJson.
                if (order.getTimeWaitTrackInOrder() > 0) {

                    reportItems.add(new ReportItem(getString(R.string.text_reportorder_waittrack) + RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(),
                            order.isDay() ? tariffTrackJson.getString("wait_price_day") : tariffTrackJson.getString("wait_price_night")),
                            Html.fromHtml("<font color='" + String.format("#%06X", (0xFFFFFF & subscribeTextColor.data)) + "'>"
                                    + formatDuration(order.getTimeWaitTrackInOrder()) + "</font> "
                                    + "<font color='" + String.format("#%06X", (0xFFFFFF & mainTextColor.data)) + "'>"
                                    + RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(),
                                    formatCost(order.getTimeWaitTrackInOrder() / 60000.0 *
                                            Double.valueOf(order.isDay() ? tariffTrackJson.getString("wait_price_day") : tariffTrackJson.getString("wait_price_night")))) + "</font>")));
                }
            }

        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        // The pre-trip wait row appears only when the client-wait price is positive;
        // beforeWaitTime is summed here from the positive city and track client waits and later
        // sent as before_time_wait.
        if (order.getPriceClientWait() > 0) {

            if (order.getTimeWaitCityClient() > 0) {
                beforeWaitTime += order.getTimeWaitCityClient();
            }

            if (order.getTimeWaitTrackClient() > 0) {
                beforeWaitTime += order.getTimeWaitTrackClient();
            }

            reportItems.add(new ReportItem(getString(R.string.text_reportorder_beforewait), Html.fromHtml("<font color='" + String.format("#%06X", (0xFFFFFF & subscribeTextColor.data)) + "'>" +
                    formatDuration(beforeWaitTime) + "</font> "
                    + "<font color='" + String.format("#%06X", (0xFFFFFF & mainTextColor.data)) + "'>"
                    + RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(), formatCost(order.getPriceClientWait())) + "</font>")));
        }

        // The end-parking row appears only when a surcharge was actually added and the price is
        // not fixed; its left-hand text is empty.
        if (parkingCost > 0 && order.getFix() != 1) {
            reportItems.add(new ReportItem(getString(R.string.text_reportorder_parking_end), Html.fromHtml("<font color='" + String.format("#%06X", (0xFFFFFF & subscribeTextColor.data)) + "'>"
                    + "" + "</font> "
                    + "<font color='" + String.format("#%06X", (0xFFFFFF & mainTextColor.data)) + "'>"
                    + RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(), String.valueOf(parkingCost)) + "</font>")));
        }
        // Rounding step and minimum price rows are always appended last, for fixed and non-fixed
        // orders alike.
        reportItems.add(new ReportItem(getString(R.string.price_finish_round), Html.fromHtml(RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(), String.valueOf(order.getRounding())))));
        reportItems.add(new ReportItem(getString(R.string.price_finish_mincost), Html.fromHtml(RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(), String.valueOf(order.getMinPrice())))));

        // Clears the container before inflating, so the rows shown are exactly the items collected
        // so far; rows added to reportItems after this point are not rendered.
        costContainer.removeAllViews();

        LayoutInflater serviceInflater = getActivity().getLayoutInflater();
        for (ReportItem item : reportItems) {
            View serviceItemView = serviceInflater.inflate(R.layout.item_view_finish, null, false);
            ((TextView) serviceItemView.findViewById(R.id.textview_reportorder_label)).setText(item.getLabel());
            ((TextView) serviceItemView.findViewById(R.id.textview_reportorder_info)).setText(item.getInfo());
            costContainer.addView(serviceItemView);
        }

        // Speaks the configured phrase after the trip. If it contains #PRICE#, the placeholder is
        // replaced by the final cost read aloud as its integer part (rub) and two-digit fractional
        // part (kop).
        if (settings.getString("speak_text_after_the_trip") != null) {

            String rub = "";
            String kop = "";

            try {
                // Splits the stored final cost on the dot: "350.50" gives rub "350" and kop "50".
                // A value without a dot, or with a one-digit fraction, throws, and the catch falls
                // back to the whole string as rub with no kop.
                String[] priceParts = order.getFinalOrderCost().split("\\.");
                rub = priceParts[0];
                kop = priceParts[1].substring(0, 2);
            } catch (Exception e) {
                e.printStackTrace();
                rub = order.getFinalOrderCost();
                kop = "";
            }

            if (settings.getString("speak_text_after_the_trip").contains("#PRICE#")) {

                // The kop part is dropped when empty, "0" or "00"; otherwise each part is followed
                // by the word TaxiUtils.getCurrencyWord returns for it and the currency setting.
                TaxiUtils.speak(2, settings.getString("speak_text_after_the_trip").replace("#PRICE#",
                        (rub + TaxiUtils.getCurrencyWord(rub, 1, settings.getString("currency")))
                                + (kop.length() == 0 || kop.equals("0") || kop.equals("00") ? "" : ((kop.length() == 1 ? kop + "0" : kop))
                                + TaxiUtils.getCurrencyWord(kop, 2, settings.getString("currency")))),

                        getActivity().getApplicationContext());
            } else {

                TaxiUtils.speak(2, settings.getString("speak_text_after_the_trip"), getActivity().getApplicationContext());
            }
        }

        // Paid cash: needs a connection. When require_point_confirmation_code is "1", the request
        // is sent only after all point codes are entered; otherwise ConfirmationCodeActivity opens
        // to collect them.
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (NetworkUtils.isConnected(getActivity())) {

                    Log.d("OPS_PAID_CONFIRM", "require_point_confirmation_code: " + settings.getString("require_point_confirmation_code"));

                    if (settings.getString("require_point_confirmation_code").equals("1")) {

                        if (areConfirmationCodesComplete()) {

                            sendPaidRequest();
                        } else {

                            startActivity(new Intent(getActivity(), ConfirmationCodeActivity.class));
                        }
                    } else {

                        sendPaidRequest();
                    }

                } else {

                    ToastUtils.show(getActivity(), getString(R.string.text_internet_access));
                }
            }
        });

        // Paid without cash: the same connection and confirmation-code gate as the pay button,
        // then the no-cash completion request.
        noCashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (NetworkUtils.isConnected(getActivity())) {

                    Log.d("OPS_PAID", "click btnPaidNoCash");

                    if (settings.getString("require_point_confirmation_code").equals("1")) {

                        if (areConfirmationCodesComplete()) {

                            sendPaidNoCashRequest();
                        } else {

                            startActivity(new Intent(getActivity(), ConfirmationCodeActivity.class));
                        }
                    } else {

                        sendPaidNoCashRequest();
                    }
                } else {

                    ToastUtils.show(getActivity(), getString(R.string.text_internet_access));
                }
            }
        });

        // Not paid: the same gate again, then the not-paid status request.
        noPaidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (NetworkUtils.isConnected(getActivity())) { // No Payd

                    Log.d("OPS_PAID", "click btnNPaid");

                    if (settings.getString("require_point_confirmation_code").equals("1")) {

                        if (areConfirmationCodesComplete()) {

                            sendNotPaidRequest();
                        } else {

                            startActivity(new Intent(getActivity(), ConfirmationCodeActivity.class));
                        }
                    } else {

                        sendNotPaidRequest(); // No Payd
                    }
                } else {

                    ToastUtils.show(getActivity(), getString(R.string.text_internet_access));
                }
            }
        });

        // Next sends status AppConstants.STATUS_EXECUTING with requestType "back". A matching OK
        // result returns the order to stage 2 and the activity to stage 1.
        nextButton.setOnClickListener(new View.OnClickListener() {

            // Sends the order back to execution, so the driver can continue the trip instead of
            // finishing it.
            @Override
            public void onClick(View view) {

                if (NetworkUtils.isConnected(getActivity())) {

                    getLogger().info(this.getClass().getSimpleName() + " onClick btnNext");

                    // All buttons are disabled and greyed before the request, so no second status
                    // can be sent while this one is pending; the result handlers or the timeout
                    // re-enable them.
                    nextButton.setEnabled(false);
                    payButton.setEnabled(false);
                    noPaidButton.setEnabled(false);
                    noCashButton.setEnabled(false);
                    updateCostButton.setEnabled(false);

                    nextButton.setTextColor(subscribeTextColor.data);
                    payButton.setTextColor(subscribeTextColor.data);
                    noPaidButton.setTextColor(subscribeTextColor.data);
                    noCashButton.setTextColor(subscribeTextColor.data);

                    requestParams = new LinkedHashMap<>();
                    requestParams.put("order_id", curOrder.getOrderId());
                    requestParams.put("status_new_id", AppConstants.STATUS_EXECUTING);
                    requestParams.put("tenant_login", service.getUri());
                    requestParams.put("worker_login", driver.getCallsign());

                    // The timer is started before the request goes out, so even a request that
                    // never answers ends in a result poll after timeoutMillis.
                    countDownTimer.start();

                    // A fresh request id and the "back" type let the RequestResultEvent handler
                    // tell this reply from a completion or cost reply.
                    UUID newUUID = UUID.randomUUID();
                    requestId = newUUID.toString();
                    requestType = "back";

                    getSpiceManager().execute(new SetOrderStatusRequest(getActivity(), requestParams, driver.getSecretCode(), requestId), new OrderStatusListener("back"));
                } else {
                    ToastUtils.show(getActivity(), getString(R.string.text_internet_access));
                }
            }
        });

        // Lets the driver enter a new order cost in a dialog and send it as predv_price; this
        // request neither disables the buttons nor starts the timer.
        updateCostButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog_edittext_ordercost, null);
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.new_ordercost));
                builder.setView(dialogView);
                builder.setNegativeButton(getString(R.string.activities_MainActivity_permission_dialog_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(getString(R.string.activities_MainActivity_permission_dialog_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                // The positive button's click listener is replaced after show(), because getButton
                // only returns the button once the dialog is shown. Overriding it keeps the dialog
                // open when the field is empty.
                final AlertDialog dialog = builder.create();
                dialog.show();
                Button positveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String price = ((EditText) dialogView.findViewById(R.id.et_ordercost)).getText().toString();
                        // Whitespace-only input shows the required-field error; non-blank input is
                        // sent exactly as typed, untrimmed.
                        if (price.trim().length() > 0) {

                            Map<String, String> orderPriceRequest = new LinkedHashMap<>();
                            orderPriceRequest.put("order_id", curOrder.getOrderId());
                            orderPriceRequest.put("predv_price", price);
                            orderPriceRequest.put("tenant_login", service.getUri());
                            orderPriceRequest.put("worker_login", driver.getCallsign());

                            UUID newUUID = UUID.randomUUID();
                            requestId = newUUID.toString();
                            // requestType "update_fare" matches neither accepting branch of the
                            // RequestResultEvent handler, so a reply to this request only
                            // re-enables the buttons there.
                            requestType = "update_fare";

                            getSpiceManager().execute(new UpdateOrderCostRequest(getActivity(), orderPriceRequest, driver.getSecretCode(), requestId), new UpdateOrderCostListener());

                            dialog.dismiss();
                        } else {

                            ((EditText) dialogView.findViewById(R.id.et_ordercost)).setError(getString(R.string.edittext_valid_required));
                        }
                    }
                });
            }
        });

        // Created last in onCreateView, before any click can reach a listener that starts it. It
        // ticks every second and runs once for timeoutMillis.
        countDownTimer = new CountDownTimer(timeoutMillis, 1000) {

            // Mirrors the remaining time into the activity's millis field. A detached fragment
            // makes getActivity() null, and the resulting exception is printed rather than
            // crashing the tick.
            public void onTick(long millisUntilFinished) {

                Log.d("OPS_PAID", "timer: " + millisUntilFinished / 1000);

                try {
                    ((WorkShiftActivity) getActivity()).millis = millisUntilFinished;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // On timeout, asks the server for the result of the request with the current
            // requestId, instead of waiting further for a pushed event.
            public void onFinish() { // Timeout

                Log.d("OPS_PAID", "timer: onFinish " + requestId);

                requestParams = new LinkedHashMap<>();
                requestParams.put("request_id", requestId);
                requestParams.put("tenant_login", service.getUri());
                requestParams.put("worker_login", driver.getCallsign());

                getSpiceManager().execute(new GetRequestResultRequest(getActivity(), requestParams, driver.getSecretCode()), new PaymentResultListener());
            }
        };

        return rootView;
    }

    /**
     * Shows any counter label other than "OK" as a toast.
     */
    @Subscribe
    public void onEvent(CounterEvent counterEvent) {

        if (!counterEvent.getLabel().equals("OK")) {

            ToastUtils.show(getActivity(), counterEvent.getLabel());
        }
    }

    /**
     * Handles the "call_cost" reply. On info "OK" the order cost becomes
     * result.cost_data.summary_cost plus the order's extra cost; for example, 450 + 50 = 500. The
     * order is saved and the fixed-price display is rebuilt. Any parse error leaves the order
     * untouched.
     */
    @Override
    public void onResponse(JSONObject response, String calledMethod) {

        if (response != null && calledMethod.equals("call_cost")) {

            try {

                if (response.getString("info").equals("OK")) {

                    JSONObject resultJson = response.getJSONObject("result");
                    JSONObject costDataJson = resultJson.getJSONObject("cost_data");
                    order.setCostOrder(Double.valueOf(costDataJson.getString("summary_cost")) + order.getDopCost());
                    order.save();

                    showOrderCost(order);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parking code of the last stored route point; a missing route throws NullPointerException,
     * which the calculation-point switch catches.
     */
    private String getCurrentRouteCode() {

        return Route.findLast().getParking();
    }

    /**
     * Parking code of this order's stage 1 route.
     */
    private String getPlannedRouteCode() {

        return Route.findByOrderAndStage(order, 1).getParking();
    }

    /**
     * Builds the detailed cost JSON sent with every completion status. It holds summaries, city
     * and out-of-city cost, time, distance and wait values, and the promo and bonus fields when
     * they apply. JSON errors are printed, and whatever was put before the error is returned.
     */
    private JSONObject buildOrderDetailsJson(Order order) {

        JSONObject jsonObject = new JSONObject();

        try {

            // Interval arrays are parsed first. Their prices are summed in separate try blocks, so
            // an item without a price stops only that sum and keeps what was added so far.
            JSONArray intervalCityJsonArray = new JSONArray(order.getIntervalCityJson());
            JSONArray intervalTrackJsonArray = new JSONArray(order.getIntervalTrackJson());
            double intervalSumPriceCity = 0;
            double intervalSumPriceTrack = 0;

            try {

                for (int i = 0; i < intervalCityJsonArray.length(); i++) {

                    intervalSumPriceCity += intervalCityJsonArray.getJSONObject(i).getDouble("price");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {

                for (int i = 0; i < intervalTrackJsonArray.length(); i++) {

                    intervalSumPriceTrack += intervalTrackJsonArray.getJSONObject(i).getDouble("price");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Minutes with one decimal: 754000 ms is 12.5667 minutes, times 10 is 125.667, rounded
            // to 126, then divided by 10 gives 12.6.
            jsonObject.put("summary_time", String.valueOf((double) Math.round(((double) order.getSumTime() / 60000) * 10) / 10));
            jsonObject.put("summary_distance", String.valueOf(order.getSumDistance()));
            // Sends the final cost exactly as stored by the cost display code, so it must run
            // after onCreateView or showOrderCost has set it.
            jsonObject.put("summary_cost", order.getFinalOrderCost());


            // Saves the fragment's order field; every caller passes that same field.
            this.order.save();

            // MIXED city accrual splits the cost into distance (city distance times the next km
            // price) and time (stepped the same way as the report rows). Other accruals send one
            // city_cost of interval prices plus the city price.
            if (cityTariff.getAccrual().equals("MIXED")) {

                jsonObject.put("city_cost", NumberFormatter.formatAdaptive(order.getDisCityInOrder() * cityTariff.getNextKmPrice(), order.getRounding()));

                // Stepped time cost: with "30_minute" and 45 minutes, 2700000 / 1800000 = 1, plus
                // 1 gives 2 units times the next time price. Zero time puts no city_cost_time for
                // stepped units.
                switch (cityTariff.getNextCostUnit()) {
                    case "5_minute":
                        if (order.getTimeCityInOrder() > 0) {
                            if (order.getTimeCityInOrder() / (1000 * 60 * 5) == 0) {
                                jsonObject.put("city_cost_time", cityTariff.getNextTimePrice() + "");
                            } else {

                                jsonObject.put("city_cost_time", NumberFormatter.formatAdaptive((order.getTimeCityInOrder() / (1000 * 60 * 5) + 1) * cityTariff.getNextTimePrice(), order.getRounding()));
                            }
                        }
                        break;
                    case "15_minute":

                        if (order.getTimeCityInOrder() > 0) {
                            if (order.getTimeCityInOrder() / (1000 * 60 * 15) == 0) {

                                jsonObject.put("city_cost_time", cityTariff.getNextTimePrice() + "");
                            } else {

                                jsonObject.put("city_cost_time", NumberFormatter.formatAdaptive((order.getTimeCityInOrder() / (1000 * 60 * 15) + 1) * cityTariff.getNextTimePrice(), order.getRounding()));
                            }
                        }
                        break;
                    case "30_minute":

                        if (order.getTimeCityInOrder() > 0) {
                            if (order.getTimeCityInOrder() / (1000 * 60 * 30) == 0) {

                                jsonObject.put("city_cost_time", cityTariff.getNextTimePrice() + "");
                            } else {

                                jsonObject.put("city_cost_time", NumberFormatter.formatAdaptive((order.getTimeCityInOrder() / (1000 * 60 * 30) + 1) * cityTariff.getNextTimePrice(), order.getRounding()));
                            }
                        }
                        break;
                    case "1_hour":

                        if (order.getTimeCityInOrder() > 0) {
                            if (order.getTimeCityInOrder() / (1000 * 60 * 60) == 0) {

                                jsonObject.put("city_cost_time", cityTariff.getNextTimePrice() + "");
                            } else {

                                jsonObject.put("city_cost_time", NumberFormatter.formatAdaptive((order.getTimeCityInOrder() / (1000 * 60 * 60) + 1) * cityTariff.getNextTimePrice(), order.getRounding()));
                            }
                        }
                        break;
                    default:

                        // Unstepped time cost in exact minutes times the next time price,
                        // formatted with formatAdaptive and the order's rounding.
                        jsonObject.put("city_cost_time", NumberFormatter.formatAdaptive(order.getTimeCityInOrder() / (1000 * 60.0) * cityTariff.getNextTimePrice(), order.getRounding()));
                        break;
                }
            } else {

                // Non-MIXED city cost adds the summed interval prices to the order's own city
                // price.
                jsonObject.put("city_cost", NumberFormatter.formatAdaptive(intervalSumPriceCity + order.getPriceCityInOrder(), order.getRounding()));
            }


            // Out-of-city counterpart of the MIXED split, using trackTariff and the track distance
            // and time.
            if (trackTariff.getAccrual().equals("MIXED")) {

                jsonObject.put("out_city_cost", NumberFormatter.formatAdaptive(order.getDisTrackInOrder() * trackTariff.getNextKmPrice(), order.getRounding()));

                switch (trackTariff.getNextCostUnit()) {
                    case "5_minute":
                        if (order.getTimeTrackInOrder() > 0) {
                            if (order.getTimeTrackInOrder() / (1000 * 60 * 5) == 0) {
                                jsonObject.put("out_city_cost_time", trackTariff.getNextTimePrice() + "");
                            } else {

                                jsonObject.put("out_city_cost_time", NumberFormatter.formatAdaptive((order.getTimeTrackInOrder() / (1000 * 60 * 5) + 1) * trackTariff.getNextTimePrice(), order.getRounding()));
                            }
                        }
                        break;
                    case "15_minute":

                        if (order.getTimeTrackInOrder() > 0) {
                            if (order.getTimeTrackInOrder() / (1000 * 60 * 15) == 0) {
                                jsonObject.put("out_city_cost_time", trackTariff.getNextTimePrice() + "");
                            } else {

                                jsonObject.put("out_city_cost_time", NumberFormatter.formatAdaptive((order.getTimeTrackInOrder() / (1000 * 60 * 15) + 1) * trackTariff.getNextTimePrice(), order.getRounding()));
                            }
                        }
                        break;
                    case "30_minute":

                        if (order.getTimeTrackInOrder() > 0) {
                            if (order.getTimeTrackInOrder() / (1000 * 60 * 30) == 0) {
                                jsonObject.put("out_city_cost_time", trackTariff.getNextTimePrice() + "");
                            } else {

                                jsonObject.put("out_city_cost_time", NumberFormatter.formatAdaptive((order.getTimeTrackInOrder() / (1000 * 60 * 30) + 1) * trackTariff.getNextTimePrice(), order.getRounding()));
                            }
                        }
                        break;
                    case "1_hour":

                        if (order.getTimeTrackInOrder() > 0) {
                            if (order.getTimeTrackInOrder() / (1000 * 60 * 60) == 0) {
                                jsonObject.put("out_city_cost_time", trackTariff.getNextTimePrice() + "");
                            } else {

                                jsonObject.put("out_city_cost_time", NumberFormatter.formatAdaptive((order.getTimeTrackInOrder() / (1000 * 60 * 60) + 1) * trackTariff.getNextTimePrice(), order.getRounding()));
                            }
                        }
                        break;
                    default:

                        jsonObject.put("out_city_cost_time", NumberFormatter.formatAdaptive(order.getTimeTrackInOrder() / (1000 * 60.0) * trackTariff.getNextTimePrice(), order.getRounding()));
                        break;
                }
            } else {

                // Non-MIXED out-of-city cost adds the track interval sum to the order's track
                // price.
                jsonObject.put("out_city_cost", NumberFormatter.formatAdaptive(intervalSumPriceTrack + order.getPriceTrackInOrder(), order.getRounding()));
            }

            if (order.getTimeCityInOrder() > 0) {
                // City time in minutes with two decimals: 754000 ms gives 12.5667, times 100 is
                // 1256.67, rounded to 1257, so 12.57.
                jsonObject.put("city_time", String.valueOf((double) Math.round(((double) order.getTimeCityInOrder() / 60000) * 100) / 100));
            } else {
                jsonObject.put("city_time", "0");
            }
            // Distance is rounded to three decimals when positive; zero or negative values are
            // sent as 0.
            jsonObject.put("city_distance", String.valueOf(order.getDisCityInOrder() > 0 ? NumberFormatter.roundToThreeDecimals(order.getDisCityInOrder()) : 0));

            if (order.getTimeTrackInOrder() > 0) {
                jsonObject.put("out_city_time", String.valueOf((double) Math.round(((double) order.getTimeTrackInOrder() / 60000) * 100) / 100));
            } else {
                jsonObject.put("out_city_time", "0");
            }
            jsonObject.put("out_city_distance", String.valueOf(order.getDisTrackInOrder() > 0 ? NumberFormatter.roundToThreeDecimals(order.getDisTrackInOrder()) : 0));

            // Wait times are sent in whole seconds; integer division truncates, so 65500 ms
            // becomes 65.
            jsonObject.put("city_time_wait", String.valueOf(Math.round(order.getTimeWaitCityInOrder() / 1000L)));
            jsonObject.put("out_time_wait", String.valueOf(Math.round(order.getTimeWaitTrackInOrder() / 1000L)));
            // beforeWaitTime converted to minutes with two decimals; it is 0 unless onCreateView
            // found a positive client-wait price.
            jsonObject.put("before_time_wait", String.valueOf((double) Math.round((beforeWaitTime / 60000.0) * 100) / 100));
            // Out-of-order track distance and its price are sent only when positive, otherwise
            // "0".
            if (order.getDisTrackOutOrder() > 0) {
                jsonObject.put("distance_for_plant", String.valueOf(NumberFormatter.roundToThreeDecimals(order.getDisTrackOutOrder())));
            } else {
                jsonObject.put("distance_for_plant", "0");
            }

            jsonObject.put("city_wait_cost", NumberFormatter.formatAdaptive(order.getPriceCityWaitInOrder(), order.getRounding()));
            jsonObject.put("out_wait_cost", NumberFormatter.formatAdaptive(order.getPriceTrackWaitInOrder(), order.getRounding()));

            if (order.getPriceTrackOutOrder() > 0) {

                jsonObject.put("distance_for_plant_cost", NumberFormatter.formatAdaptive(order.getPriceTrackOutOrder(), order.getRounding()));
            } else {

                jsonObject.put("distance_for_plant_cost", "0");
            }

            if (order.getPriceClientWait() > 0) {

                jsonObject.put("before_time_wait_cost", NumberFormatter.formatAdaptive(order.getPriceClientWait(), order.getRounding()));
            } else {

                jsonObject.put("before_time_wait_cost", "0");
            }

            // Promo fields are added only for a positive discount, reusing the text computed by
            // the cost display code.
            if (order.getPromoCodeDiscount() > 0) {
                jsonObject.put("promo_discount_value", promoDiscountText);
                jsonObject.put("promo_discount_percent", order.getPromoCodeDiscount());
            }

            // Bonus fields carry the tariff's bonus id and the written-off amount computed when
            // the cost was shown.
            if (cityTariff.isBonusPayment()) {
                jsonObject.put("writeoff_bonus_id", cityTariff.getBonusId());
                jsonObject.put("bonus", writtenOffText);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("JSON_DET", jsonObject.toString());

        return jsonObject;
    }

    /**
     * Fixed-price display. The shown price is the order cost plus the client, city and track wait
     * prices, rounded with the order's rounding. It adds the fixed-cost row and the wait rows to
     * reportItems and saves the final cost.
     */
    private void showOrderCost(Order order) {

        reportItems.add(new ReportItem(getString(R.string.text_reportorder_planting_fix), Html.fromHtml(RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(), NumberFormatter.formatAdaptive(order.getCostOrder(), order.getRounding())))));

        ((HtmlTextView) rootView.findViewById(R.id.textview_reportorder_cost)).setText(String.valueOf(NumberFormatter.roundToStepValue(order.getCostOrder() + order.getPriceClientWait() + order.getPriceCityWaitInOrder() + order.getPriceTrackWaitInOrder(), order.getRounding(), order.getRoundingType())));

        // The rounded sum feeds the promo path. For example, cost 500 plus client wait 50 plus
        // city wait 20 gives 570 before rounding.
        double roundedCost = NumberFormatter.roundToStepValue(order.getCostOrder() + order.getPriceClientWait() + order.getPriceCityWaitInOrder() + order.getPriceTrackWaitInOrder(), order.getRounding(), order.getRoundingType());

        if (cityTariff.isBonusPayment()) {

            // The bonus path here starts from totalCost plus waits, not from the raw order cost,
            // so any parking surcharge added in onCreateView is included.
            writtenOffText = NumberFormatter.formatPrice((totalCost + order.getPriceClientWait() + order.getPriceCityWaitInOrder() + order.getPriceTrackWaitInOrder()) - PromoCalculator.applyPromo(
                    (totalCost + order.getPriceClientWait() + order.getPriceCityWaitInOrder() + order.getPriceTrackWaitInOrder()),
                    cityTariff.getMaxPayment(),
                    cityTariff.getClientBonusBalance(),
                    cityTariff.getMaxPaymentType(),
                    cityTariff.getPaymentMethod()));

            ((HtmlTextView) rootView.findViewById(R.id.textview_reportorder_cost)).setHtmlFromString("<small><small><font color='" + String.format("#%06X", (0xFFFFFF & subscribeTextColor.data))
                    + "'><strike>" + NumberFormatter.formatPrice(totalCost + order.getPriceClientWait() + order.getPriceCityWaitInOrder() + order.getPriceTrackWaitInOrder()) + "</strike></font></small></small>  <font color='#2E7D32'>"
                    + NumberFormatter.formatPrice(PromoCalculator.applyPromo(
                    (totalCost + order.getPriceClientWait() + order.getPriceCityWaitInOrder() + order.getPriceTrackWaitInOrder()),
                    cityTariff.getMaxPayment(),
                    cityTariff.getClientBonusBalance(),
                    cityTariff.getMaxPaymentType(),
                    cityTariff.getPaymentMethod())) + "</font>", new HtmlTextView.LocalImageGetter());

            ((TextView) rootView.findViewById(R.id.textview_reportorder_cost_written_off)).setText(String.format(getString(R.string.written_off), writtenOffText));

            // As in onCreateView, the bonus case stores the full rounded amount, and the
            // written-off part goes out separately as "bonus".
            order.setFinalOrderCost(NumberFormatter.roundToStep(totalCost + order.getPriceClientWait() + order.getPriceCityWaitInOrder() + order.getPriceTrackWaitInOrder(), order.getRounding(), order.getRoundingType()));
        } else if (order.getPromoCodeDiscount() > 0) {

            // The promo discount is taken on the already rounded sum, and its result is rounded
            // once more before being stored.
            promoDiscountText = String.valueOf((roundedCost) - PromoCalculator.applyPercentDiscount((roundedCost), order.getPromoCodeDiscount()));

            ((HtmlTextView) rootView.findViewById(R.id.textview_reportorder_cost)).setHtmlFromString("<small><small><font color='" + String.format("#%06X", (0xFFFFFF & subscribeTextColor.data))
                    + "'><strike>" + NumberFormatter.roundToStep(order.getCostOrder() + order.getPriceClientWait() + order.getPriceCityWaitInOrder() + order.getPriceTrackWaitInOrder(), order.getRounding(), order.getRoundingType()) + "</strike></font></small></small>  <font color='#2E7D32'>"
                    + PromoCalculator.applyPercentDiscount((roundedCost), order.getPromoCodeDiscount()) + "</font>", new HtmlTextView.LocalImageGetter());

            ((TextView) rootView.findViewById(R.id.textview_reportorder_cost_written_off)).setText(String.format("%s%%", String.format(getString(R.string.promo_mask), String.valueOf(order.getPromoCodeDiscount()))));

            order.setFinalOrderCost(NumberFormatter.roundToStep(PromoCalculator.applyPercentDiscount(
                    NumberFormatter.roundToStepValue(order.getCostOrder() + order.getPriceClientWait() + order.getPriceCityWaitInOrder() + order.getPriceTrackWaitInOrder(), order.getRounding(), order.getRoundingType()), order.getPromoCodeDiscount()), order.getRounding(), order.getRoundingType()));
        } else {

            ((HtmlTextView) rootView.findViewById(R.id.textview_reportorder_cost)).setText(String.valueOf(NumberFormatter.roundToStepValue(order.getCostOrder() + order.getPriceClientWait() + order.getPriceCityWaitInOrder() + order.getPriceTrackWaitInOrder(), order.getRounding(), order.getRoundingType())));

            // Without bonus or promo, the stored final cost equals the rounded sum shown on
            // screen.
            order.setFinalOrderCost(NumberFormatter.roundToStep(order.getCostOrder() + order.getPriceClientWait() + order.getPriceCityWaitInOrder() + order.getPriceTrackWaitInOrder(), order.getRounding(), order.getRoundingType()));
        }

        order.save();

        // Wait rows for fixed orders; non-fixed orders add theirs in onCreateView's breakdown
        // block.
        try {

            if (order.getTimeWaitCityInOrder() > 0) {

                reportItems.add(new ReportItem(getString(R.string.text_reportorder_waitbase) + RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(),
                        order.isDay() ? tariffCityJson.getString("wait_price_day") : tariffCityJson.getString("wait_price_night")),
                        Html.fromHtml("<font color='" + String.format("#%06X", (0xFFFFFF & subscribeTextColor.data)) + "'>" + formatDuration(order.getTimeWaitCityInOrder()) + "</font> "
                                + "<font color='" + String.format("#%06X", (0xFFFFFF & mainTextColor.data)) + "'>"
                                + RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(), formatCost(order.getTimeWaitCityInOrder() / 60000.0 *
                                Double.valueOf(order.isDay() ? tariffCityJson.getString("wait_price_day") : tariffCityJson.getString("wait_price_night")))) + "</font>")));
            }

            if (order.getTimeWaitTrackInOrder() > 0) {
                reportItems.add(new ReportItem(getString(R.string.text_reportorder_waittrack) + RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(),
                        order.isDay() ? tariffTrackJson.getString("wait_price_day") : tariffTrackJson.getString("wait_price_night")),
                        Html.fromHtml("<font color='" + String.format("#%06X", (0xFFFFFF & subscribeTextColor.data)) + "'>"
                                + formatDuration(order.getTimeWaitTrackInOrder()) + "</font> "
                                + "<font color='" + String.format("#%06X", (0xFFFFFF & mainTextColor.data)) + "'>"
                                + RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(),
                                formatCost(order.getTimeWaitTrackInOrder() / 60000.0 *
                                        Double.valueOf(order.isDay() ? tariffTrackJson.getString("wait_price_day") : tariffTrackJson.getString("wait_price_night")))) + "</font>")));
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reacts to push actions for this order only; other orders' events are ignored, and any
     * exception is printed.
     */
    @Subscribe
    public void onEvent(OrderActionEvent pushEvent) {

        try {
            if (pushEvent.getOrderId().equals(order.getOrderId())) {

                switch (pushEvent.getAction()) {
                    // A rejection releases the calculator, stops the taximeter with "close" and
                    // deletes the active-order and order records. The delete is wrapped, so a
                    // failure there does not stop the events already posted.
                    case "order_is_rejected":

                        Log.d("OPS_PAID", "PushOrderEvent order_is_rejected");
                        EventBus.getDefault().post(new CalculatorReleaseEvent());
                        EventBus.getDefault().post(new StopTaximeterEvent("close"));
                        try {
                            CurOrder.deleteByDriver(driver);
                            Order.deleteOrder(order);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    // An update refetches the order by id. Matching data that arrives later as a
                    // JsonEvent goes through the handler below.
                    case "order_is_updated":

                        Log.d("OPS_PAID", "PushOrderEvent order_is_updated");

                        Map<String, String> requestParams = new LinkedHashMap<>();
                        requestParams.put("order_id", pushEvent.getOrderId());
                        requestParams.put("tenant_login", service.getUri());
                        requestParams.put("worker_login", driver.getCallsign());

                        getSpiceManager().execute(new GetOrderForIdRequest(getActivity(), requestParams, driver.getSecretCode()), new OrderForIdListener());
                        break;

                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies refreshed order data from the server when its order_id matches. It copies address
     * and payment type, rebuilds the bonus settings on cityTariff and, for fixed prices, the cost.
     * It then sends the order back to stage 2 and the activity to navigation item 1.
     */
    @Subscribe
    public void onEvent(JsonEvent jsonEvent) {

        try {
            if (order.getOrderId().equals(jsonEvent.getData().getJSONObject("result").getJSONObject("order_data").getString("order_id"))) {

                curOrder.setAddress(jsonEvent.getData().getJSONObject("result").getJSONObject("order_data").getString("address"));
                ((WorkShiftActivity) getActivity()).getCurrentOrder().setAddress(jsonEvent.getData().getJSONObject("result").getJSONObject("order_data").getString("address"));
                ((WorkShiftActivity) getActivity()).getCurrentOrder().setTypeCost(jsonEvent.getData().getJSONObject("result").getJSONObject("order_data").getString("payment"));

                // bonus_payment defaults to 0 when the field is missing or not a number.
                int bonus_payment = 0;

                try {

                    bonus_payment = Integer.valueOf(jsonEvent.getData().getJSONObject("result").getJSONObject("order_data").getString("bonus_payment"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {

                    // Bonus is forced off when bonusData is null or an empty array; a bonusData
                    // object makes getJSONArray throw, which is printed and keeps the parsed
                    // value.
                    if (jsonEvent.getData().getJSONObject("result").getJSONObject("order_data").isNull("bonusData")
                            || jsonEvent.getData().getJSONObject("result").getJSONObject("order_data").getJSONArray("bonusData").length() == 0) {

                        bonus_payment = 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (bonus_payment == 1) {

                    cityTariff.setBonusPayment(true);
                    try {

                        // Maximum payment: FULL with max_payment_type BONUS uses the client's
                        // bonus balance, FULL otherwise uses 100, and any other method uses
                        // max_payment.
                        if (jsonEvent.getData().getJSONObject("result").getJSONObject("order_data").getJSONObject("bonusData").getString("payment_method").equals("FULL")) {

                            if (jsonEvent.getData().getJSONObject("result").getJSONObject("order_data").getJSONObject("bonusData").getString("max_payment_type").equals("BONUS")) {
                                cityTariff.setMaxPayment(Double.valueOf(jsonEvent.getData().getJSONObject("result").getJSONObject("order_data").getJSONObject("bonusData").getString("client_bonus_balance ")));
                            } else {
                                cityTariff.setMaxPayment(100);
                            }
                        } else {
                            cityTariff.setMaxPayment(Double.valueOf(jsonEvent.getData().getJSONObject("result").getJSONObject("order_data").getJSONObject("bonusData").getString("max_payment")));
                        }

                        // The client bonus balance is floored to a whole number: 123.7 becomes
                        // 123.
                        cityTariff.setClientBonusBalance(Math.floor(Double.valueOf(jsonEvent.getData().getJSONObject("result").getJSONObject("order_data").getJSONObject("bonusData").getString("client_bonus_balance "))));
                        cityTariff.setBonusId(jsonEvent.getData().getJSONObject("result").getJSONObject("order_data").getJSONObject("bonusData").getString("bonus_id"));
                        cityTariff.setPaymentMethod(jsonEvent.getData().getJSONObject("result").getJSONObject("order_data").getJSONObject("bonusData").getString("payment_method"));
                        cityTariff.setMaxPaymentType(jsonEvent.getData().getJSONObject("result").getJSONObject("order_data").getJSONObject("bonusData").getString("max_payment_type"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {

                    cityTariff.setBonusPayment(false);
                }

                // Saves the tariff, so the bonus settings persist whether bonus was switched on or
                // off.
                cityTariff.save();

                // Only a fixed-price update replaces the order cost on the activity's current
                // order, with costData.summary_cost.
                if (jsonEvent.getData().getJSONObject("result").getJSONObject("order_data").getJSONObject("costData").getInt("is_fix") == 1) {

                    ((WorkShiftActivity) getActivity()).getCurrentOrder().setCostOrder(Double.valueOf(jsonEvent.getData().getJSONObject("result").getJSONObject("order_data").getJSONObject("costData").getString("summary_cost")));
                }

                EventBus.getDefault().post(new TaximeterModeEvent(3, AppConstants.STATUS_COMPLETED_PAID));

                curOrder.save();

                // Copies the refreshed address and tariff data from the active-order record back
                // into the fragment's order.
                order.setAddress(curOrder.getAddress());
                order.setTariffData(curOrder.getTariffData());

                double disCityInOrder = ((WorkShiftActivity) getActivity()).getCurrentOrder().getDisCityInOrder();
                double disTrackInOrder = ((WorkShiftActivity) getActivity()).getCurrentOrder().getDisTrackInOrder();

                if (order.getStartPoint().equals("in")) {

                    if (cityTariff.getAccrual().equals("DISTANCE") || cityTariff.getAccrual().equals("MIXED") || cityTariff.getAccrual().equals("INTERVAL")) {

                        if (cityTariff.getPlantingInclude() + disCityInOrder >= 0) {
                        }
                    }

                } else {

                    if (trackTariff.getAccrual().equals("DISTANCE") || trackTariff.getAccrual().equals("MIXED") || trackTariff.getAccrual().equals("INTERVAL")) {
                        if (trackTariff.getPlantingInclude() + disTrackInOrder >= 0) {
                        }
                    }
                }

                // Releases the calculator and stops the taximeter before switching the activity to
                // stage 2 and posting IndexHolder(2).
                EventBus.getDefault().post(new CalculatorReleaseEvent());
                EventBus.getDefault().post(new StopTaximeterEvent("close"));

                ((WorkShiftActivity) getActivity()).setCurrentOrder(order);
                ((WorkShiftActivity) getActivity()).setCurOrder(curOrder);
                ((WorkShiftActivity) getActivity()).setStageOrder(2);
                ((WorkShiftActivity) getActivity()).onNavigationDrawerItemSelected(1);
                EventBus.getDefault().post(new IndexHolder(2));
            }
        } catch (JSONException | NullPointerException | NumberFormatException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Result of a status request delivered as a network event. It first cancels the timeout so no
     * poll follows.
     */
    @Subscribe
    public void onEvent(NetworkRequestResultEvent networkRequestResultEvent) {

        countDownTimer.cancel();

        Log.d("OPS_PAID", "NetworkRequestResult " + networkRequestResultEvent.getResult() + " " + networkRequestResultEvent.getCode());

        // Only an OK or EMPTY_DATA_IN_DATABASE result with a code other than 1 reaches the
        // declined-payment handling. Code 1 or EMPTY_DATA_IN_DATABASE leaves the screen unchanged
        // here, and completion runs in the RequestResultEvent and OrderStatusEvent handlers.
        if (networkRequestResultEvent.getResult().equals("OK") || networkRequestResultEvent.getResult().equals("EMPTY_DATA_IN_DATABASE")) {

            if (networkRequestResultEvent.getCode() != 1 && !networkRequestResultEvent.getResult().equals("EMPTY_DATA_IN_DATABASE")) {

                if (networkRequestResultEvent.getResult().equals("FAIL")) {

                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            nextButton.setEnabled(true);
                            payButton.setEnabled(true);
                            noPaidButton.setEnabled(true);
                            noCashButton.setEnabled(true);
                            updateCostButton.setEnabled(true);

                            nextButton.setTextColor(getResources().getColor(R.color.green));
                            payButton.setTextColor(getResources().getColor(R.color.green));
                            noPaidButton.setTextColor(getResources().getColor(R.color.red));
                            noCashButton.setTextColor(getResources().getColor(R.color.green));
                        }
                    });
                } else {

                    // Same declined-payment handling as the RequestResultEvent handler. The
                    // order falls back to cash, and the replacement 15-second timer only clears
                    // requestId and re-enables the buttons when a later attempt runs out.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // New Timer

                            countDownTimer = new CountDownTimer(15000, 1000) {

                                public void onTick(long millisUntilFinished) {
                                }

                                public void onFinish() { // Timeout

                                    try {

                                        requestId = "";
                                        nextButton.setEnabled(true);
                                        payButton.setEnabled(true);
                                        noPaidButton.setEnabled(true);
                                        noCashButton.setEnabled(true);
                                        updateCostButton.setEnabled(true);

                                        nextButton.setTextColor(getResources().getColor(R.color.green));
                                        payButton.setTextColor(getResources().getColor(R.color.green));
                                        noPaidButton.setTextColor(getResources().getColor(R.color.red));
                                        noCashButton.setTextColor(getResources().getColor(R.color.green));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            };

                            ToastUtils.show(getActivity(), getString(R.string.toast_paid_false));

                            // Switches the saved order to CASH, so the cash layout shown below
                            // matches its stored payment type.
                            order.setTypeCost("CASH");
                            order.save();

                            nextButton.setEnabled(true);
                            payButton.setEnabled(true);
                            noPaidButton.setEnabled(true);
                            noCashButton.setEnabled(true);
                            updateCostButton.setEnabled(true);

                            rootView.findViewById(R.id.linearlayout_cash).setVisibility(View.VISIBLE);
                            if(settings.getString("show_did_not_pay_button").equals("0")) {

                                noPaidButton.setVisibility(View.GONE);
                            } else {

                                noPaidButton.setVisibility(View.VISIBLE);
                            }
                            rootView.findViewById(R.id.textview_finishorder_cash).setVisibility(View.VISIBLE);
                            noCashButton.setVisibility(View.GONE);

                            nextButton.setTextColor(getResources().getColor(R.color.green));
                            payButton.setTextColor(getResources().getColor(R.color.green));
                            noPaidButton.setTextColor(getResources().getColor(R.color.red));
                            noCashButton.setTextColor(getResources().getColor(R.color.green));
                        }
                    });
                }
            }
        } else if (networkRequestResultEvent.getResult().equals("OK")) {

            curOrder.setStage(2);
            curOrder.save();

            EventBus.getDefault().post(new CalculatorReleaseEvent());
            EventBus.getDefault().post(new StopTaximeterEvent("close"));

            ((WorkShiftActivity) getActivity()).setCurrentOrder(order);
            ((WorkShiftActivity) getActivity()).setCurOrder(curOrder);
            ((WorkShiftActivity) getActivity()).setStageOrder(1);
            ((WorkShiftActivity) getActivity()).onNavigationDrawerItemSelected(1);
        } else {

            // Any other result re-enables all five buttons so the driver can retry.
            nextButton.setEnabled(true);
            payButton.setEnabled(true);
            noPaidButton.setEnabled(true);
            noCashButton.setEnabled(true);
            updateCostButton.setEnabled(true);
        }
    }

    /**
     * Result pushed for a request id. It is accepted only when the id equals requestId, with
     * requestType deciding between completion ("res") and return to execution ("back"). The
     * timeout is cancelled first.
     */
    @Subscribe
    public void onEvent(RequestResultEvent networkMessageContent) {

        try {
            countDownTimer.cancel();

            Log.d("OPS_PAID", "PushOrderEvent " + networkMessageContent.getRequestId() + " " + networkMessageContent.getCode() + " " + networkMessageContent.getStatus());

            // EMPTY_DATA_IN_DATABASE counts like code 1 here, so it completes the order as well.
            if ((networkMessageContent.getStatus().equals("OK") || networkMessageContent.getStatus().equals("EMPTY_DATA_IN_DATABASE")) && networkMessageContent.getRequestId().equals(requestId) && requestType.equals("res")) {

                Log.d("ORDER_STATUS", "PushResponeEvent " + networkMessageContent.getRequestId() + " " + networkMessageContent.getCode());

                if (networkMessageContent.getCode() != 1 && !networkMessageContent.getStatus().equals("EMPTY_DATA_IN_DATABASE")) {

                    if (networkMessageContent.getStatus().equals("FAIL")) {

                        Log.d("OPS_PAID", "2");

                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                nextButton.setEnabled(true);
                                payButton.setEnabled(true);
                                noPaidButton.setEnabled(true);
                                noCashButton.setEnabled(true);
                                updateCostButton.setEnabled(true);

                                nextButton.setTextColor(getResources().getColor(R.color.green));
                                payButton.setTextColor(getResources().getColor(R.color.green));
                                noPaidButton.setTextColor(getResources().getColor(R.color.red));
                                noCashButton.setTextColor(getResources().getColor(R.color.green));
                            }
                        });
                    } else {

                        Log.d("OPS_PAID", "3");

                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                // New Timer

                                countDownTimer = new CountDownTimer(15000, 1000) {

                                    public void onTick(long millisUntilFinished) {
                                    }

                                    @Override
                                    public void onFinish() { // Timeout

                                        try {

                                            requestId = "";
                                            nextButton.setEnabled(true);
                                            payButton.setEnabled(true);
                                            noPaidButton.setEnabled(true);
                                            noCashButton.setEnabled(true);
                                            updateCostButton.setEnabled(true);

                                            nextButton.setTextColor(getResources().getColor(R.color.green));
                                            payButton.setTextColor(getResources().getColor(R.color.green));
                                            noPaidButton.setTextColor(getResources().getColor(R.color.red));
                                            noCashButton.setTextColor(getResources().getColor(R.color.green));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };

                                ToastUtils.show(getActivity(), getString(R.string.toast_paid_false));

                                // The declined payment turns the order into a cash order and saves
                                // it. The cash layout and cash text appear, the no-cash button
                                // hides, and the not-paid button again follows
                                // show_did_not_pay_button.
                                order.setTypeCost("CASH");
                                order.save();

                                nextButton.setEnabled(true);
                                payButton.setEnabled(true);
                                noPaidButton.setEnabled(true);
                                noCashButton.setEnabled(true);
                                updateCostButton.setEnabled(true);

                                rootView.findViewById(R.id.linearlayout_cash).setVisibility(View.VISIBLE);
                                if(settings.getString("show_did_not_pay_button").equals("0")) {

                                    noPaidButton.setVisibility(View.GONE);
                                } else {

                                    noPaidButton.setVisibility(View.VISIBLE);
                                }
                                rootView.findViewById(R.id.textview_finishorder_cash).setVisibility(View.VISIBLE);
                                noCashButton.setVisibility(View.GONE);

                                nextButton.setTextColor(getResources().getColor(R.color.green));
                                payButton.setTextColor(getResources().getColor(R.color.green));
                                noPaidButton.setTextColor(getResources().getColor(R.color.red));
                                noCashButton.setTextColor(getResources().getColor(R.color.green));
                            }
                        });
                    }
                } else { // Code 1

                    // Successful completion. The raw calculation must be sent before the
                    // active-order record is deleted and the activity's order is cleared, because
                    // it reads the order, the provider and the rendered price.
                    Log.d("OPS_PAID", "1");

                    sendOrderCalculation();

                    CurOrder.deleteByDriver(driver);
                    // Clears the stored parking option so the next order starts without it.
                    PrefsStore orderOptionsStore = new PrefsStore(getActivity());
                    orderOptionsStore.putString("parking", "");

                    EventBus.getDefault().post(new CalculatorReleaseEvent());
                    EventBus.getDefault().post(new StopTaximeterEvent("close"));

                    ((WorkShiftActivity) getActivity()).setCurrentOrder(null);
                    ((WorkShiftActivity) getActivity()).setCurOrder(null);
                    ((WorkShiftActivity) getActivity()).setStageOrder(0);
                    ((WorkShiftActivity) getActivity()).setOrderStatus(0);

                    EventBus.getDefault().post(new IndexHolder(0));
                    // If the fragment is stopped when the order completes, pendingCompletion makes
                    // onStart run the navigation and show the completion dialog once the screen
                    // is visible again.
                    if (lifecycleState.equals("onStop")) {
                        pendingCompletion = 1;
                    } else {
                        ((WorkShiftActivity) getActivity()).onNavigationDrawerItemSelected(1);

                        (new OrderCompleteDialog()).show(getActivity().getSupportFragmentManager(), "dialogFragment_completed");
                    }
                }
            } else if (networkMessageContent.getStatus().equals("OK") && networkMessageContent.getRequestId().equals(requestId) && requestType.equals("back")) {

                // Back to execution: the active order moves to stage 2 and the activity to stage
                // 1, keeping the same order objects.
                curOrder.setStage(2);
                curOrder.save();

                EventBus.getDefault().post(new CalculatorReleaseEvent());
                EventBus.getDefault().post(new StopTaximeterEvent("close"));

                ((WorkShiftActivity) getActivity()).setCurrentOrder(order);
                ((WorkShiftActivity) getActivity()).setCurOrder(curOrder);
                ((WorkShiftActivity) getActivity()).setStageOrder(1);
                ((WorkShiftActivity) getActivity()).onNavigationDrawerItemSelected(1);
            } else {

                // Replies with a different request id, an "update_fare" type or a failing status
                // only re-enable the buttons.
                nextButton.setEnabled(true);
                payButton.setEnabled(true);
                noPaidButton.setEnabled(true);
                noCashButton.setEnabled(true);
                updateCostButton.setEnabled(true);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Subscribe
    public void onEvent(OrderStatusEvent networkOrderStatusEvent) {

        try {
            Log.d("OPS_PAID", "NetworkOrderStatusEvent " + networkOrderStatusEvent.getCode() + " " + networkOrderStatusEvent.getResult());

            // Codes 0 and 2 with OK run the same completion flow as code 1 in the
            // RequestResultEvent handler. This handler does not check requestId.
            if ((networkOrderStatusEvent.getCode() == 0 || networkOrderStatusEvent.getCode() == 2) && networkOrderStatusEvent.getResult().equals("OK")) {

                sendOrderCalculation();

                // A failed delete is printed and does not stop the rest of the completion.
                try {
                    CurOrder.deleteByDriver(driver);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                PrefsStore orderOptionsStore = new PrefsStore(getActivity());
                orderOptionsStore.putString("parking", "");

                EventBus.getDefault().post(new CalculatorReleaseEvent());
                EventBus.getDefault().post(new StopTaximeterEvent("close"));

                ((WorkShiftActivity) getActivity()).setCurrentOrder(null);
                ((WorkShiftActivity) getActivity()).setCurOrder(null);
                ((WorkShiftActivity) getActivity()).setStageOrder(0);
                ((WorkShiftActivity) getActivity()).setOrderStatus(0);

                EventBus.getDefault().post(new IndexHolder(0));
                // The same deferral as the RequestResultEvent completion: a stopped fragment sets
                // pendingCompletion instead of navigating.
                if (lifecycleState.equals("onStop")) {
                    pendingCompletion = 1;
                } else {
                    ((WorkShiftActivity) getActivity()).onNavigationDrawerItemSelected(1);

                    (new OrderCompleteDialog()).show(getActivity().getSupportFragmentManager(), "dialogFragment_completed");
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads the raw trip measurements and prices as "set_order_raw_calc". If print_check is "1"
     * it prints a receipt, then starts SendRouteService for the order. Any exception, such as
     * unparsable interval or tariff JSON, is printed and skips all later steps.
     */
    private void sendOrderCalculation() {

        Map<String, String> orderCalcRequestParams = new LinkedHashMap<>();

        try {

            Log.d("SEND_ROUTE_STEP", "2");

            JSONObject resultJsonObject = new JSONObject();
            // Interval prices are summed into priceCityInOrder and priceTrackInOrder, and the raw
            // arrays are also sent as arrayIntervalCity and arrayIntervalTrack.
            JSONArray intervalCityJsonArray = new JSONArray(order.getIntervalCityJson());
            JSONArray intervalTrackJsonArray = new JSONArray(order.getIntervalTrackJson());
            double intervalSumPriceCity = 0;
            double intervalSumPriceTrack = 0;

            try {

                for (int i = 0; i < intervalCityJsonArray.length(); i++) {

                    intervalSumPriceCity += intervalCityJsonArray.getJSONObject(i).getDouble("price");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {

                for (int i = 0; i < intervalTrackJsonArray.length(); i++) {

                    intervalSumPriceTrack += intervalTrackJsonArray.getJSONObject(i).getDouble("price");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Times are sent in milliseconds and distances as stored, unrounded, unlike the
            // details JSON.
            resultJsonObject.put("timeWaitCityInOrder", order.getTimeWaitCityInOrder());
            resultJsonObject.put("timeWaitTrackInOrder", order.getTimeWaitTrackInOrder());
            resultJsonObject.put("timeWaitCityClient", order.getTimeWaitCityClient());
            resultJsonObject.put("timeWaitTrackClient", order.getTimeWaitTrackClient());
            resultJsonObject.put("timeCityInOrder", order.getTimeCityInOrder());
            resultJsonObject.put("timeTrackInOrder", order.getTimeTrackInOrder());
            resultJsonObject.put("timeCityOutOrder", order.getTimeCityOutOrder());
            resultJsonObject.put("timeTrackOutOrder", order.getTimeTrackOutOrder());
            resultJsonObject.put("timeFreeInOrder", order.getTimeFreeInOrder());

            resultJsonObject.put("disCityInOrder", order.getDisCityInOrder());
            resultJsonObject.put("disTrackInOrder", order.getDisTrackInOrder());
            resultJsonObject.put("disCityOutOrder", order.getDisCityOutOrder());
            resultJsonObject.put("disTrackOutOrder", order.getDisTrackOutOrder());

            resultJsonObject.put("priceCityInOrder", order.getPriceCityInOrder() + intervalSumPriceCity);
            resultJsonObject.put("priceCityOutOrder", order.getPriceCityOutOrder());
            resultJsonObject.put("priceTrackInOrder", order.getPriceTrackInOrder() + intervalSumPriceTrack);
            resultJsonObject.put("priceTrackOutOrder", order.getPriceTrackOutOrder());
            resultJsonObject.put("priceCityWaitInOrder", order.getPriceCityWaitInOrder());
            resultJsonObject.put("priceTrackWaitInOrder", order.getPriceTrackWaitInOrder());
            resultJsonObject.put("priceClientWait", order.getPriceClientWait());

            resultJsonObject.put("arrayIntervalCity", new JSONArray(order.getIntervalCityJson()));
            resultJsonObject.put("arrayIntervalTrack", new JSONArray(order.getIntervalTrackJson()));
            resultJsonObject.put("tariff", new JSONObject(order.getTariffData()));
            resultJsonObject.put("provider", ((WorkShiftActivity) getActivity()).getProvider());

            if (order.getPromoCodeDiscount() > 0) {
                resultJsonObject.put("promo_discount_value", promoDiscountText);
                resultJsonObject.put("promo_discount_percent", order.getPromoCodeDiscount());
            }

            try {

                // Device info combines the app version code, the Android release, the manufacturer
                // and the model. A lookup failure only omits this field.
                resultJsonObject.put("device_info", "driver/" + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode + " (android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + " " + Build.MODEL + ")");
            } catch (PackageManager.NameNotFoundException | NullPointerException e) {
                e.printStackTrace();
            }

            try {

                // URLEncoder encodes spaces as "+". Replacing them with "%20" sends the JSON
                // percent-encoded, the same way as detail_order_data.
                orderCalcRequestParams.put("order_calc_data", URLEncoder.encode(resultJsonObject.toString(), "UTF-8").replace("+", "%20"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            orderCalcRequestParams.put("order_id", order.getOrderId());
            orderCalcRequestParams.put("tenant_login", service.getUri());
            orderCalcRequestParams.put("worker_login", driver.getCallsign());

            getSpiceManager().execute(new SetOrderRequest(getActivity(), orderCalcRequestParams, driver.getSecretCode(), "set_order_raw_calc"), new OrderRouteListener("set_order_raw_calc", "empty", order));

            // The receipt uses the price text currently rendered in textview_reportorder_cost, the
            // service currency and the service's order id.
            if (settings.getString("print_check").equals("1")) { // 1 - Включен отчет о поездке

                ((WorkShiftActivity) getActivity()).printReceipt(((HtmlTextView) rootView.findViewById(R.id.textview_reportorder_cost)).getText().toString(), service.getCurrency(), order.getOrderIdService());
            }

            // Starts the route upload service with the service URI and order id as extras.
            Intent intent = new Intent(getActivity().getApplicationContext(), SendRouteService.class);
            getActivity().startService(intent.putExtra("uri", service.getUri()).putExtra("order_id", order.getOrderId()));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels any running timeout, so no poll fires after the view is gone, and unregisters from
     * EventBus, matching the register in onCreateView.
     */
    @Override
    public void onDestroyView() {

        countDownTimer.cancel();
        EventBus.getDefault().unregister(this);

        super.onDestroyView();
    }

    @Override
    public void onStart() {

        super.onStart();

        lifecycleState = "onStart";

        // Runs the navigation and the completion dialog that were deferred while the fragment was
        // stopped, then clears the flag so they run once.
        if (pendingCompletion == 1) { // Если завершение заказа происходило в фоновом режиме
            pendingCompletion = 0;
            ((WorkShiftActivity) getActivity()).onNavigationDrawerItemSelected(1);

            (new OrderCompleteDialog()).show(getActivity().getSupportFragmentManager(), "dialogFragment_completed");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Recorded after super.onStop, so later completions are deferred until onStart.
        lifecycleState = "onStop";
    }

    /**
     * Formats a cost with at least one integer digit and exactly two decimals in the English
     * locale. For example, 12.5 gives "12.50" and 0.004 gives "0.00".
     */
    private String formatCost(double cost) {

        DecimalFormat formatter = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH);
        formatter.applyPattern("##0.00");
        String formatted = formatter.format(cost).replace(",", ".");

        return formatted;
    }

    /**
     * Formats milliseconds as minutes and remaining seconds: 125000 ms gives "2 <min>, 5 <sec>",
     * with the unit words from string resources. Zero or negative input is clamped to 0.
     */
    private String formatDuration(long duration) {

        String formatted;

        if (duration > 0) {

            formatted = String.format(Locale.ENGLISH, "%d " + getString(R.string.text_time_min_small) + ", %d " + getString(R.string.text_time_sec_small), TimeUnit.MILLISECONDS.toMinutes(duration), TimeUnit.MILLISECONDS.toSeconds(duration) -
                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));
        } else {

            duration = 0;
            formatted = String.format(Locale.ENGLISH, "%d " + getString(R.string.text_time_min_small) + ", %d " + getString(R.string.text_time_sec_small), TimeUnit.MILLISECONDS.toMinutes(duration), TimeUnit.MILLISECONDS.toSeconds(duration) -
                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));
        }

        return formatted;
    }

    // Counts the route points after "A" that carry a confirmation code and compares them with the stored codes
    private boolean areConfirmationCodesComplete() {

        boolean complete = false;

        try {

            settings = new PrefsStore(getActivity());
            // Reads the address JSON of the active-order record; a JSONException here makes the
            // method return false.
            JSONObject dataJson = new JSONObject(curOrder.getAddress());
            int count = 0;
            JSONArray jsonArray;

            try {

                jsonArray = new JSONArray();
                Log.d("OPS_PAID_CONFIRM", dataJson.toString());
                Log.d("OPS_PAID_CONFIRM", settings.getString("confirm_codes"));
                // Stored confirmation codes are a JSON array in the confirm_codes setting; a
                // missing or unparsable value counts as an empty array.
                jsonArray = new JSONArray(settings.getString("confirm_codes"));
            } catch (Exception e) {
                e.printStackTrace();
                jsonArray = new JSONArray();
            }

            // Counts points B to Z whose address object has a confirmation_code. A missing point
            // or code throws inside the loop and is simply not counted.
            for (String c : letters) {

                if (!c.equals("A")) {

                    try {

                        dataJson.getJSONObject(c).getString("confirmation_code");
                        count++;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            Log.d("OPS_PAID_CONFIRM", "countAddresses: " + count);

            // Complete when every coded point has a stored code, or when no point needs one. For
            // example, B and C with codes and two stored entries gives true; one stored entry
            // gives false.
            if (count == jsonArray.length() || count == 0) {

                complete = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return complete;
    }

    /**
     * Sends status AppConstants.STATUS_COMPLETED_PAID with the detailed breakdown, then waits for a
     * result event or the timeout.
     */
    private void sendPaidRequest() {

        getLogger().info(this.getClass().getSimpleName() + " onClick btnPaid");

        // Buttons are disabled and greyed for the duration of the request, as in the Next handler.
        nextButton.setEnabled(false);
        payButton.setEnabled(false);
        noPaidButton.setEnabled(false);
        noCashButton.setEnabled(false);
        updateCostButton.setEnabled(false);

        nextButton.setTextColor(subscribeTextColor.data);
        payButton.setTextColor(subscribeTextColor.data);
        noPaidButton.setTextColor(subscribeTextColor.data);
        noCashButton.setTextColor(subscribeTextColor.data);

        lastStatusId = AppConstants.STATUS_COMPLETED_PAID;

        requestParams = new LinkedHashMap<>();
        try {
            // Attaches the percent-encoded details JSON. Building it also saves the order, so the
            // details match the stored final cost.
            requestParams.put("detail_order_data", URLEncoder.encode(buildOrderDetailsJson(order).toString(), "UTF-8").replace("+", "%20"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        requestParams.put("order_id", order.getOrderId());
        requestParams.put("status_new_id", AppConstants.STATUS_COMPLETED_PAID);
        requestParams.put("tenant_login", service.getUri());
        requestParams.put("worker_login", driver.getCallsign());

        // The timer starts before the new requestId is assigned. The poll in onFinish runs much
        // later and reads the id current at that time.
        countDownTimer.start();

        UUID newUUID = UUID.randomUUID();
        requestId = newUUID.toString();
        requestType = "res";

        getSpiceManager().execute(new SetOrderStatusRequest(getActivity(), requestParams, driver.getSecretCode(), requestId), new OrderStatusListener("res"));
    }

    /**
     * Same as sendPaidRequest with status AppConstants.STATUS_COMPLETED_NO_CASH.
     */
    private void sendPaidNoCashRequest() {

        getLogger().info(this.getClass().getSimpleName() + " onClick btnPaidNoCash");

        nextButton.setEnabled(false);
        payButton.setEnabled(false);
        noPaidButton.setEnabled(false);
        noCashButton.setEnabled(false);
        updateCostButton.setEnabled(false);

        nextButton.setTextColor(subscribeTextColor.data);
        payButton.setTextColor(subscribeTextColor.data);
        noPaidButton.setTextColor(subscribeTextColor.data);
        noCashButton.setTextColor(subscribeTextColor.data);

        // Marks the no-cash completion as the last status sent.
        lastStatusId = AppConstants.STATUS_COMPLETED_NO_CASH;

        requestParams = new LinkedHashMap<>();
        try {
            requestParams.put("detail_order_data", URLEncoder.encode(buildOrderDetailsJson(order).toString(), "UTF-8").replace("+", "%20"));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        requestParams.put("order_id", order.getOrderId());
        requestParams.put("status_new_id", AppConstants.STATUS_COMPLETED_NO_CASH);
        requestParams.put("tenant_login", service.getUri());
        requestParams.put("worker_login", driver.getCallsign());

        countDownTimer.start();

        UUID newUUID = UUID.randomUUID();
        requestId = newUUID.toString();
        requestType = "res";

        // Records the request id and a disabled state on the activity, so a recreated fragment
        // restores both in onCreateView and can still match the reply.
        getSpiceManager().execute(new SetOrderStatusRequest(getActivity(), requestParams, driver.getSecretCode(), requestId), new OrderStatusListener("res"));
        ((WorkShiftActivity) getActivity()).uuidPay = requestId;
        ((WorkShiftActivity) getActivity()).btnActive = false;
    }


    /**
     * Same flow as sendPaidRequest with status AppConstants.codeNotPaid. Unlike the no-cash
     * request, it does not record the request on the activity.
     */
    private void sendNotPaidRequest() {

        getLogger().info(this.getClass().getSimpleName() + " onClick btnNPaid");

        nextButton.setEnabled(false);
        payButton.setEnabled(false);
        noPaidButton.setEnabled(false);
        noCashButton.setEnabled(false);
        updateCostButton.setEnabled(false);

        nextButton.setTextColor(subscribeTextColor.data);
        payButton.setTextColor(subscribeTextColor.data);
        noPaidButton.setTextColor(subscribeTextColor.data);
        noCashButton.setTextColor(subscribeTextColor.data);

        lastStatusId = AppConstants.codeNotPaid;

        requestParams = new LinkedHashMap<>();
        try {
            requestParams.put("detail_order_data", URLEncoder.encode(buildOrderDetailsJson(order).toString(), "UTF-8").replace("+", "%20"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        requestParams.put("order_id", order.getOrderId());
        requestParams.put("status_new_id", AppConstants.codeNotPaid);
        requestParams.put("tenant_login", service.getUri());
        requestParams.put("worker_login", driver.getCallsign());

        // Starts the timeout, then tags the request with a new id and the "res" type, so its reply
        // goes through the completion branch.
        countDownTimer.start();

        UUID newUUID = UUID.randomUUID();
        requestId = newUUID.toString();
        requestType = "res";

        getSpiceManager().execute(new SetOrderStatusRequest(getActivity(), requestParams, driver.getSecretCode(), requestId), new OrderStatusListener("res"));
    }
}
