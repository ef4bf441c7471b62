/*
 * Runs a taximeter for one order, turning a stream of GPS fixes into time, distance and price
 * counters for two areas, city and track, and publishing a running total. start copies the saved
 * counters and the two area tariffs from the Order, setPosition stores the latest fix, and each
 * onPositionChanged call records a Route point, advances the counters by one second and the
 * segment distance, posts a CostUpdateEvent on EventBus and writes everything back through
 * saveState. The mode field picks the phase: mode 0 counts out-of-order driving, mode 1 counts
 * client waiting and mode 2 prices the trip itself. start must run before any fix is processed,
 * and pause, resume and switchMode change how later fixes are counted.
 */
package com.jalralin.driver.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jalralin.driver.events.CalculatorReleaseEvent;
import com.jalralin.driver.events.taximeter.CostUpdateEvent;
import com.jalralin.driver.helper.AppConstants;
import com.jalralin.driver.helper.GeoDistance;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.ClientTariff;
import com.jalralin.driver.models.IntervalProgress;
import com.jalralin.driver.models.Order;
import com.jalralin.driver.models.Route;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all counters as mutable fields that mirror the Order's time, distance and price columns,
 * so one instance tracks one order at a time. Each call to onPositionChanged is counted as exactly
 * one second of time (every counter grows by 1000 ms), so the caller is expected to deliver fixes
 * about once a second.
 */
public class TaximeterCalculator {

    /**
     * Set in start and written back in saveState; onPositionChanged does nothing while it is null,
     * so fixes arriving before start are ignored.
     */
    private Order order;

    /**
     * In-order distances, summed from GeoDistance.haversineKm segments between consecutive fixes
     * in mode 2; DISTANCE and MIXED tariffs multiply them by the km price.
     */
    private double cityDistance, trackDistance;
    /**
     * Out-of-order distances, summed the same way but only in mode 0.
     */
    private double cityOutOrderDistance, trackOutOrderDistance;
    /**
     * Combined positive city and track in-order distance, recomputed on each moving INTERVAL fix
     * and passed to calculateIntervals to decide which interval is active.
     */
    private double intervalDistance;

    /**
     * Paid waiting time per area; it grows by 1000 only after the idle counter for that area
     * passes the tariff's free waiting time.
     */
    private long  cityWaitMillis, cityWaitOutOrderMillis;
    private long  trackWaitMillis, trackWaitOutOrderMillis;
    /**
     * timeAllMillis is copied from the order in start and written back unchanged; the client wait
     * counters grow in mode 1 and drive clientWaitPrice.
     */
    private long  timeAllMillis, trackClientWaitMillis;
    private long  cityClientWaitMillis, cityInOrderMillis;
    private long  trackInOrderMillis, cityOutOrderMillis;
    /**
     * The idle counters count consecutive stopped or paused seconds and are reset by start and by
     * each moving fix; they are not saved to the order, so a restart begins the free waiting time
     * again.
     */
    private long  trackOutOrderMillis, cityIdleMillis;
    private long  trackIdleMillis, pauseDelayMillis;
    /**
     * freeWaitMillis sums the stopped seconds that fell inside the free waiting time and is saved
     * with the order.
     */
    private long  startOffsetMillis, freeWaitMillis;

    /**
     * Area of the last mode-2 fix that fell inside a known polygon; when a fix has neither
     * polygon, its second goes to the city counter only if this is the base type or the order is
     * city-only, otherwise to the track counter. start resets it to empty, which sends such
     * seconds to the track counter.
     */
    private String lastOrderType;

    /**
     * In-order and out-of-order price parts; most are overwritten with a recomputed total on each
     * fix rather than increased, so they always reflect the whole counter so far.
     */
    private double cityInOrderPrice, cityOutOrderPrice;
    private double trackInOrderPrice, trackOutOrderPrice;
    private double cityWaitCost, cityWaitOutOrderPrice;
    private double trackWaitCost, trackWaitOutOrderPrice;
    /**
     * Price of client waiting, recomputed in mode 1 from whichever area counter the current fix
     * updates.
     */
    private double clientWaitPrice;
    /**
     * Parts of a MIXED tariff, reset to zero and recomputed on every MIXED fix, then summed into
     * the area's in-order price.
     */
    double mixedCityTimeCost;
    double mixedCityDistanceCost;
    double mixedTrackTimeCost;
    double mixedTrackDistanceCost;
    /**
     * Sum of the prices held in both interval lists, as returned by calculateIntervals.
     */
    private double intervalCost;

    /**
     * Coordinates of the current fix and of the fix processed before it; segment distances are
     * measured between them. Both are null after start, so the first fix adds no distance.
     */
    Map<String, Double> lastPoint;
    Map<String, Double> previousPoint;
    /**
     * Both are overwritten with the current clock time, routeStartMillis at each fix and
     * lastSaveMillis after each fix.
     */
    private long routeStartMillis;
    private long lastSaveMillis;

    /**
     * Tariffs for the city and track areas, loaded in start; the pricing code dereferences them
     * directly, so both must be found for the order.
     */
    ClientTariff cityTariff, trackTariff;
    Context context;

    /**
     * Phase selector: 0, 1 and 2 each have a branch in onPositionChanged, and any other value only
     * saves the state. The value is stored as the order's stage by saveState.
     */
    int mode = 0;
    private boolean running = false;
    private boolean paused = false;
    /**
     * When this is "0", a stopped fix is treated as moving unless the meter is paused, so stopped
     * time is not billed as waiting.
     */
    private String handBrake = "1";
    /**
     * Written into every Route point as its status id and replaced by stop and switchMode.
     */
    private String startReason = AppConstants.STATUS_ASSIGNED;

