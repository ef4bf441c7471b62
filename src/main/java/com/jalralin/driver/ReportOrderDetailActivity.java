/*
 * Shows a driver the report for one finished order. It loads the Order whose id the launching
 * intent carries, works out the price shown in the header, builds an itemised cost breakdown, and
 * lists the pickup point, the later route points and the order's extra options. onCreate does
 * nearly all of this in one pass. It reads the city and track tariffs and the tariff JSON stored
 * on the order, then sends fixed-price orders through addOrderCharges and all others through the
 * metered branches. Each branch queues DetailLine rows, which are inflated into finishContainer in
 * the order they were added. The screen stays registered with EventBus while alive, so a
 * CloseReportsEvent closes it, and a button shows the order's tariff in a dialog.
 */
package com.jalralin.driver;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalralin.driver.events.CloseReportsEvent;
import com.jalralin.driver.fragments.TariffDialog;
import com.jalralin.driver.helper.AppConstants;
import com.jalralin.driver.helper.NumberFormatter;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.helper.PromoCalculator;
import com.jalralin.driver.helper.RubleSpan;
import com.jalralin.driver.models.ClientTariff;
import com.jalralin.driver.models.Order;
import com.jalralin.driver.models.Parking;
import com.jalralin.driver.models.Route;
import com.jalralin.driver.models.Service;
import com.jalralin.driver.util.TaxiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sufficientlysecure.htmltextview.HtmlTextView;

public class ReportOrderDetailActivity extends BaseActivity {

    /**
     * Cached from getLayoutInflater in onCreate and used to inflate every breakdown row, every
     * extra route point and every row of options.
     */
    private LayoutInflater inflater;
    /**
     * Breakdown rows queued by onCreate and addOrderCharges. They become views only once, after
     * every cost branch has added its rows, so rows appear on screen in the order they were added.
     */
    private List<DetailLine> detailLines;
    /**
     * Holds one inflated row per DetailLine. It is cleared before filling, so only the rows from
     * detailLines are shown.
     */
    private LinearLayout finishContainer;
    /**
     * Taken from the App instance and used only to look up the parking zone for the surcharge.
     */
    private Service service;
    /**
     * Set only when parking surcharges are enabled for the order and the lookup at the last route
     * point succeeds; otherwise it stays null.
     */
    private Parking parking;
    Order order;
    /**
     * The tariffDataCity and tariffDataTrack objects under tariffInfo in the order's stored tariff
     * JSON. They supply the per-distance, per-minute and wait prices shown in row labels and used
     * in row amounts. If parsing fails they stay null. Every row that reads them then throws a
     * NullPointerException that the surrounding catch swallows, so that row is left out.
     */
    JSONObject cityTariffData, trackTariffData;
    ClientTariff cityTariff;
    ClientTariff trackTariff;
    /**
     * Created once in onCreate and reused to build the dialog body each time the tariff button is
     * tapped.
     */
    TariffDialog reportFragment;

    /**
     * Resolved from the theme attributes text_main and text_subscribe. Their data is formatted as
     * a six-digit hex colour for HTML font tags: the secondary colour for quantities and
     * struck-through prices, the main colour for amounts. For example, data 0xFF212121 masked with
     * 0xFFFFFF gives "#212121", dropping the alpha byte.
     */
    TypedValue mMainColor;
    TypedValue mSubsctibeColor;

    /**
     * Amount written off by bonuses and amount saved by a promo code, stored as text. Both stay
     * empty until a discount branch fills them.
     */
    String writtenOffText = "", promoDiscountText = "";
    /**
     * Milliseconds of client waiting in the city and on the track, summed only when the
     * client-wait price is positive.
     */
    long beforeWaitMillis = 0;
    private ViewGroup rootView;

