/*
 * Exercises the ActiveAndroid models kept for a signed-in driver. Each test starts from one saved
 * driver with one service, adds work days through startDay, and reads them back through the static
 * finders of WorkDay, Driver and Service. The tests cover finding the open day, deleting the
 * driver together with its rows, and rolling back a transaction that is never marked successful.
 */
package com.jalralin.driver.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.activeandroid.ActiveAndroid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The driver, service and work day rows that the sign-in and the shift keep in the local store.
 * App.onCreate stops at Fresco under Robolectric for now (SoLoader finds no native library
 * folder), so a plain Application stands in and the store is opened here as App opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WorkDayStoreTest {

    private Driver driver;
    private Service service;

    @Before
    public void signIn() {
        // Runs before each test, so the store is open before any model is saved.
        ActiveAndroid.initialize(RuntimeEnvironment.getApplication());
        driver = new Driver();
        driver.setCallsign("101");
        driver.setName("Ann");
        driver.save();
        service = new Service();
        service.setDriver(driver);
        service.setServiceName("Taxi");
        service.save();
    }

    /**
     * Saves a day with only a start time, which counts as open until an end time is saved; the
     * shift id, "s" plus the start, lets a test tell the days apart.
     */
    private WorkDay startDay(long start) {
        WorkDay day = new WorkDay();
        day.setDriver(driver);
        day.setService(service);
        day.setStartWorkDay(start);
        day.setShiftId("s" + start);
        day.save();
        return day;
    }

    @Test
    public void theOpenDayIsFoundWithItsServiceAndDriver() {
        WorkDay closed = startDay(100);
        closed.setEndWorkDay(200);
        closed.save();
        WorkDay open = startDay(300);

        WorkDay current = WorkDay.findCurrent();
        assertEquals(open.getId(), current.getId());
        assertEquals("s300", current.getShiftId());
        assertEquals("Taxi", current.getService().getServiceName());
        assertEquals("Ann", current.getService().getDriver().getName());
        assertEquals(open.getId(), WorkDay.findCurrentByDriver(driver).getId());
        // The closed day ran from 100 to 200, so it is found for the period 150 to 250 even though
        // it began before it, and it comes first in the result.
        assertEquals(closed.getId(), WorkDay.findByDriverAndPeriod(driver, 150, 250).get(0).getId());
        assertEquals(service.getId(), Driver.findServiceByDriver(driver).getId());
        assertEquals("101", Driver.findByField("callsign", "101").getCallsign());
    }

    @Test
    public void deletingTheDriverTakesItsServiceAndDaysAlong() {
        startDay(300);
        driver.delete();

        assertNull(Driver.findById(driver.getId()));
        assertNull(Service.findById(service.getId()));
        assertNull(WorkDay.findCurrent());
    }

    @Test
    public void aFailedTransactionLeavesNothingBehind() {
        // setTransactionSuccessful is never called, so endTransaction rolls the saved day back;
        // the day saved afterwards shows that the store still accepts writes.
        ActiveAndroid.beginTransaction();
        try {
            startDay(300);
        } finally {
            ActiveAndroid.endTransaction();
        }
        assertNull(WorkDay.findCurrent());

        startDay(400);
        assertNotNull(WorkDay.findCurrent());
    }
}