    /**
     * Parses the order time of reserve orders in mode 1; it uses the device's default time zone
     * and this exact day.month.year hours:minutes layout.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    /**
     * Locale.ENGLISH keeps the decimal separator a dot, so the formatted coordinates can be read
     * back by Double.valueOf. With the pattern set in the constructor, 55.12345678 formats as
     * "55.123457".
     */
    private DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH);
    /**
     * Latest fix given by setPosition; its extras supply speed, coordinates, bearing and the
     * polygon type that decides the area.
     */
    private Intent positionIntent;
    private PrefsStore prefsStore;
    private TimeZone tz;
    /**
     * Speed used by mode 2; forced to 0 while paused so paused fixes always take the stopped
     * branch. Modes 0 and 1 and the Route record read the raw GPS speed instead.
     */
    private double speed;
    /**
     * One IntervalProgress per entry of the area tariff's next-km price array, matched by index;
     * empty unless that area's tariff accrual is INTERVAL.
     */
    private List<IntervalProgress> cityIntervals;
    private List<IntervalProgress> trackIntervals;

    /**
     * Six fractional digits and no grouping, so coordinates are rounded to about a tenth of a
     * metre before being stored.
     */
    public TaximeterCalculator() {
        df.applyPattern("###.######");
    }

    /**
     * Loads the order's saved counters so a restarted meter continues from the stored totals,
     * while idle counters, points and offsets start from zero. Must be called before setPosition
     * and onPositionChanged take effect; calling it again reloads the order and drops any unsaved
     * progress.
     */
    public void start(Order order, Context context, int mode, String reason) {
        // EventBus refuses to register the same subscriber twice, so the check lets start be
        // called repeatedly, for example after a CalculatorReleaseEvent unregistered this
        // instance.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        Log.d("MAIN_SERVICE", "taximeter start");
        prefsStore = new PrefsStore(context);
        // This preference value is replaced a few steps later by the order's own hand brake
        // setting, so the order's value is the one used.
        handBrake = prefsStore.getString("hand_brake");

        //Старт расчета стоимости
        running = true;

        startReason = reason;
        lastOrderType = "";

        this.order = order;

        this.context = context;
        this.mode = mode;
        handBrake = order.getHandBrake();
        tz = TimeZone.getDefault();

        //Загрузка тарифов для расчета
        cityTariff = ClientTariff.findByOrderAndArea(order, "CITY");
        trackTariff = ClientTariff.findByOrderAndArea(order, "TRACK");

        // Each counter continues from the order's stored value, which saveState keeps current
        // after every fix.
        cityWaitMillis = order.getTimeWaitCityInOrder();
        cityWaitOutOrderMillis = order.getTimeWaitCityOutOrder();
        trackWaitMillis = order.getTimeWaitTrackInOrder();
        trackWaitOutOrderMillis = order.getTimeWaitTrackOutOrder();
        timeAllMillis = order.getTimeAll();
        cityClientWaitMillis = order.getTimeWaitCityClient();
        trackClientWaitMillis = order.getTimeWaitTrackClient();
        cityInOrderMillis = order.getTimeCityInOrder();
        trackInOrderMillis = order.getTimeTrackInOrder();
        cityOutOrderMillis = order.getTimeCityOutOrder();
        trackOutOrderMillis = order.getTimeTrackOutOrder();
        freeWaitMillis = order.getTimeFreeInOrder();

        cityDistance = order.getDisCityInOrder();
        trackDistance = order.getDisTrackInOrder();
        cityOutOrderDistance = order.getDisCityOutOrder();
        trackOutOrderDistance = order.getDisTrackOutOrder();
        intervalDistance = 0;

        cityInOrderPrice = order.getPriceCityInOrder();
        cityOutOrderPrice = order.getPriceCityOutOrder();
        trackInOrderPrice = order.getPriceTrackInOrder();
        trackOutOrderPrice = order.getPriceTrackOutOrder();
        cityWaitCost = order.getPriceCityWaitInOrder();
        cityWaitOutOrderPrice = order.getPriceCityWaitOutOrder();
        trackWaitCost = order.getPriceTrackWaitInOrder();
        trackWaitOutOrderPrice = order.getPriceTrackWaitOutOrder();
        clientWaitPrice = order.getPriceClientWait();
        intervalCost = order.getPriceIntervalInOrder();

        // Idle counters, offsets and points are not stored in the order, so they restart from zero
        // on every start.
        cityIdleMillis = 0;
        trackIdleMillis = 0;
        pauseDelayMillis = 0;
        startOffsetMillis = 0;
        routeStartMillis = 0;
        lastSaveMillis = 0;

        lastPoint = null;
        previousPoint = null;

        cityIntervals = new ArrayList<>();
        trackIntervals = new ArrayList<>();

        // For INTERVAL accrual, an order with no saved interval JSON gets one empty progress entry
        // per tariff entry; otherwise the saved dis, price and full values are restored in order.
        // A JSON error stops filling midway and leaves the list shorter than the tariff array.
        if(cityTariff.getAccrual().equals("INTERVAL")) {
            try {
                // Example: a tariff array with three entries and an empty saved string gives three
                // entries of distance 0, price 0, not full.
                if(order.getIntervalCityJson().length() == 0) {
                    JSONArray intervalJson = new JSONArray(cityTariff.getNextKmPriceArray());
                    for(int j = 0; j < intervalJson.length(); j++) {
                        cityIntervals.add(new IntervalProgress(0.0, 0.0, false));
                    }
                } else {
                    JSONArray intervalJsonRes = new JSONArray(order.getIntervalCityJson());
                    for(int j = 0; j < intervalJsonRes.length(); j++) {
                        JSONObject currentRes = intervalJsonRes.getJSONObject(j);
                        cityIntervals.add(new IntervalProgress(
                                currentRes.getDouble("dis"),
                                currentRes.getDouble("price"),
                                currentRes.getBoolean("full")
                        ));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Same restore for the track area, reading the track tariff and the order's saved track
        // interval JSON.
        if(trackTariff.getAccrual().equals("INTERVAL")) {
            try {
                if(order.getIntervalTrackJson().length() == 0) {
                    JSONArray intervalJson = new JSONArray(trackTariff.getNextKmPriceArray());
                    for(int j = 0; j < intervalJson.length(); j++) {
                        trackIntervals.add(new IntervalProgress(0.0, 0.0, false));
                    }
                } else {
                    JSONArray intervalJsonRes = new JSONArray(order.getIntervalTrackJson());
                    for(int j = 0; j < intervalJsonRes.length(); j++) {
                        JSONObject currentRes = intervalJsonRes.getJSONObject(j);
                        trackIntervals.add(new IntervalProgress(
                                currentRes.getDouble("dis"),
                                currentRes.getDouble("price"),
                                currentRes.getBoolean("full")
                        ));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Processes one fix: saves a Route point, updates the counters of the current mode, posts the
     * cost and saves the order. Does nothing until both setPosition and start have run. Errors
     * inside the pricing switch skip the event and the save for that fix, but the point still
     * becomes the previous point.
     */
    public void onPositionChanged() {
        if(positionIntent != null) {
            if(order != null) {
                try {
                    // Paused fixes report zero speed to mode 2, which forces them into the stopped
                    // branch there.
                    if(paused) {speed = 0.0;} else {speed = positionIntent.getExtras().getDouble(AppConstants.keySpeedGps);}

                    //Запись маршрута
                    Route route = new Route();
                    // If rounding or parsing fails, the Route is still saved without coordinates.
                    try {
                        route.setLatitude(Double.valueOf(df.format(positionIntent.getExtras().getDouble(AppConstants.keyGpsLat))));
                        route.setLongitude(Double.valueOf(df.format(positionIntent.getExtras().getDouble(AppConstants.keyGpsLon))));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    route.setSpeed(positionIntent.getExtras().getDouble(AppConstants.keySpeedGps));
                    route.setBearing(positionIntent.getExtras().getFloat(AppConstants.keyBearingGps));
                    route.setDatetime((new Date()).getTime());
                    route.setParking(positionIntent.getExtras().getString(AppConstants.keyPolygonGps));
                    route.setOrder(order);
                    route.setStage(order.getStage());
                    route.setStatusId(startReason);
                    // A fix without a "dop" extra is stored with an accuracy value of 100.
                    route.setHdop(positionIntent.getDoubleExtra("dop", 100.0));
                    route.save();

                    //Сохраняем последнюю координату
                    lastPoint = new HashMap<>();
                    lastPoint.put("lat", positionIntent.getExtras().getDouble(AppConstants.keyGpsLat));
                    lastPoint.put("lon", positionIntent.getExtras().getDouble(AppConstants.keyGpsLon));
                    //установка настоящей даты старта
                    routeStartMillis = (new Date()).getTime();
                    CostUpdateEvent costUpdateEvent = new CostUpdateEvent();

                    // Part of a FIX tariff price that is added to the running total in modes 0 and
                    // 1 when the start point lies in that tariff's area. Example: a city fix cost
                    // of 500 and a planting cost of 100 with start point "in" give 400.
                    double startAreaFixCost = 0.0;
                    if (order.getStartPoint().equals("in") && cityTariff.getAccrual().equals("FIX")) {
                        startAreaFixCost = order.getFixCityCost() - order.getPlantingCost();
                    }else if(order.getStartPoint().equals("out") && trackTariff.getAccrual().equals("FIX")){
                        startAreaFixCost = order.getFixOutCityCost() - order.getPlantingCost();
                    }

                    try{
                        switch (mode) {
                            case 0:
                                // Ищем координату в городе
                                if (positionIntent.getExtras().getString(AppConstants.keyPolygonGps).equals(AppConstants.typeBase) && previousPoint != null || (order.isOnlyCity()) && previousPoint != null) {
                                    if (positionIntent.getExtras().getDouble(AppConstants.keySpeedGps) > 0) {cityOutOrderDistance += GeoDistance.haversineKm(lastPoint.get("lat"), lastPoint.get("lon"), previousPoint.get("lat"), previousPoint.get("lon"));}
                                    //Если движемся
                                    if (positionIntent.getExtras().getDouble(AppConstants.keySpeedGps) >= cityTariff.getSpeedDowntime()) {
                                        cityOutOrderMillis += 1000;
                                    }
                                } else if (positionIntent.getExtras().getString(AppConstants.keyPolygonGps).equals(AppConstants.typeTrack) && previousPoint != null) {
                                    if (positionIntent.getExtras().getDouble(AppConstants.keySpeedGps) > 0) {
                                        trackOutOrderDistance += GeoDistance.haversineKm(lastPoint.get("lat"), lastPoint.get("lon"), previousPoint.get("lat"), previousPoint.get("lon"));
                                    }
                                    trackOutOrderMillis += 1000;
                                    // Only orders that start outside the city price their
                                    // out-of-order track distance. Example: 3.2 km at a supply
                                    // price of 20 gives 64. cityOutOrderPrice keeps the value
                                    // loaded from the order.
                                    if(order.getStartPoint().equals("out")) {
                                        trackOutOrderPrice = trackOutOrderDistance * trackTariff.getSupplyPrice();
                                    }
                                }
                                //Считаем время клиента в простое отдельно
                                long enRouteCityClientWaitMillis = 0;
                                if(cityClientWaitMillis > 0) {
                                    enRouteCityClientWaitMillis = cityClientWaitMillis;
                                }
                                long enRouteTrackClientWaitMillis = 0;
                                if(trackClientWaitMillis > 0) {
                                    enRouteTrackClientWaitMillis = trackClientWaitMillis;
                                }
                                costUpdateEvent.setClientWaitTime(enRouteCityClientWaitMillis+enRouteTrackClientWaitMillis);

                                costUpdateEvent.setPolygon(positionIntent.getExtras().getString(AppConstants.keyPolygonGps));
                                costUpdateEvent.setOrder(this.order);
                                costUpdateEvent.setStage(mode);
                                //В фиксе кладем стоимость заказа и время клиента
                                if (order.getFix() == 1) {
                                    costUpdateEvent.setCost(order.getCostOrder() + getClientWaitPrice());

                                } else {
                                    costUpdateEvent.setCost(order.getPlantingCost()+order.getDopCost()+startAreaFixCost+cityOutOrderPrice+trackOutOrderPrice);
                                }
                                EventBus.getDefault().post(costUpdateEvent);
                                break;
                            case 1:
                                // Mode 1: each fix counts one second of client waiting in the area
                                // of the fix.
                                Date now = new Date();
                                long timeMillis = now.getTime();
                                long toll7 = pauseDelayMillis / 1000;
                                long offsetNowMillis = 0;
                                long tariffWaitTimeMillis = 0;
                                if (positionIntent.getExtras().getString(AppConstants.keyPolygonGps).equals(AppConstants.typeBase)) {
                                    tariffWaitTimeMillis = cityTariff.getWaitTime() * 60L * 1000L;
                                } else {
                                    tariffWaitTimeMillis = trackTariff.getWaitTime() * 60L * 1000L;
                                }
                                // City-only orders always count client waiting in the city
                                // counter, even at a track fix.
                                if (positionIntent.getExtras().getString(AppConstants.keyPolygonGps).equals(AppConstants.typeBase) || order.isOnlyCity()) {
                                    // For reserve orders, waiting counts only after the current
                                    // time plus startOffsetMillis passes the order time. Example:
                                    // order time 12:00, now 11:58 and an offset of 180000 ms give
                                    // 12:01, so the second counts. An unparsable order time throws
                                    // and skips the event and the save for that fix.
                                    if (order.getOrderKind().equals(AppConstants.typeReserve)) {
                                        offsetNowMillis = timeMillis + startOffsetMillis;
                                        String orderTimeText = order.getOrderTime();
                                        timeMillis = dateFormat.parse(orderTimeText).getTime();
                                        if (offsetNowMillis > timeMillis) cityClientWaitMillis += 1000;
                                    } else {
                                        cityClientWaitMillis += 1000;
                                    }
                                    if(cityClientWaitMillis > 0) {
                                        // clientWaitPrice is recomputed, not added to, from
                                        // whichever area the current fix is in. For example,
                                        // 180000 ms at a wait price of 50 gives 150, even if the
                                        // other area's counter also holds time.
                                        clientWaitPrice = cityClientWaitMillis / 60000.0 * cityTariff.getWaitPrice();
                                    }
                                } else if (positionIntent.getExtras().getString(AppConstants.keyPolygonGps).equals(AppConstants.typeTrack)) {

                                    // Mirrors the city case using the track counter and the track
                                    // tariff's wait price.
                                    if (order.getOrderKind().equals(AppConstants.typeReserve)) {
                                        offsetNowMillis = timeMillis + startOffsetMillis;
                                        String orderTimeText = order.getOrderTime();
                                        timeMillis = dateFormat.parse(orderTimeText).getTime();
                                        if (offsetNowMillis > timeMillis) trackClientWaitMillis += 1000;
                                    } else {
                                        trackClientWaitMillis += 1000;
                                    }

                                    if(trackClientWaitMillis > 0) {
                                        clientWaitPrice = trackClientWaitMillis / 60000.0 * trackTariff.getWaitPrice();
                                    }
                                }
                                //Считаем время клиента в простое отдельно
                                long atPlaceCityClientWaitMillis = 0;
                                if(cityClientWaitMillis > 0) {
                                    atPlaceCityClientWaitMillis = cityClientWaitMillis;
                                }
                                long atPlaceTrackClientWaitMillis = 0;
                                if(trackClientWaitMillis > 0) {
                                    atPlaceTrackClientWaitMillis = trackClientWaitMillis;
                                }
                                costUpdateEvent.setClientWaitTime(atPlaceCityClientWaitMillis+atPlaceTrackClientWaitMillis);
                                costUpdateEvent.setPolygon(positionIntent.getExtras().getString(AppConstants.keyPolygonGps));
                                costUpdateEvent.setOrder(this.order);
                                costUpdateEvent.setStage(mode);
                                //В фиксе кладем стоимость заказа и время клиента
                                if (order.getFix() == 1) {
                                    costUpdateEvent.setCost(order.getCostOrder() + getClientWaitPrice());

                                } else {
                                    costUpdateEvent.setCost(order.getPlantingCost() + clientWaitPrice+order.getDopCost()+startAreaFixCost+cityOutOrderPrice+trackOutOrderPrice);
                                }
                                EventBus.getDefault().post(costUpdateEvent);
                                break;
                            // Mode 2: prices the trip by area. Distance and time go to the area of
                            // the polygon, and stopped time goes to waiting according to the
                            // tariff's accrual type.
                            case 2:
                                // Ищем координату в городе
                                if ( positionIntent.getExtras().getString(AppConstants.keyPolygonGps).equals(AppConstants.typeBase) && previousPoint != null || (order.isOnlyCity()) && previousPoint != null) {
                                    lastOrderType = AppConstants.typeBase;
                                    if (speed > 0) {
                                        cityDistance += GeoDistance.haversineKm(lastPoint.get("lat"), lastPoint.get("lon"), previousPoint.get("lat"), previousPoint.get("lon"));
                                    }
                                    //Если стоим
                                    if (!(speed > cityTariff.getSpeedDowntime()) && (!handBrake.equals("0") || paused)) {
                                        //Способ расчета тарифа зависит от выбранного тарифа (с км/ с минут)
                                        if (cityTariff.getAccrual().equals("TIME")) {
                                            if (paused) {
                                                cityIdleMillis = cityIdleMillis + 1000;
                                                // The threshold is getWaitDrivingTime seconds of
                                                // consecutive idle time. Example: with 120, paid
                                                // waiting starts at the 121st idle second; 90000 ms
                                                // of waiting at a wait price of 10 gives 15.
                                                if (cityIdleMillis > cityTariff.getWaitDrivingTime() * 1000L) {
                                                    cityWaitMillis += 1000;
                                                    cityWaitCost = cityWaitMillis / 60000.0 * cityTariff.getWaitPrice();
                                                } else {
                                                    freeWaitMillis = freeWaitMillis + 1000;
                                                }
                                            } else {
                                                cityInOrderMillis += 1000;
                                                if(cityInOrderMillis > 0) {
                                                    // Block units charge every started block, because
                                                    // integer division counts whole blocks and one is
                                                    // added. Example: 420000 ms in 5_minute blocks gives
                                                    // 420000 / 300000 + 1 = 2 blocks, so 60 at a price
                                                    // of 30. The default unit is per minute and
                                                    // proportional: 90000 ms gives 1.5 times the price.
                                                    switch (cityTariff.getNextCostUnit()) {
                                                        case "5_minute": cityInOrderPrice = ((cityInOrderMillis / 300000) + 1) * cityTariff.getNextTimePrice(); break;
                                                        case "15_minute": cityInOrderPrice = ((cityInOrderMillis / 900000) + 1) * cityTariff.getNextTimePrice(); break;
                                                        case "30_minute": cityInOrderPrice = ((cityInOrderMillis / 1800000) + 1) * cityTariff.getNextTimePrice(); break;
                                                        case "1_hour": cityInOrderPrice = ((cityInOrderMillis / 3600000) + 1) * cityTariff.getNextTimePrice(); break;
                                                        default:
                                                            cityInOrderPrice = (cityInOrderMillis / 60000.0) * cityTariff.getNextTimePrice(); break;
                                                    }
                                                }
                                            }
                                        }else if (cityTariff.getAccrual().equals("MIXED")) {
                                            cityInOrderMillis += 1000;

                                            mixedCityTimeCost = 0;
                                            mixedCityDistanceCost = 0;
                                            if (cityDistance > 0) mixedCityDistanceCost = cityDistance * cityTariff.getNextKmPrice();
                                            if(cityInOrderMillis > 0) {
                                                switch (cityTariff.getNextCostUnit()) {
                                                    case "5_minute": mixedCityTimeCost = ((cityInOrderMillis / 300000) + 1) * cityTariff.getNextTimePrice(); break;
                                                    case "15_minute": mixedCityTimeCost  = ((cityInOrderMillis / 900000) + 1) * cityTariff.getNextTimePrice(); break;
                                                    case "30_minute": mixedCityTimeCost  = ((cityInOrderMillis / 1800000) + 1) * cityTariff.getNextTimePrice(); break;
                                                    case "1_hour": mixedCityTimeCost  = ((cityInOrderMillis / 3600000) + 1) * cityTariff.getNextTimePrice(); break;
                                                    default: mixedCityTimeCost  = (cityInOrderMillis / 60000.0) * cityTariff.getNextTimePrice(); break;
                                                }
                                            }
                                            cityInOrderPrice = mixedCityTimeCost + mixedCityDistanceCost;
                                        } else if (cityTariff.getAccrual().equals("WIFI")) {
                                            if (paused) {
                                                cityIdleMillis = cityIdleMillis + 1000;
                                                if (cityIdleMillis > cityTariff.getWaitDrivingTime() * 1000L) {
                                                    cityWaitMillis += 1000;
                                                    cityWaitCost = cityWaitMillis / 60000.0 * cityTariff.getWaitPrice();
                                                } else {
                                                    freeWaitMillis = freeWaitMillis + 1000;
                                                }
                                            } else {
                                                cityIdleMillis = 0;
                                                cityInOrderMillis += 1000;
                                            }
                                        }else if (cityTariff.getAccrual().equals("FIX")) {
                                            if (paused) {
                                                cityIdleMillis = cityIdleMillis + 1000;
                                                if (cityIdleMillis > cityTariff.getWaitDrivingTime() * 1000L) {
                                                    cityWaitMillis += 1000;
                                                    cityWaitCost = cityWaitMillis / 60000.0 * cityTariff.getWaitPrice();
                                                } else {
                                                    freeWaitMillis = freeWaitMillis + 1000;
                                                }
                                        } else {
                                                cityInOrderMillis += 1000;
                                                if (order.getStartPoint().equals("in")) {
                                                    cityInOrderPrice = order.getFixCityCost()-order.getPlantingCost();
                                                } else {
                                                    cityInOrderPrice = order.getFixCityCost();
                                                }
                                        }
                                        }else {
                                            if (paused) {
                                                cityIdleMillis = cityIdleMillis + 1000;
                                                if (cityIdleMillis > cityTariff.getWaitDrivingTime() * 1000L) {
                                                    cityWaitMillis += 1000;
                                                    cityWaitCost = cityWaitMillis / 60000.0 * cityTariff.getWaitPrice();
                                                } else {
                                                    freeWaitMillis = freeWaitMillis + 1000;
                                                }
                                            } else {
                                                cityIdleMillis = cityIdleMillis + 1000;
                                                if (cityIdleMillis > cityTariff.getWaitDrivingTime() * 1000L) {
                                                    cityWaitMillis += 1000;
                                                    cityWaitCost = cityWaitMillis / 60000.0 * cityTariff.getWaitPrice();
                                                } else {
                                                    freeWaitMillis = freeWaitMillis + 1000;
                                                }
                                            }
                                        }
                                    } else {
                                        //В движении
                                        cityInOrderMillis += 1000;

                                        // DISTANCE: the price is recomputed from the whole city
                                        // distance, for example 4.5 km at 30 gives 135.
                                        if (cityTariff.getAccrual().equals("DISTANCE")) {

                                                if (cityDistance > 0) {
                                                    cityInOrderPrice = (cityDistance * cityTariff.getNextKmPrice());
                                                }
                                        } else if (cityTariff.getAccrual().equals("INTERVAL")) {
                                            double extraDistance = cityDistance > 0 ? cityDistance : 0;
                                            extraDistance += trackDistance > 0 ? trackDistance : 0;
                                            intervalDistance = extraDistance;
                                            if(cityDistance > 0) intervalCost = calculateIntervals(cityTariff.getNextKmPriceArray(), GeoDistance.haversineKm(lastPoint.get("lat"), lastPoint.get("lon"), previousPoint.get("lat"), previousPoint.get("lon")), intervalDistance, "city");
                                        } else if (cityTariff.getAccrual().equals("TIME")) {
                                            if(cityInOrderMillis > 0) {
                                                switch (cityTariff.getNextCostUnit()) {
                                                    case "5_minute": cityInOrderPrice = ((cityInOrderMillis / 300000) + 1) * cityTariff.getNextTimePrice(); break;
                                                    case "15_minute": cityInOrderPrice = ((cityInOrderMillis / 900000) + 1) * cityTariff.getNextTimePrice(); break;
                                                    case "30_minute": cityInOrderPrice = ((cityInOrderMillis / 1800000) + 1) * cityTariff.getNextTimePrice(); break;
                                                    case "1_hour": cityInOrderPrice = ((cityInOrderMillis / 3600000) + 1) * cityTariff.getNextTimePrice(); break;
                                                    default:
                                                        cityInOrderPrice = (cityInOrderMillis / 60000.0) * cityTariff.getNextTimePrice(); break;
                                                }
                                            }
                                        }else if (cityTariff.getAccrual().equals("FIX")) {
                                            if(order.getStartPoint().equals("in")) {
                                                cityInOrderPrice = order.getFixCityCost()-order.getPlantingCost();
                                            }else {
                                                cityInOrderPrice = order.getFixCityCost();
                                            }
                                        } else if (cityTariff.getAccrual().equals("MIXED")) {
                                            mixedCityTimeCost = 0;
                                            mixedCityDistanceCost = 0;
                                            if (cityDistance > 0) mixedCityDistanceCost = cityDistance * cityTariff.getNextKmPrice();
                                            if(cityInOrderMillis > 0) {
                                                switch (cityTariff.getNextCostUnit()) {
                                                    case "5_minute": mixedCityTimeCost = ((cityInOrderMillis / 300000) + 1) * cityTariff.getNextTimePrice(); break;
                                                    case "15_minute": mixedCityTimeCost  = ((cityInOrderMillis / 900000) + 1) * cityTariff.getNextTimePrice(); break;
                                                    case "30_minute": mixedCityTimeCost  = ((cityInOrderMillis / 1800000) + 1) * cityTariff.getNextTimePrice(); break;
                                                    case "1_hour": mixedCityTimeCost  = ((cityInOrderMillis / 3600000) + 1) * cityTariff.getNextTimePrice(); break;
                                                    default: mixedCityTimeCost  = (cityInOrderMillis / 60000.0) * cityTariff.getNextTimePrice(); break;
                                                }
                                            }
                                            cityInOrderPrice = mixedCityTimeCost + mixedCityDistanceCost;
                                        } else if(cityTariff.getAccrual().equals("WIFI")) {
                                        }
                                        cityIdleMillis = 0;
                                    }
                                } else if (positionIntent.getExtras().getString(AppConstants.keyPolygonGps).equals(AppConstants.typeTrack) && previousPoint != null) {
                                    lastOrderType = AppConstants.typeTrack;
                                    if (speed> 0)  {trackDistance += GeoDistance.haversineKm(lastPoint.get("lat"), lastPoint.get("lon"), previousPoint.get("lat"), previousPoint.get("lon"));}
                                    Log.d("TAXIMETER_TEST", "speed: "+speed);
                                    // Same stopped rule as the city branch, with the track
                                    // tariff's stopped-speed limit.
                                    if (!(speed > trackTariff.getSpeedDowntime()) && (!handBrake.equals("0") || paused)) {
                                        //Способ расчета тарифа зависит от выбранного тарифа (с км/ с минут)
                                        if (trackTariff.getAccrual().equals("TIME")) {
                                            if (paused) {
                                                trackIdleMillis = trackIdleMillis + 1000;
                                                if (trackIdleMillis > trackTariff.getWaitDrivingTime() * 1000L) {
                                                    trackWaitMillis += 1000;
                                                    trackWaitCost = trackWaitMillis / 60000.0 * trackTariff.getWaitPrice();
                                                } else {
                                                    freeWaitMillis = freeWaitMillis + 1000;
                                                }
                                            } else {
                                                trackInOrderMillis += 1000;
                                                if(trackInOrderMillis > 0) {
                                                    switch (trackTariff.getNextCostUnit()) {
                                                        case "5_minute": trackInOrderPrice = ((trackInOrderMillis / 300000) + 1) * trackTariff.getNextTimePrice(); break;
                                                        case "15_minute": trackInOrderPrice = ((trackInOrderMillis / 900000) + 1) * trackTariff.getNextTimePrice(); break;
                                                        case "30_minute": trackInOrderPrice = ((trackInOrderMillis / 1800000) + 1) * trackTariff.getNextTimePrice(); break;
                                                        case "1_hour": trackInOrderPrice = ((trackInOrderMillis / 3600000) + 1) * trackTariff.getNextTimePrice(); break;
                                                        default: trackInOrderPrice = (trackInOrderMillis / 60000.0) * trackTariff.getNextTimePrice(); break;
                                                    }
                                                }
                                            }
                                        }else if (trackTariff.getAccrual().equals("MIXED")) {
                                            trackInOrderMillis += 1000;

                                            mixedTrackTimeCost = 0;
                                            mixedTrackDistanceCost = 0;
                                            if (trackDistance > 0) mixedTrackDistanceCost = trackDistance * trackTariff.getNextKmPrice();
                                            if(trackInOrderMillis > 0) {
                                                switch (trackTariff.getNextCostUnit()) {
                                                    case "5_minute": mixedTrackTimeCost = ((trackInOrderMillis / 300000) + 1) * trackTariff.getNextTimePrice(); break;
                                                    case "15_minute": mixedTrackTimeCost  = ((trackInOrderMillis / 900000) + 1) * trackTariff.getNextTimePrice(); break;
                                                    case "30_minute": mixedTrackTimeCost  = ((trackInOrderMillis / 1800000) + 1) * trackTariff.getNextTimePrice(); break;
                                                    case "1_hour": mixedTrackTimeCost  = ((trackInOrderMillis / 3600000) + 1) * trackTariff.getNextTimePrice(); break;
                                                    default: mixedTrackTimeCost  = (trackInOrderMillis / 60000.0) * trackTariff.getNextTimePrice(); break;
                                                }
                                            }
                                            trackInOrderPrice = mixedTrackTimeCost + mixedTrackDistanceCost;
                                        } else if(trackTariff.getAccrual().equals("WIFI")) {

                                            if (paused) {
                                                trackIdleMillis = trackIdleMillis + 1000;
                                                if (trackIdleMillis > trackTariff.getWaitDrivingTime() * 1000L) {
                                                    trackWaitMillis += 1000;
                                                    trackWaitCost = trackWaitMillis / 60000.0 * trackTariff.getWaitPrice();
                                                } else {
                                                    freeWaitMillis = freeWaitMillis + 1000;
                                                }
                                            } else {
                                                trackIdleMillis = 0;
                                                trackInOrderMillis += 1000;
                                            }
                                        }else if (trackTariff.getAccrual().equals("FIX")) {
                                            if (paused) {
                                                trackIdleMillis = trackIdleMillis + 1000;
                                                if (trackIdleMillis > trackTariff.getWaitDrivingTime() * 1000L) {
                                                    trackWaitMillis += 1000;
                                                    trackWaitCost = trackWaitMillis / 60000.0 * trackTariff.getWaitPrice();
                                                } else {
                                                    freeWaitMillis = freeWaitMillis + 1000;
                                                }
                                            } else {
                                                trackInOrderMillis += 1000;
                                                // The planting cost is subtracted only when the
                                                // order starts outside the city, the mirror of the
                                                // city rule.
                                                if (order.getStartPoint().equals("out")) {
                                                    trackInOrderPrice = order.getFixOutCityCost() - order.getPlantingCost();
                                                } else {
                                                    trackInOrderPrice = order.getFixOutCityCost();
                                                }
                                            }
                                        } else if (paused) {
                                            trackIdleMillis = trackIdleMillis + 1000;
                                            if (trackIdleMillis > trackTariff.getWaitDrivingTime() * 1000L) {
                                                trackWaitMillis += 1000;
                                                trackWaitCost = trackWaitMillis / 60000.0 * trackTariff.getWaitPrice();
                                            } else {
                                                freeWaitMillis = freeWaitMillis + 1000;
                                            }
                                        } else {
                                            trackIdleMillis = trackIdleMillis + 1000;
                                            if (trackIdleMillis > trackTariff.getWaitDrivingTime() * 1000L) {
                                                trackWaitMillis += 1000;
                                                trackWaitCost = trackWaitMillis / 60000.0 * trackTariff.getWaitPrice();
                                            } else {
                                                freeWaitMillis = freeWaitMillis + 1000;
                                            }
                                        }
                                    } else {
                                        trackInOrderMillis += 1000;
                                        if (trackTariff.getAccrual().equals("DISTANCE")) {

                                            if (trackDistance > 0) {
                                                trackInOrderPrice = (trackDistance * trackTariff.getNextKmPrice());
                                            }
                                        } else if (trackTariff.getAccrual().equals("INTERVAL")) {

                                            // calculateIntervals uses the track list for any area
                                            // value other than "city", so passing the track type
                                            // selects the track intervals.
                                            double extraDistance = cityDistance > 0 ? cityDistance : 0;
                                            extraDistance += trackDistance > 0 ? trackDistance : 0;
                                            intervalDistance = extraDistance;
                                            if(trackDistance > 0) intervalCost = calculateIntervals(trackTariff.getNextKmPriceArray(), GeoDistance.haversineKm(lastPoint.get("lat"), lastPoint.get("lon"), previousPoint.get("lat"), previousPoint.get("lon")), intervalDistance, AppConstants.typeTrack);

                                        } else if (trackTariff.getAccrual().equals("TIME")) {
                                            if(trackInOrderMillis > 0) {
                                                switch (trackTariff.getNextCostUnit()) {
                                                    case "5_minute": trackInOrderPrice = ((trackInOrderMillis / 300000) + 1) * trackTariff.getNextTimePrice(); break;
                                                    case "15_minute": trackInOrderPrice = ((trackInOrderMillis / 900000) + 1) * trackTariff.getNextTimePrice(); break;
                                                    case "30_minute": trackInOrderPrice = ((trackInOrderMillis / 1800000) + 1) * trackTariff.getNextTimePrice(); break;
                                                    case "1_hour": trackInOrderPrice = ((trackInOrderMillis / 3600000) + 1) * trackTariff.getNextTimePrice(); break;
                                                    default: trackInOrderPrice = (trackInOrderMillis / 60000.0) * trackTariff.getNextTimePrice(); break;
                                                }
                                            }
                                        }else if (trackTariff.getAccrual().equals("FIX")) {
                                            if(order.getStartPoint().equals("out")) {
                                                trackInOrderPrice = order.getFixOutCityCost()-order.getPlantingCost();
                                            }else {
                                                trackInOrderPrice = order.getFixOutCityCost();
                                            }
                                        } else if (trackTariff.getAccrual().equals("MIXED")) {
                                            mixedTrackTimeCost = 0;
                                            mixedTrackDistanceCost = 0;
                                            if (trackDistance > 0) mixedTrackDistanceCost = trackDistance * trackTariff.getNextKmPrice();
                                            if(trackInOrderMillis > 0) {
                                                switch (trackTariff.getNextCostUnit()) {
                                                    case "5_minute": mixedTrackTimeCost = ((trackInOrderMillis / 300000) + 1) * trackTariff.getNextTimePrice(); break;
                                                    case "15_minute": mixedTrackTimeCost  = ((trackInOrderMillis / 900000) + 1) * trackTariff.getNextTimePrice(); break;
                                                    case "30_minute": mixedTrackTimeCost  = ((trackInOrderMillis / 1800000) + 1) * trackTariff.getNextTimePrice(); break;
                                                    case "1_hour": mixedTrackTimeCost  = ((trackInOrderMillis / 3600000) + 1) * trackTariff.getNextTimePrice(); break;
                                                    default: mixedTrackTimeCost  = (trackInOrderMillis / 60000.0) * trackTariff.getNextTimePrice(); break;
                                                }
                                            }
                                            trackInOrderPrice = mixedTrackTimeCost + mixedTrackDistanceCost;
                                        } else if(trackTariff.getAccrual().equals("WIFI")) {

                                        }
                                        trackIdleMillis = 0;
                                    }
                                } else {
                                    // проверяем тип прошлой записи для корректности данных
                                    if(!lastOrderType.equals(AppConstants.typeBase) && !order.isOnlyCity()) {
                                        trackInOrderMillis += 1000;
                                    } else {
                                        cityInOrderMillis += 1000;
                                    }
                                }
                                //Считаем время клиента в простое отдельно
                                costUpdateEvent.setPolygon(positionIntent.getExtras().getString(AppConstants.keyPolygonGps));
                                long tripCityClientWaitMillis = 0;
                                if(cityClientWaitMillis > 0) {
                                    tripCityClientWaitMillis = cityClientWaitMillis;
                                }
                                long tripTrackClientWaitMillis = 0;
                                if(trackClientWaitMillis > 0) {
                                    tripTrackClientWaitMillis = trackClientWaitMillis;
                                }
                                costUpdateEvent.setClientWaitTime(tripCityClientWaitMillis+tripTrackClientWaitMillis);
                                costUpdateEvent.setOrder(this.order);
                                costUpdateEvent.setStage(mode);
                                Log.d("FIX_ORDER", "timeCityInOrder "+cityInOrderMillis);
                                // Fixed-price orders add both waiting costs and client waiting to
                                // the order cost. Other orders get a cost only once a previous
                                // point exists, so the first fix after start posts its event
                                // without a cost set here.
                                if (order.getFix() == 1) {
                                    costUpdateEvent.setCost(order.getCostOrder() + getClientWaitPrice()+getCityWaitCost()+getTrackWaitCost());
                                } else {
                                    if(previousPoint != null) {
                                        costUpdateEvent.setCost(order.getPlantingCost() + getCityInOrderPrice() + getTrackInOrderPrice() + getCityWaitCost() + getTrackWaitCost() + getClientWaitPrice()+order.getDopCost()+getIntervalCost()+cityOutOrderPrice+trackOutOrderPrice);
                                    }
                                }
                                EventBus.getDefault().post(costUpdateEvent);

                                break;
                            default:
                                break;
                        }
                        //Сохраняем итоговые результаты расчета в заказ
                        saveState();
                    } catch(Exception e){e.printStackTrace();}

                    // Runs even when pricing threw, so the next segment is measured from this fix.
                    previousPoint = new HashMap<>(lastPoint);
                    lastSaveMillis = (new Date()).getTime();
                }
                catch (Exception e) {

                    e.printStackTrace();
                }

            }
        }
    }


    /**
     * Unregisters on a release event; start registers the instance again.
     */
    @Subscribe
    public void onEvent(CalculatorReleaseEvent releaseEvent) {
        EventBus.getDefault().unregister(TaximeterCalculator.this);
    }

    /**
     * The "close" reason skips the final save and keeps the previous status id, so only progress
     * saved by the last fix is kept.
     */
    public void stop(String reason) {
        //При остановке расчета сохранаем результаты
        running = false;
        if(!reason.equals("close")) {
            startReason = reason;
            saveState();
        }
    }

    /**
     * Stores only the reference; the extras are read when onPositionChanged runs, so this must be
     * called before it for each new fix.
     */
    public void setPosition(Intent position) {
        positionIntent = position;
    }

    /**
     * Counters are kept across modes; saving right away stores the new mode as the order's stage
     * before the next fix.
     */
    public void switchMode(int newMode, String reason) {
        mode = newMode;
        startReason = reason;
        switch (mode) {
            default:
                saveState();
        }
    }

    /**
     * Affects mode 2 only: paused fixes report zero speed and bill stopped time as waiting even
     * when the hand brake value is "0".
     */
    public void pause () {
        paused = true;
    }

    public void resume () {
        paused = false;
    }

    public Order getOrder() {
        return order;
    }

    /**
     * Writes every counter, the mode as the stage, and both interval lists as JSON arrays of dis,
     * price and full objects, which is the format start reads back, and then saves the order.
     */
    private void saveState() {

        order.setTimeWaitCityInOrder(cityWaitMillis);
        order.setTimeWaitCityOutOrder(cityWaitOutOrderMillis);
        order.setTimeWaitTrackInOrder(trackWaitMillis);
        order.setTimeWaitTrackOutOrder(trackWaitOutOrderMillis);
        order.setTimeAll(timeAllMillis);
        order.setTimeWaitCityClient(cityClientWaitMillis);
        order.setTimeWaitTrackClient(trackClientWaitMillis);
        order.setTimeCityInOrder(cityInOrderMillis);
        order.setTimeTrackInOrder(trackInOrderMillis);
        order.setTimeCityOutOrder(cityOutOrderMillis);
        order.setTimeTrackOutOrder(trackOutOrderMillis);
        order.setTimeFreeInOrder(freeWaitMillis);

        order.setDisCityInOrder(cityDistance);
        order.setDisTrackInOrder(trackDistance);
        order.setDisCityOutOrder(cityOutOrderDistance);
        order.setDisTrackOutOrder(trackOutOrderDistance);
        order.setPriceCityInOrder(cityInOrderPrice);
        order.setPriceCityOutOrder(cityOutOrderPrice);
        order.setPriceTrackInOrder(trackInOrderPrice);
        order.setPriceTrackOutOrder(trackOutOrderPrice);
        order.setPriceCityWaitInOrder(cityWaitCost);
        order.setPriceCityWaitOutOrder(cityWaitOutOrderPrice);
        order.setPriceTrackWaitInOrder(trackWaitCost);
        order.setPriceTrackWaitOutOrder(trackWaitOutOrderPrice);
        order.setPriceClientWait(clientWaitPrice);
        order.setPriceIntervalInOrder(intervalCost);

        order.setStage(mode);

        // An entry whose fields fail to serialize is still added, so the array length keeps
        // matching the tariff array by index.
        JSONArray cityIntervalsJson = new JSONArray();
        JSONArray trackIntervalsJson = new JSONArray();
        for(IntervalProgress currentProgress : cityIntervals) {
            JSONObject currentJson = new JSONObject();
            try {
                currentJson.put("dis", currentProgress.getDistance());
                currentJson.put("price", currentProgress.getPrice());
                currentJson.put("full", currentProgress.isFull());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cityIntervalsJson.put(currentJson);
        }

        for(IntervalProgress currentProgress : trackIntervals) {
            JSONObject currentJson = new JSONObject();
            try {
                currentJson.put("dis", currentProgress.getDistance());
                currentJson.put("price", currentProgress.getPrice());
                currentJson.put("full", currentProgress.isFull());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            trackIntervalsJson.put(currentJson);
        }
        order.setIntervalCityJson(cityIntervalsJson.toString());
        order.setIntervalTrackJson(trackIntervalsJson.toString());
        order.save();
    }

    /**
     * Prices distance-interval tariffs. Each interval entry is an IntervalProgress: its distance is
     * the km counted in that interval, its price is that interval's price, and full marks it as
     * full. The tariff JSON at jsonLine must hold, at the same index, an object with an "interval"
     * array and a "price" for every entry in the list. supplement is the km of the
     * current segment and distance is the combined city and track km so far. The return value is
     * the sum over both the city and the track lists, whichever area is passed.
     */
    private double calculateIntervals(String jsonLine, double supplement, double distance, String area) {
        double returnedCost = 0.0;
        double cityCost = 0.0;
        double trackCost = 0.0;
        // Zero or negative combined distance returns 0, which replaces intervalCost.
        if(distance <= 0.0) {
            returnedCost += 0.0;
        } else {
            try {
                if (area.equals("city")){
                    // Walks the entries in order, skipping full ones. At the first open-ended
                    // entry (one bound), the segment is added only if the distance has passed that
                    // bound, then the walk stops. A two-bound entry whose upper bound has been
                    // passed is marked full without adding the segment and the walk continues;
                    // otherwise the segment is added there and the walk stops.
                    for(int i = 0; i < cityIntervals.size(); i++) {
                        IntervalProgress currentDis = cityIntervals.get(i);
                        // Заполненные интервалы пропускаем
                        if(!currentDis.isFull()) {
                            // Entry i must exist in the tariff array. A parse error skips the sums
                            // below, so the method returns 0 even if earlier entries were updated.
                            JSONArray after = new JSONArray(jsonLine);
                            if(after.getJSONObject(i).getJSONArray("interval").length() <= 1) {
                                if(distance > after.getJSONObject(i).getJSONArray("interval").getDouble(0)) {
                                    currentDis.setDistance(currentDis.getDistance()+supplement); currentDis.setFull(false);
                                    currentDis.setPrice(currentDis.getDistance()*after.getJSONObject(i).getDouble("price"));
                                    cityIntervals.set(i, currentDis);
                                }
                                break;
                            } else {
                                // Example: bounds [0,5] at 30 and [5] at 20. At 4.8 km a 0.1 km
                                // segment goes to the first entry; at 5.2 km the first is marked
                                // full and the segment goes to the second, priced at 20 per km.
                                if(distance > after.getJSONObject(i).getJSONArray("interval").getDouble(1)) {
                                    currentDis.setDistance(currentDis.getDistance()); currentDis.setFull(true);
                                    currentDis.setPrice(currentDis.getDistance()*after.getJSONObject(i).getDouble("price"));
                                    cityIntervals.set(i, currentDis);
                                } else {
                                    currentDis.setDistance(currentDis.getDistance()+supplement); currentDis.setFull(false);
                                    currentDis.setPrice(currentDis.getDistance()*after.getJSONObject(i).getDouble("price"));
                                    cityIntervals.set(i, currentDis);
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    for(int i = 0; i < trackIntervals.size(); i++) {
                        IntervalProgress currentDis = trackIntervals.get(i);
                        // Заполненные интервалы пропускаем
                        if(!currentDis.isFull()) {
                            JSONArray after = new JSONArray(jsonLine);
                            if(after.getJSONObject(i).getJSONArray("interval").length() <= 1) {
                                if(distance > after.getJSONObject(i).getJSONArray("interval").getDouble(0)) {
                                    currentDis.setDistance(currentDis.getDistance()+supplement); currentDis.setFull(false);
                                    currentDis.setPrice(currentDis.getDistance()*after.getJSONObject(i).getDouble("price"));
                                    trackIntervals.set(i, currentDis);
                                }
                                break;
                            } else {
                                if(distance > after.getJSONObject(i).getJSONArray("interval").getDouble(1)) {
                                    currentDis.setDistance(currentDis.getDistance()); currentDis.setFull(true);
                                    currentDis.setPrice(currentDis.getDistance()*after.getJSONObject(i).getDouble("price"));
                                    trackIntervals.set(i, currentDis);
                                } else {
                                    currentDis.setDistance(currentDis.getDistance()+supplement); currentDis.setFull(false);
                                    currentDis.setPrice(currentDis.getDistance()*after.getJSONObject(i).getDouble("price"));
                                    trackIntervals.set(i, currentDis);
                                    break;
                                }
                            }
                        }
                    }
                }
                // Both lists are summed whichever area was updated, so the result is the full
                // interval price of the order.
                for(IntervalProgress currentInterval : cityIntervals) {
                    cityCost += currentInterval.getPrice();
                }
                for(IntervalProgress currentInterval : trackIntervals) {
                    trackCost += currentInterval.getPrice();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            returnedCost = trackCost + cityCost;
        }
        return returnedCost;
    }

    public double getTrackInOrderPrice() {
        return this.trackInOrderPrice;
    }

    public double getCityInOrderPrice() {
        return this.cityInOrderPrice;
    }

    public long getTrackClientWaitMillis() {
        return this.trackClientWaitMillis;
    }

    /**
     * Lets callers replace the client wait counters between fixes; the new values are saved at the
     * next saveState.
     */
    public void setTrackClientWaitMillis(long trackClientWaitMillis) {
        this.trackClientWaitMillis = trackClientWaitMillis;
    }

    public long getCityClientWaitMillis() {
        return this.cityClientWaitMillis;
    }

    public void setCityClientWaitMillis(long cityClientWaitMillis) {
        this.cityClientWaitMillis = cityClientWaitMillis;
    }

    public double getCityWaitCost() {
        return this.cityWaitCost;
    }

    public double getTrackWaitCost() {
        return this.trackWaitCost;
    }

    /**
     * Used in the running totals of every mode for fixed-price orders and in mode 2 for all
     * orders.
     */
    public double getClientWaitPrice() {
        return this.clientWaitPrice;
    }

    public double getIntervalCost() { return this.intervalCost; }

    public void setPauseDelayMillis(long pauseDelayMillis) {
        this.pauseDelayMillis = pauseDelayMillis;
    }

    /**
     * Moves the clock used for the reserve-order check in mode 1; a positive offset starts client
     * waiting earlier than the order time.
     */
    public void setStartOffsetMillis(long startOffsetMillis) {
        this.startOffsetMillis = startOffsetMillis;
    }
}
