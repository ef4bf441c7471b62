/*
 * Persists a driver's current order state as a row of the CurOrder table, linked to its Driver
 * through driverID and deleted with that driver. Progress is kept as a stage number plus several
 * long time values, and order details such as address, options, comment, phone and tariff data are
 * held as plain strings. findByDriver reads the row back and deleteByDriver clears it. Nothing
 * here limits a driver to one row, so findByDriver returns only a single match.
 */
package com.jalralin.driver.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

@Table(name = "CurOrder")
public class CurOrder extends Model {
    @Column(name = "orderId")
    private String orderId;
    @Column(name = "driverID", onDelete = Column.ForeignKeyAction.CASCADE)
    private Driver driver;
    @Column(name = "timeToClient")
    private long timeToClient;
    @Column(name = "timeBeginOrder")
    private long timeBeginOrder;
    @Column(name = "stage")
    private int stage;
    @Column(name = "timeBeginWait")
    private long timeBeginWait;
    /**
     * Has a setter but no getter, so it is written and persisted but never read back through this
     * class.
     */
    @Column(name = "timeEndWait")
    private long timeEndWait;
    @Column(name = "tariffData")
    private String tariffData;
    @Column(name = "address")
    private String address;
    @Column(name = "options")
    private String options;
    @Column(name = "comment")
    private String comment;
    @Column(name = "phone")
    private String phone;

    /**
     * A null driver throws on getId; the exception is logged and null returned, the same result as
     * when no row matches.
     */
    public static CurOrder findByDriver(Driver driver) {
        CurOrder curOrder;

        try {
            curOrder = new Select().from(CurOrder.class).where("driverID = ?", driver.getId()).executeSingle();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            curOrder = null;
        }

        return curOrder;
    }

    /**
     * Removes all of the driver's rows in one statement; unlike findByDriver it does not catch a
     * null driver.
     */
    public static void deleteByDriver(Driver driver) {
        new Delete().from(CurOrder.class).where("driverID = ?", driver.getId()).execute();
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setDriver(Driver driver) {
        this.driver = driver;
    }

    public long getTimeToClient() {
        return timeToClient;
    }

    public void setTimeToClient(long timeToClient) {
        this.timeToClient = timeToClient;
    }

    public long getTimeBeginOrder() {
        return timeBeginOrder;
    }

    public void setTimeBeginOrder(long timeBeginOrder) {
        this.timeBeginOrder = timeBeginOrder;
    }

    public int getStage() {
        return stage;
    }

    public void setStage(int stage) {
        this.stage = stage;
    }

    public long getTimeBeginWait() {
        return timeBeginWait;
    }

    public void setTimeBeginWait(long timeBeginWait) {
        this.timeBeginWait = timeBeginWait;
    }

    public void setTimeEndWait(long timeEndWait) {
        this.timeEndWait = timeEndWait;
    }

    public String getTariffData() {
        return tariffData;
    }

    public void setTariffData(String tariffData) {
        this.tariffData = tariffData;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
