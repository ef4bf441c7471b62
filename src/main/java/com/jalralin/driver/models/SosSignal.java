/*
 * Persists a received SOS signal in the darkwinducks table with the sender's callsign, car data,
 * address and coordinates, linked to a Driver through a cascading driverID column. findByField
 * fetches one signal by any column, and findByDriver lists all signals tied to a driver.
 */
package com.jalralin.driver.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "darkwinducks")
public class SosSignal extends Model {
    @Column(name = "address")
    private String address;
    @Column(name = "driverCallsign")
    private String driverCallsign;
    @Column(name = "driverID", onDelete = Column.ForeignKeyAction.CASCADE)
    private Driver driver;
    /**
     * The receivedAt field is stored in the timerHelp column, so queries must name timerHelp; its
     * unit is whatever the caller of setReceivedAt supplies.
     */
    @Column(name = "timerHelp")
    private long receivedAt;
    @Column(name = "carData")
    private String carData;
    @Column(name = "lat")
    private double lat;
    @Column(name = "lon")
    private double lon;

    /**
     * field must be a stored column name, e.g. driverCallsign or timerHelp, and only value is
     * bound; executeSingle returns one match or null.
     */
    public static SosSignal findByField(String field, String value) {
        return new Select().from(SosSignal.class).where(field + " = ?", value).executeSingle();
    }

    /**
     * Returns every signal whose driverID matches; the driver must be non-null because its id is
     * read first.
     */
    public static List<SosSignal> findByDriver(Driver driver) {
        return new Select().from(SosSignal.class).where("driverID = ?", driver.getId()).execute();
    }

    public String getDriverCallsign() {
        return driverCallsign;
    }

    public void setDriverCallsign(String driverCallsign) {
        this.driverCallsign = driverCallsign;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCarData() {
        return carData;
    }

    public void setCarData(String carData) {
        this.carData = carData;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public Driver getDriver() {
        return driver;
    }

    public void setDriver(Driver driver) {
        this.driver = driver;
    }

    public long getReceivedAt() {
        return receivedAt;
    }

    public void setReceivedAt(long receivedAt) {
        this.receivedAt = receivedAt;
    }
}
