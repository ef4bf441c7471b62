/*
 * Maps one car record to the Cars table and ties it to its owning Driver through the driverID
 * column, whose cascade removes the car when that driver row is deleted. The two static helpers
 * wrap ActiveAndroid queries: one removes all of a driver's cars in a single statement, the other
 * fetches one car by any column.
 */
package com.jalralin.driver.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

@Table(name = "Cars")
public class Car extends Model {
    @Column(name = "carId")
    private String carId;
    @Column(name = "type")
    private String type;
    @Column(name = "descr")
    private String description;
    @Column(name = "isCompanyCar")
    private boolean companyCar;
    @Column(name = "driverID", onDelete = Column.ForeignKeyAction.CASCADE)
    private Driver driver;

    /**
     * Deletes every Cars row whose driverID equals this driver's id; the driver must be non-null
     * because its id is read first.
     */
    public static void deleteByDriver(Driver driver) {
        new Delete().from(Car.class).where("driverID = ?", driver.getId()).execute();
    }

    /**
     * The field string is spliced into the clause as a column name while value is bound as the
     * argument; executeSingle yields one matching row, or null when none match.
     */
    public static Car findByField(String field, String value) {
        return new Select().from(Car.class).where(field + " = ?", value).executeSingle();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDriver(Driver driver) {
        this.driver = driver;
    }

    public String getCarId() {
        return carId;
    }

    public void setCarId(String carId) {
        this.carId = carId;
    }

    public boolean isCompanyCar() {
        return companyCar;
    }

    public void setCompanyCar(boolean companyCar) {
        this.companyCar = companyCar;
    }
}