    /**
     * Keys for the route points after A in the order's address JSON, tried in this order. A letter
     * missing from the JSON is skipped, so a gap does not stop later letters from being shown.
     */
    private String[] sourceLetters = new String[]{"B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O",
            "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    /**
     * Cost the header starts from: the order's final cost, rounded by the order's rounding step
     * and type, then surcharged for parking when that is enabled. The bonus display in
     * addOrderCharges also reads it, so it must be set before that call.
     */
    private double orderCost = 0;

    @SuppressLint("StringFormatInvalid")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefsStore store = new PrefsStore(getApplicationContext());
        // The theme is stored as a resource id in text form. It has to be applied before
        // setContentView so that the layout, and the attributes resolved just below, use it. A
        // value that is not an integer string makes Integer.valueOf throw.
        setTheme(Integer.valueOf(store.getString("theme")));
        setContentView(R.layout.activity_report_orderdetail);

        // First child of the activity's content frame, which is the root of
        // activity_report_orderdetail. It is handed to RubleSpan.formatPriceWithCurrency for every
        // price on the screen.
        rootView = (ViewGroup) ((ViewGroup)this.findViewById(android.R.id.content)).getChildAt(0);

        inflater = getLayoutInflater();

        mMainColor = new TypedValue();
        mSubsctibeColor = new TypedValue();
        // resolveAttribute with resolveRefs set to true follows references, so data holds the
        // final colour value rather than a reference to it.
        getTheme().resolveAttribute(R.attr.text_main, mMainColor, true);
        getTheme().resolveAttribute(R.attr.text_subscribe, mSubsctibeColor, true);

        detailLines = new ArrayList<>();
        finishContainer = findViewById(R.id.container_finish);
        // Registered here and unregistered in onDestroy, so the CloseReportsEvent handler runs
        // only while this screen exists.
        EventBus.getDefault().register(this);
        // The launching intent must carry a long extra "order_id". Without any extras, getExtras()
        // returns null and this line throws.
        order = Order.findById(getIntent().getExtras().getLong("order_id"));
        service = ((App)getApplication()).getService();

        // The order's tariff for the city area and its tariff for the track area. The city one
        // decides bonus payment and supplies the unit prices for city rows; the track one supplies
        // them for track rows.
        cityTariff = ClientTariff.findByOrderAndArea(order, "CITY");
        trackTariff = ClientTariff.findByOrderAndArea(order, "TRACK");

        try {
            // Both objects are parsed from the same stored text. A missing key or null tariff data
            // only prints the trace. If the city lookup throws, the track lookup is not reached
            // either, and both fields stay null.
            cityTariffData = (new JSONObject(order.getTariffData())).getJSONObject("tariffInfo").getJSONObject("tariffDataCity");
            trackTariffData = (new JSONObject(order.getTariffData())).getJSONObject("tariffInfo").getJSONObject("tariffDataTrack");

        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        Toolbar toolbar = findViewById(R.id.toolbar);

        // The title uses the service-side order id when it is present and falls back to the local
        // order id when it is null.
        if (order.getOrderIdService() != null)
            toolbar.setTitle("  " + getString(R.string.title_toolbar_orderdetail) + order.getOrderIdService());
        else
            toolbar.setTitle("  " + getString(R.string.title_toolbar_orderdetail) + order.getOrderId());

        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        // Shows the up arrow, which onOptionsItemSelected treats as a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Holds no order data of its own. It only builds the view from the JSON passed to
        // createView on each tap.
        reportFragment = new TariffDialog();

        ((TextView) findViewById(R.id.textview_reportorder_cost_currency)).setText(" " + RubleSpan.getCurrencySymbol(getApplicationContext()));

        // The final cost is stored as text. Double.valueOf parses it, then roundToStepValue
        // applies the order's rounding step and rounding type.
        orderCost = NumberFormatter.roundToStepValue(Double.valueOf(order.getFinalOrderCost()), order.getRounding(), order.getRoundingType());

        // When parking ratio is enabled, the parking zone that contains the last route point is
        // looked up and its surcharge applied to orderCost. Any exception, such as a missing route
        // point, leaves orderCost without a surcharge and parking null.
        if (order.getEnableParkingRatio() == 1) {
            final Route lastRoute = Route.findLastByOrder(order);
            try {
                parking = TaxiUtils.findParking(lastRoute.getLatitude(), lastRoute.getLongitude(), service);

                orderCost = TaxiUtils.applySurcharge(parking, orderCost, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Orders with fix == 1 get their header and rows from addOrderCharges. Every other value
        // takes the metered path below, which shows whichever is larger of orderCost and the
        // minimum price.
        if (order.getFix() == 1) {
            addOrderCharges(order);
        } else {

            // A cost is shown as is only when it is strictly above the minimum; an equal or lower
            // cost shows the minimum instead. For example, a cost of 150 with a minimum of 200
            // shows 200, and any bonus or promo discount is then worked out on 200.
            if (orderCost > order.getMinPrice()) {
                //Если есть право на списание бонусов
                if (cityTariff.isBonusPayment()) {
                    // Bonus payment takes precedence over a promo code. The written-off amount is
                    // the cost minus what PromoCalculator.applyPromo leaves, given the tariff's
                    // maximum payment and type, the client's bonus balance and the payment method.
                    // For example, 300 with 250 left gives 50 written off. The header shows the
                    // rounded cost struck through in the secondary colour and the remainder in
                    // green.
                    writtenOffText = NumberFormatter.formatPrice(orderCost -  PromoCalculator.applyPromo(orderCost, cityTariff.getMaxPayment(), cityTariff.getClientBonusBalance(),
                            cityTariff.getMaxPaymentType(), cityTariff.getPaymentMethod()));

                    ((HtmlTextView) findViewById(R.id.textview_reportorder_cost)).setHtmlFromString("<small><small><font color='" +
                            String.format("#%06X", (0xFFFFFF & mSubsctibeColor.data)) + "'><strike>" + NumberFormatter.roundToStep(orderCost, order.getRounding(),
                            order.getRoundingType()) + "</strike></font></small></small>  " +
                            "<font color='#2E7D32'>" + NumberFormatter.formatPrice(PromoCalculator.applyPromo(orderCost, cityTariff.getMaxPayment(), cityTariff.getClientBonusBalance(),
                            cityTariff.getMaxPaymentType(), cityTariff.getPaymentMethod())) + "</font>", new HtmlTextView.LocalImageGetter());
                    ((TextView) findViewById(R.id.textview_reportorder_cost_written_off)).setText(String.format(getString(R.string.written_off), writtenOffText));
                } else if (order.getPromoCodeDiscount() > 0) {
                    // A percent promo code is used only when bonus payment is off. The saved
                    // amount is kept in promoDiscountText, while the caption under the price shows
                    // the percentage through promo_mask followed by a percent sign. With neither
                    // discount, the header shows only the rounded cost.
                    promoDiscountText = NumberFormatter.formatPrice(orderCost - PromoCalculator.applyPercentDiscount(orderCost, order.getPromoCodeDiscount()));


                    ((HtmlTextView) findViewById(R.id.textview_reportorder_cost)).setHtmlFromString("<small><small><font color='" +
                            String.format("#%06X", (0xFFFFFF & mSubsctibeColor.data)) + "'><strike>" + NumberFormatter.roundToStep(orderCost, order.getRounding(),
                            order.getRoundingType()) + "</strike></font></small></small>  " +
                            "<font color='#2E7D32'>" + NumberFormatter.formatPrice(PromoCalculator.applyPercentDiscount(orderCost, order.getPromoCodeDiscount())) + "</font>", new HtmlTextView.LocalImageGetter());
                    ((TextView) findViewById(R.id.textview_reportorder_cost_written_off)).setText(String.format(getString(R.string.promo_mask), String.valueOf(order.getPromoCodeDiscount())) + "%");
                } else {
                    ((HtmlTextView) findViewById(R.id.textview_reportorder_cost)).setText(NumberFormatter.roundToStep(orderCost, order.getRounding(),
                            order.getRoundingType()));
                }

            } else {
                // The same three-way choice as above, applied to the minimum price. Here the
                // struck-through and plain values are the minimum price as stored, without the
                // rounding step.
                if (cityTariff.isBonusPayment()) {
                    writtenOffText = NumberFormatter.formatPrice(order.getMinPrice() - PromoCalculator.applyPromo(order.getMinPrice(), cityTariff.getMaxPayment(), cityTariff.getClientBonusBalance(),
                            cityTariff.getMaxPaymentType(), cityTariff.getPaymentMethod()));

                    ((HtmlTextView) findViewById(R.id.textview_reportorder_cost)).setHtmlFromString("<small><small><font color='" +
                            String.format("#%06X", (0xFFFFFF & mSubsctibeColor.data)) + "'><strike>" + order.getMinPrice() +
                            "</strike></font></small></small>  <font color='#2E7D32'>" + NumberFormatter.formatPrice(PromoCalculator.applyPromo(order.getMinPrice(),
                            cityTariff.getMaxPayment(), cityTariff.getClientBonusBalance(), cityTariff.getMaxPaymentType(), cityTariff.getPaymentMethod())) +
                            "</font>", new HtmlTextView.LocalImageGetter());
                    ((TextView) findViewById(R.id.textview_reportorder_cost_written_off)).setText(String.format(getString(R.string.written_off), writtenOffText));
                } else if (order.getPromoCodeDiscount() > 0) {
                    promoDiscountText = NumberFormatter.formatPrice(order.getMinPrice() - PromoCalculator.applyPercentDiscount(order.getMinPrice(),
                            order.getPromoCodeDiscount()));


                    ((HtmlTextView) findViewById(R.id.textview_reportorder_cost)).setHtmlFromString("<small><small><font color='" +
                            String.format("#%06X", (0xFFFFFF & mSubsctibeColor.data)) + "'><strike>" + order.getMinPrice() +
                            "</strike></font></small></small>  <font color='#2E7D32'>" + NumberFormatter.formatPrice(PromoCalculator.applyPercentDiscount(order.getMinPrice(),
                            order.getPromoCodeDiscount())) + "</font>", new HtmlTextView.LocalImageGetter());
                    ((TextView) findViewById(R.id.textview_reportorder_cost_written_off)).setText(String.format(getString(R.string.promo_mask), String.valueOf(order.getPromoCodeDiscount())) + "%");
                } else {
                    ((HtmlTextView) findViewById(R.id.textview_reportorder_cost)).setText(order.getMinPrice() + " ");
                }
            }

            // The boarding charge row is always added on the metered path, even when it is zero.
            // The extra-cost row follows only when its amount is positive.
            detailLines.add(new DetailLine(getString(R.string.text_reportorder_planting),
                    Html.fromHtml(RubleSpan.formatPriceWithCurrency(getApplicationContext(), rootView, String.valueOf(order.getPlantingCost())))));

            if (order.getDopCost() > 0.0)
                detailLines.add(new DetailLine(getString(R.string.text_reportorder_dop),
                        Html.fromHtml(RubleSpan.formatPriceWithCurrency(getApplicationContext(), rootView, String.valueOf(order.getDopCost())))));

            // Added only for a positive price. The row pairs getDisTrackOutOrder, rounded to three
            // decimals, with getPriceTrackOutOrder rounded to two places by formatMoney.
            if (order.getPriceTrackOutOrder() > 0.0) {
                detailLines.add(new DetailLine(getString(R.string.price_finish_outorder_dis),
                        Html.fromHtml("<font color='" + String.format("#%06X", (0xFFFFFF & mSubsctibeColor.data)) + "'>" + String.valueOf(NumberFormatter.roundToThreeDecimals(order.getDisTrackOutOrder())) + " " +
                                getString(R.string.text_dis) + "</font> <font color='" + String.format("#%06X", (0xFFFFFF & mMainColor.data)) + "'>" +
                                RubleSpan.formatPriceWithCurrency(getApplicationContext(), rootView, formatMoney(order.getPriceTrackOutOrder())) + "</font>")));
            }


            // The free allowance included in the boarding charge comes from the city tariff when
            // the start point is "in", chosen by the base cost type. In every such row the price
            // is shown as 0. MIXED adds two rows, one for included distance and one for included
            // minutes. An unrecognised type adds no allowance row.
            if (order.getStartPoint().equals("in")) {
                if (order.getTypeCostBase().equals("DISTANCE")) {
                    detailLines.add(new DetailLine(getString(R.string.text_reportorder_free), Html.fromHtml("<font color='" +
                            String.format("#%06X", (0xFFFFFF & mSubsctibeColor.data)) + "'>" + String.valueOf(cityTariff.getPlantingInclude()) + " " +
                            getString(R.string.text_dis) + "</font> <font color='" + String.format("#%06X", (0xFFFFFF & mMainColor.data)) + "'>" +
                            RubleSpan.formatPriceWithCurrency(getApplicationContext(), rootView, "0") + "</font>")));
                } else if (order.getTypeCostBase().equals("TIME")) {
                    detailLines.add(new DetailLine(getString(R.string.text_reportorder_free), Html.fromHtml("<font color='" +
                            String.format("#%06X", (0xFFFFFF & mSubsctibeColor.data)) + "'>" + String.valueOf(cityTariff.getPlantingInclude()) +
                            " " + getString(R.string.text_time_min_small) + "</font> <font color='" + String.format("#%06X", (0xFFFFFF & mMainColor.data)) +
                            "'>" + RubleSpan.formatPriceWithCurrency(getApplicationContext(), rootView, "0") + "</font>")));
                } else if (order.getTypeCostBase().equals("MIXED")) {
                    // This row colours its price with AppConstants.getBlackColorHex rather than
                    // the theme's main colour; the track DISTANCE row below does the same.
                    detailLines.add(new DetailLine(getString(R.string.text_reportorder_free), Html.fromHtml("<font color='" +
                            String.format("#%06X", (0xFFFFFF & mSubsctibeColor.data)) + "'>" + String.valueOf(cityTariff.getPlantingInclude()) + " " +
                            getString(R.string.text_dis) + "</font> <font color='" + AppConstants.getBlackColorHex(getApplicationContext()) + "'>" +
                            RubleSpan.formatPriceWithCurrency(getApplicationContext(), rootView, "0") + "</font>")));

                    detailLines.add(new DetailLine(getString(R.string.text_reportorder_free), Html.fromHtml("<font color='" +
                            String.format("#%06X", (0xFFFFFF & mSubsctibeColor.data)) + "'>" + String.valueOf(cityTariff.getPlantingIncludeTime()) +
                            " " + getString(R.string.text_time_min_small) + "</font> <font color='" + String.format("#%06X", (0xFFFFFF & mMainColor.data))
                            + "'>" + RubleSpan.formatPriceWithCurrency(getApplicationContext(), rootView, "0") + "</font>")));
                }


            } else if (order.getTypeCostTrack().equals("DISTANCE")) {
                // Any start point other than "in" takes the free allowance from the track tariff,
                // chosen by the track cost type with the same three cases.
                detailLines.add(new DetailLine(getString(R.string.text_reportorder_free), Html.fromHtml("<font color='" +
                        String.format("#%06X", (0xFFFFFF & mSubsctibeColor.data)) + "'>" + String.valueOf(trackTariff.getPlantingInclude()) +
                        " " + getString(R.string.text_dis) + "</font> <font color='" + AppConstants.getBlackColorHex(getApplicationContext()) + "'>" +
                        RubleSpan.formatPriceWithCurrency(getApplicationContext(), rootView, "0") + "</font>")));
            } else if (order.getTypeCostTrack().equals("TIME")) {
                detailLines.add(new DetailLine(getString(R.string.text_reportorder_free), Html.fromHtml("<font color='" +
                        String.format("#%06X", (0xFFFFFF & mSubsctibeColor.data)) + "'>" + String.valueOf(trackTariff.getPlantingInclude()) +
                        " " + getString(R.string.text_time_min_small) + "</font> <font color='" + String.format("#%06X", (0xFFFFFF & mMainColor.data)) + "'>" +
                        RubleSpan.formatPriceWithCurrency(getApplicationContext(), rootView, "0") + "</font>")));
            } else if (order.getTypeCostTrack().equals("MIXED")) {
                detailLines.add(new DetailLine(getString(R.string.text_reportorder_free), Html.fromHtml("<font color='" +
                        String.format("#%06X", (0xFFFFFF & mSubsctibeColor.data)) + "'>" + String.valueOf(trackTariff.getPlantingInclude())
                        + " " + getString(R.string.text_dis) + "</font> <font color='" + String.format("#%06X", (0xFFFFFF & mMainColor.data))
                        + "'>" + RubleSpan.formatPriceWithCurrency(getApplicationContext(), rootView, "0") + "</font>")));

                detailLines.add(new DetailLine(getString(R.string.text_reportorder_free), Html.fromHtml("<font color='" +
                        String.format("#%06X", (0xFFFFFF & mSubsctibeColor.data)) + "'>" + String.valueOf(trackTariff.getPlantingIncludeTime()) + " " +
                        getString(R.string.text_time_min_small) + "</font> <font color='" + String.format("#%06X", (0xFFFFFF & mMainColor.data)) + "'>" +
                        RubleSpan.formatPriceWithCurrency(getApplicationContext(), rootView, "0") + "</font>")));

            }
        }

        ((TextView) findViewById(R.id.textview_reportorder_sumdistance)).setText(String.valueOf(order.getSumDistance()) + " " + getString(R.string.text_dis));
        ((TextView) findViewById(R.id.textview_reportorder_sumtime)).setText(formatDuration(order.getSumTime()));

        // One outer try covers the whole metered breakdown. Rows that have their own try are
        // dropped one at a time when tariff data is missing. A failure in the wait rows at the end
        // goes straight to the outer catch, so the rows after it in this block are not added.
        try {
            if (order.getFix() == 0) {
                // The city part of the trip is itemised by the order's base cost type: DISTANCE,
                // TIME, FIX, MIXED or INTERVAL. The INTERVAL branch is also reached when only the
                // track type is INTERVAL, provided the base type matched none of the first four.
                if (order.getTypeCostBase().equals("DISTANCE")) {

                    try {
                        if (order.getDisCityInOrder() > 0.0) {

                            // The label reads as base, one distance unit, a slash, then the
                            // per-unit price, with the day or night price chosen by order.isDay().
                            // The amount is the city distance times that price parsed with
                            // Double.valueOf. For example, 3.5 at 20 gives 70.0 after formatMoney.
                            detailLines.add(new DetailLine(getString(R.string.text_reportorder_base) + " " + "1" + " " + getString(R.string.text_dis) + "/" +
                                    RubleSpan.formatPriceWithCurrency(getApplicationContext(), rootView, (order.isDay() ?
                                            cityTariffData.getString("next_km_price_day") : cityTariffData.getString("next_km_price_night"))),
                                    Html.fromHtml("<font color='"
                                            + String.format("#%06X", (0xFFFFFF & mSubsctibeColor.data)) + "'>" +
                                            String.valueOf(NumberFormatter.roundToThreeDecimals(order.getDisCityInOrder())) + " " + getString(R.string.text_dis)
                                            + "</font> <font color='" + String.format("#%06X", (0xFFFFFF & mMainColor.data)) + "'>" +
                                            RubleSpan.formatPriceWithCurrency(getApplicationContext(), rootView, (formatMoney(order.getDisCityInOrder() * Double.valueOf(order.isDay() ?
                                                    cityTariffData.getString("next_km_price_day") : cityTariffData.getString("next_km_price_night")))))
                                            + "</font>")));
                        }
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }
                } else if (order.getTypeCostBase().equals("TIME")) {
                    try {
                        // Added only for positive city time. tmpPrice then depends on the city
                        // tariff's billing unit, chosen by the switch.
                        if (order.getTimeCityInOrder() > 0) {
                            String timeUnit, tmpPrice = "";
                            // For the block units, a trip shorter than one block costs one block;
                            // otherwise the whole blocks from integer division plus one are
                            // charged. Example with 5_minute blocks of 300000 ms: 200000 ms
                            // divides to 0, so one block; 420000 ms gives 1 + 1 = 2 blocks times
                            // getNextTimePrice.
                            switch (cityTariff.getNextCostUnit()) {
                                case "5_minute":
                                    timeUnit = "5";
                                    if (order.getTimeCityInOrder() > 0) {
                                        if (order.getTimeCityInOrder() / 300000 == 0) {
                                            tmpPrice = cityTariff.getNextTimePrice() + "";
                                        } else {
                                            tmpPrice = NumberFormatter.formatPrice(((order.getTimeCityInOrder() / 300000) + 1) * cityTariff.getNextTimePrice());
                                        }

                                    } else {
                                        tmpPrice = "0";
                                    }
                                    break;
                                case "15_minute":
                                    timeUnit = "15";
                                    if (order.getTimeCityInOrder() > 0) {
                                        if (order.getTimeCityInOrder() / 900000 == 0) {
                                            tmpPrice = cityTariff.getNextTimePrice() + "";
                                        } else {
                                            tmpPrice = NumberFormatter.formatPrice(((order.getTimeCityInOrder() / 900000) + 1) * cityTariff.getNextTimePrice());
                                        }
                                    } else {
                                        tmpPrice = "0";
                                    }
                                    break;
                                case "30_minute":
                                    timeUnit = "30";
                                    if (order.getTimeCityInOrder() > 0) {
                                        if (order.getTimeCityInOrder() / 1800000 == 0) {
                                            tmpPrice = cityTariff.getNextTimePrice() + "";
                                        } else {
                                            tmpPrice = NumberFormatter.formatPrice(((order.getTimeCityInOrder() / 1800000) + 1) * cityTariff.getNextTimePrice());
                                        }
                                    } else {
                                        tmpPrice = "0";
                                    }
                                    break;
                                case "1_hour":
                                    timeUnit = "60";

                                    if (order.getTimeCityInOrder() > 0) {
                                        if (order.getTimeCityInOrder() / 3600000 == 0) {
                                            tmpPrice = cityTariff.getNextTimePrice() + "";
                                        } else {
                                            tmpPrice = NumberFormatter.formatPrice(((order.getTimeCityInOrder() / 3600000) + 1) * cityTariff.getNextTimePrice());
                                        }
                                    } else {
                                        tmpPrice = "0";
                                    }
                                    break;
                                // Any other unit bills per minute, pro rata, using a fractional
                                // division. For example, 90000 ms at a price of 4 gives 1.5 × 4 =
                                // 6.
                                default:
                                    timeUnit = "1";
                                    tmpPrice = NumberFormatter.formatPrice(((double) order.getTimeCityInOrder() / 60000) * (cityTariff.getNextTimePrice()));
                                    break;
                            }
                            // The label shows the block length in minutes and, as its price, the
                            // city next_km_price_day or next_km_price_night value. The quantity is
                            // the city time through formatDuration, and the amount is tmpPrice.
                            detailLines.add(new DetailLine(getString(R.string.text_reportorder_base) + " " + timeUnit + " " + getString(R.string.text_time_min_small) + "/" +
                                    RubleSpan.formatPriceWithCurrency(getApplicationContext(), rootView, (order.isDay() ?
                                            cityTariffData.getString("next_km_price_day") : cityTariffData.getString("next_km_price_night"))),
                                    Html.fromHtml("<font color='" + String.format("#%06X", (0xFFFFFF & mSubsctibeColor.data)) + "'>" + formatDuration(order.getTimeCityInOrder()) + "</font> <font color='" +
                                            String.format("#%06X", (0xFFFFFF & mMainColor.data)) + "'>" + RubleSpan.formatPriceWithCurrency(getApplicationContext(), rootView, tmpPrice) + "</font>")));
                        }
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }

                } else if (order.getTypeCostBase().equals("FIX")) {
                    // A fixed city part is listed with its stored cost, only when that cost is
                    // positive.
                    if (order.getFix() == 0 && order.getFixCityCost() > 0.0) {
                        detailLines.add(new DetailLine(getString(R.string.text_reportorder_planting_fix_city),
                                Html.fromHtml(RubleSpan.formatPriceWithCurrency(getApplicationContext(), rootView, String.valueOf(order.getFixCityCost())))));

                    }
                } else if (order.getTypeCostBase().equals("MIXED")) {

                    // MIXED lists time first and distance second, each in its own try, so missing
                    // tariff data drops only the affected row. The block arithmetic matches the
                    // TIME case, but the label price reads the _time variants of the day and night
                    // keys.
                    try {
                        if (order.getTimeCityInOrder() > 0) {
                            String timeUnit, tmpPrice = "";
                            switch (cityTariff.getNextCostUnit()) {
                                case "5_minute":
                                    timeUnit = "5";
                                    if (order.getTimeCityInOrder() > 0) {
                                        if (order.getTimeCityInOrder() / 300000 == 0) {

                                            tmpPrice = cityTariff.getNextTimePrice() + "";
                                        } else {
                                            tmpPrice = NumberFormatter.formatPrice(((order.getTimeCityInOrder() / 300000) + 1) * cityTariff.getNextTimePrice());
                                        }

                                    } else {

                                        tmpPrice = "0";
                                    }
                                    break;
                                case "15_minute":
                                    timeUnit = "15";
                                    if (order.getTimeCityInOrder() > 0) {
                                        if (order.getTimeCityInOrder() / 900000 == 0) {
                                            tmpPrice = cityTariff.getNextTimePrice() + "";
                                        } else {
                                            tmpPrice = NumberFormatter.formatPrice(((order.getTimeCityInOrder() / 900000) + 1) * cityTariff.getNextTimePrice());
                                        }
                                    } else {
                                        tmpPrice = "0";
                                    }
                                    break;
                                case "30_minute":
                                    timeUnit = "30";
                                    if (order.getTimeCityInOrder() > 0) {
                                        if (order.getTimeCityInOrder() / 1800000 == 0) {
                                            tmpPrice = cityTariff.getNextTimePrice() + "";
                                        } else {
                                            tmpPrice = NumberFormatter.formatPrice(((order.getTimeCityInOrder() / 1800000) + 1) * cityTariff.getNextTimePrice());
                                        }
                                    } else {
                                        tmpPrice = "0";
                                    }
                                    break;
                                case "1_hour":
                                    timeUnit = "60";

                                    if (order.getTimeCityInOrder() > 0) {
                                        if (order.getTimeCityInOrder() / 3600000 == 0) {
                                            tmpPrice = cityTariff.getNextTimePrice() + "";
                                        } else {
                                            tmpPrice = NumberFormatter.formatPrice(((order.getTimeCityInOrder() / 3600000) + 1) * cityTariff.getNextTimePrice());
                                        }
                                    } else {
                                        tmpPrice = "0";
                                    }
                                    break;
                                default:
                                    timeUnit = "1";
                                    tmpPrice = NumberFormatter.formatPrice(((double) order.getTimeCityInOrder() / 60000) * (cityTariff.getNextTimePrice()));
                                    break;
                            }
                            detailLines.add(new DetailLine(getString(R.string.text_reportorder_base) + " " + timeUnit + " " + getString(R.string.text_time_min_small) + "/" +
                                    RubleSpan.formatPriceWithCurrency(getApplicationContext(), rootView, (order.isDay() ?
                                            cityTariffData.getString("next_km_price_day_time") : cityTariffData.getString("next_km_price_night_time"))),
                                    Html.fromHtml("<font color='" + String.format("#%06X", (0xFFFFFF & mSubsctibeColor.data)) + "'>" + formatDuration(order.getTimeCityInOrder()) + "</font> <font color='" +
                                            String.format("#%06X", (0xFFFFFF & mMainColor.data)) + "'>" + RubleSpan.formatPriceWithCurrency(getApplicationContext(), rootView, tmpPrice) + "</font>")));
                        }
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }

                    try {
                        // The distance half of MIXED is computed exactly as in the DISTANCE case:
                        // city distance times the day or night per-distance price.
                        if (order.getDisCityInOrder() > 0) {
                            detailLines.add(new DetailLine(getString(R.string.text_reportorder_base) + " " + "1" + " " + getString(R.string.text_dis) + "/" +
                                    RubleSpan.formatPriceWithCurrency(getApplicationContext(), rootView, order.isDay() ?
                                            cityTariffData.getString("next_km_price_day") : cityTariffData.getString("next_km_price_night")),
                                    Html.fromHtml("<font color='" +
                                            String.format("#%06X", (0xFFFFFF & mSubsctibeColor.data)) + "'>" +
                                            String.valueOf(NumberFormatter.roundToThreeDecimals(order.getDisCityInOrder())) + " " + getString(R.string.text_dis) + "</font> <font color='" +
                                            String.format("#%06X", (0xFFFFFF & mMainColor.data)) + "'>" + RubleSpan.formatPriceWithCurrency(getApplicationContext(), rootView, formatMoney(order.getDisCityInOrder() * Double.valueOf(order.isDay() ?
                                            cityTariffData.getString("next_km_price_day") : cityTariffData.getString("next_km_price_night")))) + "</font>")));
                        }
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }

                } else if (order.getTypeCostBase().equals("INTERVAL") || order.getTypeCostTrack().equals("INTERVAL")) {
                    // The interval row, shown only for a positive amount, rounds
                    // getPriceIntervalInOrder with the order's rounding step and type.
                    if (order.getPriceIntervalInOrder() > 0.0) {

                        detailLines.add(new DetailLine(getString(R.string.text_price_interval),
                                Html.fromHtml(RubleSpan.formatPriceWithCurrency(getApplicationContext(), rootView, NumberFormatter.roundToStep(order.getPriceIntervalInOrder(), order.getRounding(), order.getRoundingType())))));
                    }
                }
                // The track part is itemised separately from the city part, by getTypeCostTrack,
                // and reads trackTariff and trackTariffData instead of the city ones. An INTERVAL
                // track type adds nothing in this chain; its row, if any, came from the chain
                // above.
                if (order.getTypeCostTrack().equals("DISTANCE")) {
                    try {
                        if (order.getDisTrackInOrder() > 0.0) {
                            // Same calculation as the city distance row: track distance times the
                            // day or night per-distance price from trackTariffData.
                            detailLines.add(new DetailLine(getString(R.string.text_reportorder_track) + " " + "1" + " " + getString(R.string.text_dis) + "/" +
                                    RubleSpan.formatPriceWithCurrency(getApplicationContext(), rootView, order.isDay() ?
                                            trackTariffData.getString("next_km_price_day") : trackTariffData.getString("next_km_price_night")),
                                    Html.fromHtml("<font color='" + String.format("#%06X", (0xFFFFFF & mSubsctibeColor.data)) + "'>" +
                                            String.valueOf(NumberFormatter.roundToThreeDecimals(order.getDisTrackInOrder())) + " "
                                            + getString(R.string.text_dis) + "</font> <font color='" + String.format("#%06X", (0xFFFFFF & mMainColor.data)) + "'>"
                                            + RubleSpan.formatPriceWithCurrency(getApplicationContext(), rootView, formatMoney(order.getDisTrackInOrder() * Double.valueOf(order.isDay() ?
                                            trackTariffData.getString("next_km_price_day") : trackTariffData.getString("next_km_price_night")))) + "</font>")));
                        }
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }
                } else if (order.getTypeCostTrack().equals("TIME")) {
                    try {
                        if (order.getTimeTrackInOrder() > 0) {
                            String timeUnit, tmpPrice = "";
                            // Same block arithmetic as the city case, applied to track time and
                            // the track tariff's unit and price. For example, with 1_hour blocks,
                            // 5400000 ms divides to 1, so 1 + 1 = 2 hours are charged.
                            switch (trackTariff.getNextCostUnit()) {
                                case "5_minute":
                                    timeUnit = "5";
                                    if (order.getTimeTrackInOrder() > 0) {
                                        if (order.getTimeTrackInOrder() / 300000 == 0) {
                                            tmpPrice = trackTariff.getNextTimePrice() + "";
                                        } else {
                                            tmpPrice = NumberFormatter.formatPrice(((order.getTimeTrackInOrder() / 300000) + 1) * trackTariff.getNextTimePrice());
                                        }

                                    } else {
                                        tmpPrice = "0";
                                    }
                                    break;
                                case "15_minute":
                                    timeUnit = "15";
                                    if (order.getTimeTrackInOrder() > 0) {
                                        if (order.getTimeTrackInOrder() / 900000 == 0) {
                                            tmpPrice = trackTariff.getNextTimePrice() + "";
                                        } else {
                                            tmpPrice = NumberFormatter.formatPrice(((order.getTimeTrackInOrder() / 900000) + 1) * trackTariff.getNextTimePrice());
                                        }
                                    } else {
                                        tmpPrice = "0";
                                    }
                                    break;
                                case "30_minute":
                                    timeUnit = "30";
                                    if (order.getTimeTrackInOrder() > 0) {
                                        if (order.getTimeTrackInOrder() / 1800000 == 0) {
                                            tmpPrice = trackTariff.getNextTimePrice() + "";
                                        } else {
                                            tmpPrice = NumberFormatter.formatPrice(((order.getTimeTrackInOrder() / 1800000) + 1) * trackTariff.getNextTimePrice());
                                        }
                                    } else {
                                        tmpPrice = "0";
                                    }
                                    break;
                                case "1_hour":
                                    timeUnit = "60";

                                    if (order.getTimeTrackInOrder() > 0) {
                                        if (order.getTimeTrackInOrder() / 3600000 == 0) {
                                            tmpPrice = trackTariff.getNextTimePrice() + "";
                                        } else {
                                            tmpPrice = NumberFormatter.formatPrice(((order.getTimeTrackInOrder() / 3600000) + 1) * trackTariff.getNextTimePrice());
                                        }
                                    } else {
                                        tmpPrice = "0";
                                    }
                                    break;
                                default:
                                    timeUnit = "1";
                                    // Per-minute billing of track time, pro rata at the track
                                    // tariff's next time price.
                                    tmpPrice = NumberFormatter.formatPrice(((double) order.getTimeTrackInOrder() / 60000) * (trackTariff.getNextTimePrice()));
                                    break;
                            }
                            detailLines.add(new DetailLine(getString(R.string.text_reportorder_track) + " " + timeUnit + " " + getString(R.string.text_time_min_small) + "/" +
                                    RubleSpan.formatPriceWithCurrency(getApplicationContext(), rootView, (order.isDay() ?
                                            trackTariffData.getString("next_km_price_day") : trackTariffData.getString("next_km_price_night"))),
                                    Html.fromHtml("<font color='" + String.format("#%06X", (0xFFFFFF & mSubsctibeColor.data)) + "'>" + formatDuration(order.getTimeTrackInOrder()) + "</font> <font color='" +
                                            String.format("#%06X", (0xFFFFFF & mMainColor.data)) + "'>" + RubleSpan.formatPriceWithCurrency(getApplicationContext(), rootView, tmpPrice) + "</font>")));
                        }
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }
                } else if (order.getTypeCostTrack().equals("FIX")) {
                    // A fixed track part is listed with its stored cost, only when that cost is
                    // positive.
                    if (order.getFix() == 0 && order.getFixOutCityCost() > 0.0) {
                        detailLines.add(new DetailLine(getString(R.string.text_reportorder_planting_fix_outcity),
                                Html.fromHtml(RubleSpan.formatPriceWithCurrency(getApplicationContext(), rootView, String.valueOf(order.getFixOutCityCost())))));

                    }

                } else if (order.getTypeCostTrack().equals("MIXED")) {
                    // MIXED on the track: the time row first, then the distance row, each in its
                    // own try. The time label reads the _time keys of trackTariffData.
                    try {
                        if (order.getTimeTrackInOrder() > 0) {
                            String timeUnit, tmpPrice = "";
                            switch (trackTariff.getNextCostUnit()) {
                                case "5_minute":
                                    timeUnit = "5";
                                    if (order.getTimeTrackInOrder() > 0) {
                                        if (order.getTimeTrackInOrder() / 300000 == 0) {

                                            tmpPrice = trackTariff.getNextTimePrice() + "";
                                        } else {
                                            tmpPrice = NumberFormatter.formatPrice(((order.getTimeTrackInOrder() / 300000) + 1) * trackTariff.getNextTimePrice());
                                        }

                                    } else {
                                        tmpPrice = "0";
                                    }
                                    break;
                                case "15_minute":
                                    timeUnit = "15";
                                    if (order.getTimeTrackInOrder() > 0) {
                                        if (order.getTimeTrackInOrder() / 900000 == 0) {
                                            tmpPrice = trackTariff.getNextTimePrice() + "";
                                        } else {
                                            tmpPrice = NumberFormatter.formatPrice(((order.getTimeTrackInOrder() / 900000) + 1) * trackTariff.getNextTimePrice());
                                        }
                                    } else {
                                        tmpPrice = "0";
                                    }
                                    break;
                                case "30_minute":
                                    timeUnit = "30";
                                    if (order.getTimeTrackInOrder() > 0) {
                                        if (order.getTimeTrackInOrder() / 1800000 == 0) {
                                            tmpPrice = trackTariff.getNextTimePrice() + "";
                                        } else {
                                            tmpPrice = NumberFormatter.formatPrice(((order.getTimeTrackInOrder() / 1800000) + 1) * trackTariff.getNextTimePrice());
                                        }
                                    } else {
                                        tmpPrice = "0";
                                    }
                                    break;
                                case "1_hour":
                                    timeUnit = "60";

                                    if (order.getTimeTrackInOrder() > 0) {
                                        if (order.getTimeTrackInOrder() / 3600000 == 0) {
                                            tmpPrice = trackTariff.getNextTimePrice() + "";
                                        } else {
                                            tmpPrice = NumberFormatter.formatPrice(((order.getTimeTrackInOrder() / 3600000) + 1) * trackTariff.getNextTimePrice());
                                        }
                                    } else {
                                        tmpPrice = "0";
                                    }
                                    break;
                                default:
                                    timeUnit = "1";
                                    tmpPrice = NumberFormatter.formatPrice(((double) order.getTimeTrackInOrder() / 60000) * (trackTariff.getNextTimePrice()));
                                    break;
                            }
                            detailLines.add(new DetailLine(getString(R.string.text_reportorder_track) + " " + timeUnit + " " + getString(R.string.text_time_min_small) + "/"
                                    + RubleSpan.formatPriceWithCurrency(getApplicationContext(), rootView, (order.isDay() ?
                                    trackTariffData.getString("next_km_price_day_time") :
                                    trackTariffData.getString("next_km_price_night_time"))),
                                    Html.fromHtml("<font color='" + String.format("#%06X", (0xFFFFFF & mSubsctibeColor.data)) + "'>" + formatDuration(order.getTimeTrackInOrder()) + "</font>" +
                                            " <font color='" + String.format("#%06X", (0xFFFFFF & mMainColor.data)) + "'>" + RubleSpan.formatPriceWithCurrency(getApplicationContext(), rootView, tmpPrice) + "</font>")));
                        }
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }

                    try {
                        // The distance half of track MIXED matches the track DISTANCE row.
                        if (order.getDisTrackInOrder() > 0) {
                            detailLines.add(new DetailLine(getString(R.string.text_reportorder_track) + " " + "1" + " " + getString(R.string.text_dis) + "/" +
                                    RubleSpan.formatPriceWithCurrency(getApplicationContext(), rootView, (order.isDay() ?
                                            trackTariffData.getString("next_km_price_day") : trackTariffData.getString("next_km_price_night"))),
                                    Html.fromHtml("<font color='" + String.format("#%06X", (0xFFFFFF & mSubsctibeColor.data)) + "'>" +
                                            String.valueOf(NumberFormatter.roundToThreeDecimals(order.getDisTrackInOrder())) + " " + getString(R.string.text_dis) +
                                            "</font> <font color='" + String.format("#%06X", (0xFFFFFF & mMainColor.data)) + "'>" +
                                            RubleSpan.formatPriceWithCurrency(getApplicationContext(), rootView, formatMoney(order.getDisTrackInOrder() * Double.valueOf(order.isDay() ?
                                            trackTariffData.getString("next_km_price_day") : trackTariffData.getString("next_km_price_night")))) + "</font>")));
                        }
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }
                } else if (order.getTypeCostTrack().equals("INTERVAL")) {

                }
                // City waiting during the trip. The label carries the day or night wait price per
                // minute. The amount is the wait in minutes, as a fraction from milliseconds
                // divided by 60000, times that price. For example, 150000 ms at 3 gives 2.5 × 3 =
                // 7.5.
                if (order.getTimeWaitCityInOrder() > 0) {
                    detailLines.add(new DetailLine(getString(R.string.text_reportorder_waitbase) +
                            RubleSpan.formatPriceWithCurrency(getApplicationContext(), rootView, (order.isDay() ?
                                    cityTariffData.getString("wait_price_day") : cityTariffData.getString("wait_price_night"))),
                            Html.fromHtml("<font color='" + String.format("#%06X", (0xFFFFFF & mSubsctibeColor.data)) + "'>" + formatDuration(order.getTimeWaitCityInOrder()) + "</font> " +
                                    "<font color='" + String.format("#%06X", (0xFFFFFF & mMainColor.data)) + "'>" + RubleSpan.formatPriceWithCurrency(getApplicationContext(), rootView, (formatMoney((((double) order.getTimeWaitCityInOrder() / 60000) *
                                    (Double.valueOf(order.isDay() ?
                                            cityTariffData.getString("wait_price_day") : cityTariffData.getString("wait_price_night")))))))
                                    + "</font>")));
                }
                // Track waiting, computed the same way from trackTariffData. It is skipped if the
                // city wait row above threw, because both rows share the outer try.
                if (order.getTimeWaitTrackInOrder() > 0) {
                    detailLines.add(new DetailLine(getString(R.string.text_reportorder_waittrack) +
                            RubleSpan.formatPriceWithCurrency(getApplicationContext(), rootView, (order.isDay() ?
                                    trackTariffData.getString("wait_price_day") : trackTariffData.getString("wait_price_night"))),
                            Html.fromHtml("<font color='" + String.format("#%06X", (0xFFFFFF & mSubsctibeColor.data)) + "'>" + formatDuration(order.getTimeWaitTrackInOrder()) + "</font> <font color='" +
                                    String.format("#%06X", (0xFFFFFF & mMainColor.data)) + "'>" + RubleSpan.formatPriceWithCurrency(getApplicationContext(), rootView, (formatMoney((((double) order.getTimeWaitTrackInOrder() / 60000) *
                                    (Double.valueOf(order.isDay() ?
                                            trackTariffData.getString("wait_price_day") : trackTariffData.getString("wait_price_night"))))))) + "</font>")));
                }
            } // Если не фикс
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        // Client waiting before the trip becomes one row for both areas. Only positive city and
        // track wait times are added to beforeWaitMillis, and the price shown is
        // getPriceClientWait. For example, 60000 ms in the city and 30000 ms on the track show 1
        // min, 30 sec. This row is added on both the fixed and the metered paths.
        if (order.getPriceClientWait() > 0) {
            if (order.getTimeWaitCityClient() > 0) {
                beforeWaitMillis += order.getTimeWaitCityClient();
            }
            if (order.getTimeWaitTrackClient() > 0) {
                beforeWaitMillis += order.getTimeWaitTrackClient();
            }
            detailLines.add(new DetailLine(getString(R.string.text_reportorder_beforewait),
                    Html.fromHtml("<font color='" + String.format("#%06X", (0xFFFFFF & mSubsctibeColor.data)) + "'>" + formatDuration(beforeWaitMillis)
                            + "</font> <font color='" + String.format("#%06X", (0xFFFFFF & mMainColor.data)) + "'>" +
                            RubleSpan.formatPriceWithCurrency(getApplicationContext(), rootView, formatMoney(order.getPriceClientWait())) + "</font>")));
        }

        // The rounding step and minimum price rows close every breakdown on both paths and are
        // shown as stored.
        detailLines.add(new DetailLine(getString(R.string.price_finish_round),
                Html.fromHtml(RubleSpan.formatPriceWithCurrency(getApplicationContext(), rootView, String.valueOf(order.getRounding())))));
        detailLines.add(new DetailLine(getString(R.string.price_finish_mincost),
                Html.fromHtml(RubleSpan.formatPriceWithCurrency(getApplicationContext(), rootView, String.valueOf(order.getMinPrice())))));

        // Rows are inflated only at this point, after both cost paths have finished adding them.
        // Clearing the container first ensures only the rows in detailLines appear, each with its
        // label and styled value.
        finishContainer.removeAllViews();
        for (DetailLine detailLine : detailLines) {
            View cv = inflater.inflate(R.layout.item_view_finish, null, false);
            ((TextView) cv.findViewById(R.id.textview_reportorder_label)).setText(detailLine.getLabel());
            ((TextView) cv.findViewById(R.id.textview_reportorder_info)).setText(detailLine.getValue());
            finishContainer.addView(cv);
        }

        // Any payment type other than "CASH", including null, is labelled as non-cash.
        if (order.getTypeCost() != null && order.getTypeCost().equals("CASH")) {
            ((TextView) findViewById(R.id.textview_reportorder_cash)).setText(getString(R.string.text_reportorder_cash));
        } else {
            ((TextView) findViewById(R.id.textview_reportorder_cash)).setText(getString(R.string.text_reportorder_nocash));
        }

        ((TextView) findViewById(R.id.textview_report_orderdetail_btn1)).setText(getString(R.string.text_reportorder_btn_1) + " " + order.getTariffLabel());
        // The tariff button rebuilds the order's tariff as a response-shaped JSON object and shows
        // it in an AlertDialog whose body reportFragment builds.
        findViewById(R.id.textview_report_orderdetail_btn1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The object has the shape code 0, info "OK", and a result array holding one
                // object with tariffInfo copied from the order's stored tariff data. If that data
                // fails to parse, the dialog still opens with only the keys put before the
                // failure.
                JSONObject answer = new JSONObject();

                try {
                    answer.put("code", 0);
                    answer.put("info", "OK");
                    answer.put("result", new JSONArray().put(new JSONObject().put("tariffInfo",
                            (new JSONObject(order.getTariffData())).getJSONObject("tariffInfo"))));

                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(ReportOrderDetailActivity.this);
                TextView titleTextView = new TextView(getApplicationContext());

                // The title combines the tariff label with city or track, chosen by whether the
                // start point is "in", and with day or night from order.isDay().
                String message = order.getTariffLabel() + " " + (order.getStartPoint().equals("in") ? getString(R.string.city) : getString(R.string.track))
                        + " " + (order.isDay() ? getString(R.string.day) : getString(R.string.night));
                titleTextView.setText(message);
                titleTextView.setPadding(10, 10, 10, 10);
                titleTextView.setGravity(Gravity.CENTER);
                // mMainColor.data is used directly as a colour int here, alpha included, unlike
                // the HTML strings, which mask it off.
                titleTextView.setTextColor(mMainColor.data);
                titleTextView.setTextSize(22);
                builder.setCustomTitle(titleTextView);
                // The dialog has a single exit button, which only dismisses it.
                builder.setView(reportFragment.createView(ReportOrderDetailActivity.this, answer))
                        .setPositiveButton(getString(R.string.button_exit), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();

            }
        });

        // One builder is reused for every address. setLength(0) clears it before each point, so
        // text from a previous point never carries over.
        StringBuilder addressBuilder = new StringBuilder();

        JSONObject orderDetail;
        try {
            orderDetail = new JSONObject(order.getAddress());
            addressBuilder.setLength(0);
            // Each part of point A is appended only when it is non-empty and not the text "null".
            // The order is city followed by a comma and space, then street, then house, housing,
            // porch and apartment, each prefixed with a comma and its localised label. For
            // example, city C, street S and house 5 give "C, S, " plus the house label and " 5".
            if (orderDetail.getJSONObject("A").getString("city").length() > 0
                    && !orderDetail.getJSONObject("A").getString("city").equals("null")) {
                addressBuilder.append(orderDetail.getJSONObject("A").getString("city") + ", ");
            }
            if (orderDetail.getJSONObject("A").getString("street").length() > 0
                    && !orderDetail.getJSONObject("A").getString("street").equals("null")) {
                addressBuilder.append(orderDetail.getJSONObject("A").getString("street"));
            }
            if (orderDetail.getJSONObject("A").getString("house").length() > 0
                    && !orderDetail.getJSONObject("A").getString("house").equals("null")) {
                addressBuilder.append(", " + getString(R.string.text_house) + " " + orderDetail.getJSONObject("A").getString("house"));
            }
            if (orderDetail.getJSONObject("A").getString("housing").length() > 0
                    && !orderDetail.getJSONObject("A").getString("housing").equals("null")) {
                addressBuilder.append(", " + getString(R.string.text_housing) + " " + orderDetail.getJSONObject("A").getString("housing"));
            }
            if (orderDetail.getJSONObject("A").getString("porch").length() > 0
                    && !orderDetail.getJSONObject("A").getString("porch").equals("null")) {
                addressBuilder.append(", " + getString(R.string.text_porch) + " " + orderDetail.getJSONObject("A").getString("porch"));
            }
            if (orderDetail.getJSONObject("A").getString("apt").length() > 0
                    && !orderDetail.getJSONObject("A").getString("apt").equals("null")) {
                addressBuilder.append(", " + getString(R.string.text_apt) + " " + orderDetail.getJSONObject("A").getString("apt"));
            }
            ((TextView) findViewById(R.id.textview_orderoffer_point_a)).setText(addressBuilder.toString());
            // The comment view is made visible only for a non-empty comment; otherwise it keeps
            // the visibility set in the layout.
            if (order.getComment() != null && order.getComment().length() > 0) {
                findViewById(R.id.textview_orderoffer_comment).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.textview_orderoffer_comment)).setText(order.getComment());
            }
            // Each extra point is formatted with the same rules as point A. The bare getJSONObject
            // call at the start of the try checks that the point exists. A missing letter throws
            // JSONException before anything is inflated, and the empty catch moves on to the next
            // letter.
            for (String index : sourceLetters) {
                try {
                    orderDetail.getJSONObject(index);
                    View cv = inflater.inflate(R.layout.detail_orderoffer_source, null, false);
                    addressBuilder.setLength(0);
                    if (orderDetail.getJSONObject(index).getString("city").length() > 0
                            && !orderDetail.getJSONObject(index).getString("city").equals("null")) {
                        addressBuilder.append(orderDetail.getJSONObject(index).getString("city") + ", ");
                    }
                    if (orderDetail.getJSONObject(index).getString("street").length() > 0
                            && !orderDetail.getJSONObject(index).getString("street").equals("null")) {
                        addressBuilder.append(orderDetail.getJSONObject(index).getString("street"));
                    }
                    if (orderDetail.getJSONObject(index).getString("house").length() > 0
                            && !orderDetail.getJSONObject(index).getString("house").equals("null")) {
                        addressBuilder.append(", " + getString(R.string.text_house) + " " + orderDetail.getJSONObject(index).getString("house"));
                    }
                    if (orderDetail.getJSONObject(index).getString("housing").length() > 0
                            && !orderDetail.getJSONObject(index).getString("housing").equals("null")) {
                        addressBuilder.append(", " + getString(R.string.text_housing) + " " + orderDetail.getJSONObject(index).getString("housing"));
                    }
                    if (orderDetail.getJSONObject(index).getString("porch").length() > 0
                            && !orderDetail.getJSONObject(index).getString("porch").equals("null")) {
                        addressBuilder.append(", " + getString(R.string.text_porch) + " " + orderDetail.getJSONObject(index).getString("porch"));
                    }
                    if (orderDetail.getJSONObject(index).getString("apt").length() > 0
                            && !orderDetail.getJSONObject(index).getString("apt").equals("null")) {
                        addressBuilder.append(", " + getString(R.string.text_apt) + " " + orderDetail.getJSONObject(index).getString("apt"));
                    }
                    ((TextView) cv.findViewById(R.id.textview_orderoffer_source)).setText(addressBuilder.toString());
                    ((LinearLayout) findViewById(R.id.linearlayout_orderoffer_second_source)).addView(cv);
                    // The destination section is revealed once at least one extra point is found.
                    // With only point A, it keeps the visibility set in the layout.
                    findViewById(R.id.linearlayout_orderoffer_to).setVisibility(View.VISIBLE);
                } catch (JSONException ignored) {
                }
            }
            // Options arrive as a JSON array of objects, each with a "name". They are laid out two
            // per inflated row.
            if (order.getDopOption() != null) {
                final JSONArray jsonOptions = new JSONArray(order.getDopOption());
                LinearLayout container = findViewById(R.id.linearlayout_orderoffer_options);
                View tmp = null;
                List<View> tmpList = new ArrayList<>();
                // loopCount alternates between 1 and 2. On 1, a new row is inflated and gets the
                // first name; on 2, the same row gets the second name and is queued. For example,
                // three options give one row holding options 1 and 2 and a second row holding
                // option 3 alone.
                int loopCount = 1;
                for (int i = 0; i < jsonOptions.length(); i++) {
                    JSONObject object = jsonOptions.getJSONObject(i);
                    switch (loopCount) {
                        case 1:
                            tmp = inflater.inflate(R.layout.detail_orderoffer_option, null, false);
                            ((TextView) tmp.findViewById(R.id.textview_orderoffer_option1)).setText(object.getString("name"));
                            // A row that will never get a second name is queued here, but only
                            // when it holds the last option.
                            if (i == jsonOptions.length() - 1) {
                                tmpList.add(tmp);
                            }
                            break;

                        case 2:
                            ((TextView) tmp.findViewById(R.id.textview_orderoffer_option2)).setText(object.getString("name"));
                            tmpList.add(tmp);
                            // Reset to 0 so that the increment after the switch brings it back to
                            // 1 for the next row.
                            loopCount = 0;
                            break;
                    }
                    loopCount++;
                }
                // Queued rows are added to the container in order once the whole array has been
                // read.
                for (View each : tmpList) {
                    container.addView(each);
                }
            }
        } catch (JSONException e) {
            // A parse error in the address JSON or the option array abandons everything after it:
            // point A text, the comment, extra points or options not yet filled keep their layout
            // defaults.
            e.printStackTrace();
        }
    }

    /**
     * Rounds to two decimal places by scaling by 100, applying Math.round and dividing back. For
     * example, 3.14159 becomes 314.159, then 314, then 3.14. String.valueOf keeps at least one
     * decimal, so 70 gives "70.0".
     */
    private String formatMoney(double money) {
        double price = money;
        price = (double) Math.round(price * 100) / 100;
        return String.valueOf(price);
    }

    @Override
    protected void onDestroy() {
        // Balances the register call in onCreate, so that the bus stops holding and delivering to
        // this destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Any CloseReportsEvent posted while this screen is open closes it.
     */
    @Subscribe
    public void onEvent(CloseReportsEvent event) {
        finish();
    }

    /**
     * Builds the header and rows for fixed-price orders. It must run after orderCost, cityTariff
     * and the tariff JSON fields are set in onCreate, because it reads all of them. The plain
     * total is the fixed order cost plus the client, city and track waiting charges, rounded by
     * the order's step and type. A bonus or promo discount then replaces that header text.
     */
    private void addOrderCharges(Order order) {
        // The fixed price row formats getCostOrder with formatAdaptive against the order's
        // rounding step.
        detailLines.add(new DetailLine(getString(R.string.text_reportorder_planting_fix),
                Html.fromHtml(RubleSpan.formatPriceWithCurrency(getApplicationContext(), rootView, NumberFormatter.formatAdaptive(order.getCostOrder(), order.getRounding())))));

        ((HtmlTextView) findViewById(R.id.textview_reportorder_cost)).setText(String.valueOf(NumberFormatter.roundToStepValue
                (order.getCostOrder() + order.getPriceClientWait() + order.getPriceCityWaitInOrder() + order.getPriceTrackWaitInOrder(),
                        order.getRounding(), order.getRoundingType())));
        // The same rounded total, kept as a number for the promo calculation.
        double intermediateCost =  NumberFormatter.roundToStepValue
                (order.getCostOrder() + order.getPriceClientWait() + order.getPriceCityWaitInOrder() + order.getPriceTrackWaitInOrder(),
                        order.getRounding(), order.getRoundingType());
        // The bonus branch starts from orderCost, the rounded final cost with any parking
        // surcharge, plus the three waiting charges. The written-off amount is that sum minus what
        // applyPromo leaves, and the green figure is what it leaves.
        if (cityTariff.isBonusPayment()) {
            writtenOffText = NumberFormatter.formatPrice(orderCost + order.getPriceClientWait() +
                    order.getPriceCityWaitInOrder() + order.getPriceTrackWaitInOrder() - PromoCalculator.applyPromo(orderCost + order.getPriceClientWait()
                    + order.getPriceCityWaitInOrder() + order.getPriceTrackWaitInOrder(), cityTariff.getMaxPayment(), cityTariff.getClientBonusBalance(),
                    cityTariff.getMaxPaymentType(), cityTariff.getPaymentMethod()));

            ((HtmlTextView) findViewById(R.id.textview_reportorder_cost)).setHtmlFromString("<small><small><font color='" +
                    String.format("#%06X", (0xFFFFFF & mSubsctibeColor.data)) + "'><strike>" +
                    NumberFormatter.formatPrice(orderCost + order.getPriceClientWait() + order.getPriceCityWaitInOrder() + order.getPriceTrackWaitInOrder()) + "</strike></font></small></small>  " +
                    "<font color='#2E7D32'>" + NumberFormatter.formatPrice(PromoCalculator.applyPromo(orderCost + order.getPriceClientWait() + order.getPriceCityWaitInOrder() + order.getPriceTrackWaitInOrder(),
                        cityTariff.getMaxPayment(), cityTariff.getClientBonusBalance(), cityTariff.getMaxPaymentType(), cityTariff.getPaymentMethod())) + "</font>", new HtmlTextView.LocalImageGetter());
            ((TextView) findViewById(R.id.textview_reportorder_cost_written_off)).setText(String.format(getString(R.string.written_off), writtenOffText));
        } else if (order.getPromoCodeDiscount() > 0) {
            // The promo branch works from intermediateCost. The saving is stored with
            // String.valueOf, without price formatting, and the green figure is the raw value from
            // applyPercentDiscount.
            promoDiscountText = String.valueOf(intermediateCost -
                    PromoCalculator.applyPercentDiscount(intermediateCost, order.getPromoCodeDiscount()));

            ((HtmlTextView) findViewById(R.id.textview_reportorder_cost)).setHtmlFromString("<small><small><font color='" +
                    String.format("#%06X", (0xFFFFFF & mSubsctibeColor.data)) + "'><strike>" +
                    NumberFormatter.roundToStep(order.getCostOrder() + order.getPriceClientWait() + order.getPriceCityWaitInOrder() + order.getPriceTrackWaitInOrder(),
                            order.getRounding(), order.getRoundingType()) + "</strike></font></small></small>  " +
                    "<font color='#2E7D32'>" + PromoCalculator.applyPercentDiscount(intermediateCost, order.getPromoCodeDiscount()) + "</font>", new HtmlTextView.LocalImageGetter());
            ((TextView) findViewById(R.id.textview_reportorder_cost_written_off)).setText(String.format(getString(R.string.promo_mask), String.valueOf(order.getPromoCodeDiscount())) + "%");
        } else {
            ((HtmlTextView) findViewById(R.id.textview_reportorder_cost)).setText(String.valueOf(NumberFormatter.roundToStepValue
                    (order.getCostOrder() + order.getPriceClientWait() + order.getPriceCityWaitInOrder() + order.getPriceTrackWaitInOrder(),
                            order.getRounding(), order.getRoundingType())));
        }

        // Waiting rows for fixed orders are computed as on the metered path. Without tariff JSON,
        // the NullPointerException is caught here; if the city row throws, the track row is
        // skipped as well.
        try {

            if (order.getTimeWaitCityInOrder() > 0) {
                detailLines.add(new DetailLine(getString(R.string.text_reportorder_waitbase) +
                        RubleSpan.formatPriceWithCurrency(getApplicationContext(), rootView, (order.isDay() ?
                                cityTariffData.getString("wait_price_day") : cityTariffData.getString("wait_price_night"))),
                        Html.fromHtml("<font color='" + String.format("#%06X", (0xFFFFFF & mSubsctibeColor.data)) + "'>" + formatDuration(order.getTimeWaitCityInOrder()) + "</font> " +
                                "<font color='" + String.format("#%06X", (0xFFFFFF & mMainColor.data)) + "'>" + RubleSpan.formatPriceWithCurrency(getApplicationContext(), rootView, formatMoney((((double) order.getTimeWaitCityInOrder() / 60000) *
                                (Double.valueOf(order.isDay() ?
                                        cityTariffData.getString("wait_price_day") : cityTariffData.getString("wait_price_night"))))))
                                + "</font>")));
            }
            if (order.getTimeWaitTrackInOrder() > 0) {
                detailLines.add(new DetailLine(getString(R.string.text_reportorder_waittrack) +
                        RubleSpan.formatPriceWithCurrency(getApplicationContext(), rootView, (order.isDay() ?
                                trackTariffData.getString("wait_price_day") : trackTariffData.getString("wait_price_night"))),
                        Html.fromHtml("<font color='" + String.format("#%06X", (0xFFFFFF & mSubsctibeColor.data))
                                + "'>" + formatDuration(order.getTimeWaitTrackInOrder()) + "</font> <font color='" +
                                String.format("#%06X", (0xFFFFFF & mMainColor.data)) + "'>" +
                                RubleSpan.formatPriceWithCurrency(getApplicationContext(), rootView, formatMoney((((double) order.getTimeWaitTrackInOrder() / 60000) *
                                        (Double.valueOf(order.isDay() ? trackTariffData.getString("wait_price_day") : trackTariffData.getString("wait_price_night")))))) + "</font>")));
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }


    /**
     * Pairs a row label with its styled value, so that rows can be collected across branches and
     * inflated together afterwards.
     */
    private class DetailLine {

        private String label;
        private Spanned value;

        DetailLine(String label, Spanned value) {
            this.label = label;
            this.value = value;
        }

        String getLabel() {
            return label;
        }

        Spanned getValue() {
            return value;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts like the back button and leaves the screen; every other item
        // goes to the default handler.
        if (item.getItemId() == android.R.id.home) {

            onBackPressed();
            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Formats milliseconds as whole minutes and remaining seconds with the localised minute and
     * second labels, using the English locale for the digits. For example, 125000 ms gives 2
     * minutes and 125 − 120 = 5 seconds. Zero or a negative duration shows 0 and 0.
     */
    private String formatDuration(long duration) {
        return duration > 0 ? String.format(Locale.ENGLISH, "%d " + getString(R.string.text_time_min_small) + ", %d " + getString(R.string.text_time_sec_small), TimeUnit.MILLISECONDS.toMinutes(duration), TimeUnit.MILLISECONDS.toSeconds(duration) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))) : String.format(Locale.ENGLISH, "%d " + getString(R.string.text_time_min_small) + ", %d " + getString(R.string.text_time_sec_small), TimeUnit.MILLISECONDS.toMinutes(0), TimeUnit.MILLISECONDS.toSeconds(0) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(0)));
    }
}
