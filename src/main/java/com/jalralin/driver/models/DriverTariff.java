/*
 * Stores one tariff assigned to a driver in the Drivertariffs table, linked through a cascading
 * driverID column. Every attribute, including cost, commission and shift counts, is kept as a
 * String, so any arithmetic on them requires parsing by the caller. Rows are fetched one at a time
 * by any column with findByField and removed per driver in a single statement with deleteByDriver.
 * The driver link can be set but has no getter here.
 */
package com.jalralin.driver.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

@Table(name = "Drivertariffs")
public class DriverTariff extends Model {
    @Column(name = "tariff")
    private String tariff;
    @Column(name = "tariffType")
    private String tariffType;
    @Column(name = "carClass")
    private String carClass;
    /**
     * Can be matched through findByField with the column name tariffId; no uniqueness is declared
     * on it here.
     */
    @Column(name = "tariffId")
    private String tariffId;
    @Column(name = "tariffPeriodType")
    private String tariffPeriodType;
    @Column(name = "tariffPeriodInfo")
    private String tariffPeriodInfo;
    @Column(name = "tariffName")
    private String tariffName;
    @Column(name = "tariffCost")
    private String tariffCost;
    @Column(name = "orderComission")
    private String orderComission;
    @Column(name = "orderComissionType")
    private String orderComissionType;
    @Column(name = "countShift")
    private String countShift;
    @Column(name = "countActiveShift")
    private String countActiveShift;
    /**
     * Written only through setDriver; deleting the referenced Driver row cascades to this row.
     */
    @Column(name = "driverID", onDelete = Column.ForeignKeyAction.CASCADE)
    private Driver driver;

    /**
     * The column name is spliced in and value is bound; when several rows match, executeSingle
     * returns just one of them, so a non-unique column such as carClass yields only a single
     * tariff.
     */
    public static DriverTariff findByField(String field, String value) {
        return new Select().from(DriverTariff.class).where(field + " = ?", value).executeSingle();
    }

    /**
     * Clears every tariff of the driver in one statement; the driver must be non-null because its
     * id is read first.
     */
    public static void deleteByDriver(Driver driver) {
        new Delete().from(DriverTariff.class).where("driverID = ?", driver.getId()).execute();
    }

    public String getTariff() {
        return tariff;
    }

    public void setTariff(String tariff) {
        this.tariff = tariff;
    }

    public String getTariffType() {
        return tariffType;
    }

    public void setTariffType(String tariffType) {
        this.tariffType = tariffType;
    }

    public String getCarClass() {
        return carClass;
    }

    public void setCarClass(String carClass) {
        this.carClass = carClass;
    }

    public String getTariffId() {
        return tariffId;
    }

    public void setTariffId(String tariffId) {
        this.tariffId = tariffId;
    }

    public String getTariffPeriodType() {
        return tariffPeriodType;
    }

    public void setTariffPeriodType(String tariffPeriodType) {
        this.tariffPeriodType = tariffPeriodType;
    }

    public String getTariffPeriodInfo() {
        return tariffPeriodInfo;
    }

    public void setTariffPeriodInfo(String tariffPeriodInfo) {
        this.tariffPeriodInfo = tariffPeriodInfo;
    }

    public String getTariffName() {
        return tariffName;
    }

    public void setTariffName(String tariffName) {
        this.tariffName = tariffName;
    }

    public String getTariffCost() {
        return tariffCost;
    }

    public void setTariffCost(String tariffCost) {
        this.tariffCost = tariffCost;
    }

    public String getOrderComission() {
        return orderComission;
    }

    public void setOrderComission(String orderComission) {
        this.orderComission = orderComission;
    }

    public String getOrderComissionType() {
        return orderComissionType;
    }

    public void setOrderComissionType(String orderComissionType) {
        this.orderComissionType = orderComissionType;
    }

    public String getCountShift() {
        return countShift;
    }

    public void setCountShift(String countShift) {
        this.countShift = countShift;
    }

    public void setDriver(Driver driver) {
        this.driver = driver;
    }

    public String getCountActiveShift() {
        return countActiveShift;
    }

    public void setCountActiveShift(String countActiveShift) {
        this.countActiveShift = countActiveShift;
    }
}
