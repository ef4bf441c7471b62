/*
 * Stores GPS samples of an order in the Routes table. Each sample holds latitude, longitude, time,
 * speed, bearing, accuracy (hdop), distance, stage and a parking label, linked to the order
 * through orderID. The finders return the newest row overall, the newest row for an order, or one
 * row for an order and stage.
 */
package com.jalralin.driver.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

@Table(name = "Routes")
public class Route extends Model {

    /**
     * The field statusId maps to the column "corn"; SQL clauses must use the column name.
     */
    @Column(name = "corn")
    private String statusId;

    /**
     * Saved as the Order's Id in orderID with ON DELETE CASCADE. This is the column that
     * Order.findRoutes and Order.hasRoutes query.
     */
    @Column(name = "orderID", onDelete = Column.ForeignKeyAction.CASCADE)
    private Order order;

    @Column(name = "lat")
    private double latitude;

    @Column(name = "lon")
    private double longitude;

    @Column(name = "datetime")
    private long datetime;

    @Column(name = "stage")
    private int stage;

    @Column(name = "parking")
    private String parking;

    @Column(name = "speed")
    private double speed;

    /**
     * Starts at 100 rather than 0, so a point whose accuracy was never set does not read as a zero
     * value.
     */
    @Column(name = "hdop")
    private double hdop = 100;

    @Column(name = "bearing")
    private float bearing;

    @Column(name = "distance")
    private double distance;

    public Route(){
        super();
    }

    /**
     * Sets only the position. Order, time and the other values keep their defaults until their
     * setters are called.
     */
    public Route(double latitude, double longitude) {
        super();
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Sorts by Id descending across all orders, so it returns the most recently inserted point, or
     * null when the table is empty.
     */
    public static Route findLast() {
        return new Select().from(Route.class).orderBy("Id DESC").executeSingle();
    }

    /**
     * Limits the search to the order's rows, then takes the highest Id, which is the latest point
     * saved for that order.
     */
    public static Route findLastByOrder(Order order) {
        return new Select().from(Route.class).where("orderID = ?", order.getId()).orderBy("Id DESC").executeSingle();
    }

    /**
     * Returns one row with no ORDER BY. If several points share the stage, which one comes back is
     * up to SQLite.
     */
    public static Route findByOrderAndStage(Order order, int stage) {
        return new Select().from(Route.class)
                .where("orderID = ? AND stage = ?", order.getId(), stage)
                .executeSingle();
    }

    public String getStatusId() {
        return statusId;
    }

    public void setStatusId(String statusId) {
        this.statusId = statusId;
    }

    public long getDatetime() {
        return datetime;
    }

    public void setDatetime(long datetime) {
        this.datetime = datetime;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public String getParking() {
        return parking;
    }

    public void setParking(String parking) {
        this.parking = parking;
    }

    public void setStage(int stage) {
        this.stage = stage;
    }

    public double getHdop() {
        return hdop;
    }

    public void setHdop(double hdop) {
        this.hdop = hdop;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }
}
