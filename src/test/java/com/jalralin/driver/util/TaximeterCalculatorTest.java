package com.jalralin.driver.util;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.activeandroid.ActiveAndroid;
import com.jalralin.driver.events.taximeter.CostUpdateEvent;
import com.jalralin.driver.helper.AppConstants;
import com.jalralin.driver.models.ClientTariff;
import com.jalralin.driver.models.Order;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The trip cost of a distance tariff in the city: the planting price covers the included
 * kilometres, which the order carries as a negative distance (as the order screens store it), and
 * each kilometre beyond them costs the tariff's next-km price. Waiting for the client at the
 * pickup is free for the tariff's free minutes, which the order carries as a negative wait time,
 * and each minute beyond them costs the wait price; on the trip, with a tariff that has no
 * automatic downtime, a standing car is paid as waiting only while the driver pauses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TaximeterCalculatorTest {

    private double lastCost = -1;

    @Subscribe
    public void onEvent(CostUpdateEvent event) {
        lastCost = event.getCost();
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    private static ClientTariff distanceTariff(Order order, String area) {
        ClientTariff tariff = new ClientTariff();
        tariff.setOrder(order);
        tariff.setArea(area);
        tariff.setAccrual("DISTANCE");
        tariff.setNextKmPrice(30);
        tariff.setSpeedDowntime(5);
        tariff.save();
        return tariff;
    }

    private static Intent fix(double lat) {
        return fix(lat, 40.0);
    }

    private static Intent fix(double lat, double speed) {
        Intent position = new Intent(AppConstants.actionOrder);
        position.putExtra(AppConstants.keyGpsLat, lat);
        position.putExtra(AppConstants.keyGpsLon, 37.0);
        position.putExtra(AppConstants.keySpeedGps, speed);
        position.putExtra(AppConstants.keyBearingGps, 0f);
        position.putExtra(AppConstants.keyPolygonGps, AppConstants.typeBase);
        return position;
    }

    private static double km(double degreesOfLatitude) {
        return 6371 * Math.toRadians(degreesOfLatitude);
    }

    @Test
    public void kilometresBeyondTheIncludedOnesCostTheNextKmPrice() {
        ActiveAndroid.initialize(RuntimeEnvironment.getApplication());
        EventBus.getDefault().register(this);
        Order order = new Order();
        order.setStartPoint("in");
        order.setPlantingCost(100);
        order.setHandBrake("1");
        order.setDisCityInOrder(-2.0);
        order.save();
        distanceTariff(order, "CITY");
        distanceTariff(order, "TRACK");

        TaximeterCalculator taximeter = new TaximeterCalculator();
        taximeter.start(order, RuntimeEnvironment.getApplication(), 2, AppConstants.STATUS_START);
        taximeter.setPosition(fix(55.0));
        taximeter.onPositionChanged();

        taximeter.setPosition(fix(55.009));
        taximeter.onPositionChanged();
        assertEquals(100, lastCost, 0.001);

        taximeter.setPosition(fix(55.045));
        taximeter.onPositionChanged();
        assertEquals(100 + (km(0.045) - 2) * 30, lastCost, 0.01);
    }

    @Test
    public void waitingBeyondTheFreeMinutesCostsTheWaitPrice() {
        ActiveAndroid.initialize(RuntimeEnvironment.getApplication());
        EventBus.getDefault().register(this);
        Order order = new Order();
        order.setStartPoint("in");
        order.setOrderKind(AppConstants.typeNew);
        order.setPlantingCost(100);
        order.setHandBrake("1");
        order.setTimeWaitCityClient(-60000L);
        order.save();
        ClientTariff city = distanceTariff(order, "CITY");
        city.setWaitPrice(5);
        city.save();
        distanceTariff(order, "TRACK");

        TaximeterCalculator taximeter = new TaximeterCalculator();
        taximeter.start(order, RuntimeEnvironment.getApplication(), 1, AppConstants.STAGE_CAR_AT_PLACE);
        taximeter.setPosition(fix(55.0));
        // one tick a second: the first minute is free, the next two are paid
        for (int second = 1; second <= 180; second++) {
            taximeter.onPositionChanged();
            if (second == 60) assertEquals(100, lastCost, 0.001);
        }
        assertEquals(110, lastCost, 0.001);
    }

    @Test
    public void withoutAutoDowntimeStandingOnTheTripIsPaidOnlyWhilePaused() {
        ActiveAndroid.initialize(RuntimeEnvironment.getApplication());
        EventBus.getDefault().register(this);
        Order order = new Order();
        order.setStartPoint("in");
        order.setPlantingCost(100);
        order.setHandBrake("0");
        order.save();
        ClientTariff city = distanceTariff(order, "CITY");
        city.setWaitPrice(5);
        city.save();
        distanceTariff(order, "TRACK");

        TaximeterCalculator taximeter = new TaximeterCalculator();
        taximeter.start(order, RuntimeEnvironment.getApplication(), 2, AppConstants.STATUS_START);
        taximeter.setPosition(fix(55.0, 0));
        // a minute standing, a minute paused (the wait dialog), a minute standing again
        for (int second = 1; second <= 180; second++) {
            if (second == 61) {
                assertEquals(100, lastCost, 0.001);
                taximeter.pause();
            }
            if (second == 121) taximeter.resume();
            taximeter.onPositionChanged();
        }
        assertEquals(105, lastCost, 0.001);
    }
}
