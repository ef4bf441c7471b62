/*
 * Sets up the app process and holds the data that screens share. attachBaseContext installs
 * MultiDex, and onCreate starts Crashlytics through Fabric, Fresco and ActiveAndroid. The current
 * service, driver, order and work day are kept in plain fields. Screens reach them through
 * getApplication(); CameraActivity reads the driver and the service.
 */
package com.jalralin.driver;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.activeandroid.ActiveAndroid;
import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Order;
import com.jalralin.driver.models.Service;
import com.jalralin.driver.models.WorkDay;

import io.fabric.sdk.android.Fabric;

public class App extends Application {

    /**
     * Held only in memory and never saved by this class, so each starts as null in a new process
     * until a setter runs.
     */
    private Service service;
    private Driver driver;
    private Order order;
    private WorkDay workDay;

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());

        Fresco.initialize(this);
        ActiveAndroid.initialize(getApplicationContext()); //active android
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Installed before super.attachBaseContext, so the extra dex files can load before
        // onCreate or any later code needs their classes.
        MultiDex.install(base);
        super.attachBaseContext(base);
    }

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public Driver getDriver() {
        return driver;
    }

    public void setDriver(Driver driver) {
        this.driver = driver;
    }


    public void setOrder(Order order) {
        this.order = order;
    }


    public WorkDay getWorkDay() {
        return workDay;
    }

    public void setWorkDay(WorkDay workDay) {
        this.workDay = workDay;
    }

}
