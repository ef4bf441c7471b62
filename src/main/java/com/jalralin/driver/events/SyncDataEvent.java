/*
 * Bundles a key string, lists of cars and driver tariffs, a Driver and a note string, all set once
 * in the constructor. The lists are stored by reference, so getCars and getTariffs return the very
 * objects passed in.
 */
package com.jalralin.driver.events;

import com.jalralin.driver.models.Car;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.DriverTariff;

import java.util.List;

public class SyncDataEvent {

    private String key;
    private List<Car> cars;
    private List<DriverTariff> tariffs;
    private Driver driver;
    private String note;

    public SyncDataEvent(String key, List<Car> cars, List<DriverTariff> tariffs, Driver driver, String note) {
        this.key = key;
        this.cars = cars;
        this.tariffs = tariffs;
        this.driver = driver;
        this.note = note;
    }

    public List<Car> getCars() {
        return cars;
    }

    public List<DriverTariff> getTariffs() {
        return tariffs;
    }

    public Driver getDriver() {
        return driver;
    }
}
