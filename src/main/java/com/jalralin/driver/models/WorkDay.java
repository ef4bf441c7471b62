/*
 * Stores driver work shifts in the WorkDays table, linked to a Driver and a Service. A row whose
 * endWorkDay is 0 is treated as the open shift. findCurrent and findCurrentByDriver match that 0,
 * while the period finders compare on endWorkDay, so closing a shift means setting endWorkDay and
 * saving.
 */
package com.jalralin.driver.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "WorkDays")
public class WorkDay extends Model {

    /**
     * Both foreign keys are ON DELETE CASCADE. Under enforced foreign keys, deleting the driver or
     * the service removes its work days.
     */
    @Column(name = "driverID", onDelete = Column.ForeignKeyAction.CASCADE)
    private Driver driver;

    @Column(name = "serviceID", onDelete = Column.ForeignKeyAction.CASCADE)
    private Service service;

    @Column(name = "endWorkDay")
    private long endWorkDay = 0; // время которое равно 0 обозначает активный день, те который еще не закрыт

    /**
     * Defaults to 0. findByColumn sorts on this column to pick the newest shift.
     */
    @Column(name = "startWorkDay")
    private long startWorkDay = 0;

    @Column(name = "tariff")
    private String tariff;

    @Column(name = "shiftId")
    private String shiftId;

    public WorkDay() {
        super();
    }

    public static WorkDay findById(long id) {
        return new Select().from(WorkDay.class).where("Id = ?", id).executeSingle();
    }

    /**
     * columnName goes into the SQL text, so it must be a column name from the annotations, and val
     * is bound as a string. Sorting by startWorkDay descending returns the shift that started
     * latest. For example, between starts 100 and 200, the 200 row comes back.
     */
    public static WorkDay findByColumn(String columnName, String val) {
        From select = new Select().from(WorkDay.class);
        select.where(columnName + " = ?", val);
        return select.orderBy("startWorkDay DESC").executeSingle();
    }

    /**
     * Both bounds are inclusive and apply to endWorkDay. With from=100 and to=200, shifts ending
     * at 100 or 200 are included, while an open shift (endWorkDay 0) is left out whenever from is
     * above 0.
     */
    public static List<WorkDay> findByDriverAndPeriod(Driver driver, long from, long to){
        return new Select().from(WorkDay.class)
                .where("driverID = ?", driver.getId())
                .and("endWorkDay >= ?", from)
                .and("endWorkDay <= ?", to)
                .execute();
    }

    /**
     * Like findByDriverAndPeriod with no upper bound. An open shift still fails the test when from
     * is above 0.
     */
    public static List<WorkDay> findByDriverFrom(Driver driver, long from){
        return new Select().from(WorkDay.class)
                .where("driverID = ?", driver.getId())
                .and("endWorkDay >= ?", from)
                .execute();
    }

    /**
     * Returns the driver's open shift, or null when all of the driver's shifts are closed. If
     * several open rows exist, only one is returned.
     */
    public static WorkDay findCurrentByDriver(Driver driver){
        return new Select().from(WorkDay.class)
                .where("endWorkDay = ?", 0)
                .and("driverID = ?", driver.getId())
                .executeSingle();
    }

    /**
     * Sorts by endWorkDay descending, so closed shifts come before the open one, whose value is 0.
     * For ends 0, 150 and 300, the row with 300 is returned. The open shift comes back only if the
     * driver has no closed shift.
     */
    public static WorkDay findLastByDriver(Driver driver){
        return new Select().from(WorkDay.class).where("driverID = ?", driver.getId()).orderBy("endWorkDay DESC").executeSingle();
    }

    /**
     * Looks for any open shift without filtering by driver. It returns one of them, or null when
     * none is open.
     */
    public static WorkDay findCurrent(){
        return new Select().from(WorkDay.class).where("endWorkDay = ?", 0).executeSingle();
    }

    public long getEndWorkDay() {
        return endWorkDay;
    }

    /**
     * Setting a value other than 0 closes the shift for findCurrent and findCurrentByDriver once
     * the row is saved.
     */
    public void setEndWorkDay(long endWorkDay) {
        this.endWorkDay = endWorkDay;
    }

    public long getStartWorkDay() {
        return startWorkDay;
    }

    public void setStartWorkDay(long startWorkDay) {
        this.startWorkDay = startWorkDay;
    }

    public void setTariff(String tariff) {
        this.tariff = tariff;
    }

    public void setDriver(Driver driver) {
        this.driver = driver;
    }

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public String getShiftId() {
        return shiftId;
    }

    public void setShiftId(String shiftId) {
        this.shiftId = shiftId;
    }
}
