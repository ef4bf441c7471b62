/*
 * Stores the zones tied to a Service in the Parkings table. Each zone has a type string, a name,
 * polygon text and two numeric district values, each with a coefficient type string. The finders
 * select a service's zones by its Id in serviceID: all of them, only types "city", "outCity" and
 * "airport", or the single "basePolygon" entry. deleteByService clears them with one SQL DELETE.
 */
package com.jalralin.driver.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "Parkings")
public class Parking extends Model {

    @Column(name = "parkingType")
    private String parkingType;

    /**
     * Saved as the Service's Id in serviceID, with ON DELETE CASCADE. Under enforced foreign keys,
     * deleting the service deletes its parkings.
     */
    @Column(name = "serviceID", onDelete = Column.ForeignKeyAction.CASCADE)
    private Service service;

    /**
     * A numeric identifier separate from the inherited Id primary key.
     */
    @Column(name = "parkingID")
    private long parkingId;

    @Column(name = "parkingName")
    private String parkingName;

    @Column(name = "parkingPolygon")
    private String parkingPolygon;

    @Column(name = "inDistrict")
    private double inDistrict;

    @Column(name = "outDistrict")
    private double outDistrict;

    @Column(name = "inDistrCoefficientType")
    private String inDistrCoefficientType;

    @Column(name = "outDistrCoefficientType")
    private String outDistrCoefficientType;

    public Parking() {
        super();
    }

    /**
     * Binds the service Id and the three type strings as arguments. A parking of any other type,
     * such as "basePolygon", is left out.
     */
    public static List<Parking> findCityParkings(Service service) {
        return new Select().from(Parking.class)
                .where("serviceID = ? AND (parkingType = ? OR parkingType = ? OR parkingType = ?)",
                        service.getId(), "city", "outCity", "airport")
                .execute();
    }

    public static List<Parking> findByService(Service service) {
        return new Select().from(Parking.class).where("serviceID = ?", service.getId()).execute();
    }

    /**
     * Binds the service Id and the literal type "basePolygon". It returns one row, or null when
     * the service has no such entry.
     */
    public static Parking findBasePolygon(Service service) {
        return new Select().from(Parking.class)
                .where("serviceID = ?", service.getId())
                .where("parkingType = ?", "basePolygon")
                .executeSingle();
    }

    /**
     * columnName is pasted into the SQL text while val is bound as a string. It must therefore be
     * a column name from the annotations, such as parkingName, not a field name like parkingId,
     * whose column is parkingID. Only the first match is returned.
     */
    public static Parking findByColumn(String columnName, String val) {
        From select = new Select().from(Parking.class);
        select.where(columnName + " = ?", val);
        return select.executeSingle();
    }

    /**
     * Deletes every parking row of the service in one statement, without loading the rows first.
     */
    public static void deleteByService(Service service) {
        new Delete().from(Parking.class).where("serviceID = ?", service.getId()).execute();
    }

    public long getParkingId() {
        return parkingId;
    }

    public void setParkingId(long parkingId) {
        this.parkingId = parkingId;
    }

    public String getParkingName() {
        return parkingName;
    }

    public void setParkingName(String parkingName) {
        this.parkingName = parkingName;
    }

    public String getParkingPolygon() {
        return parkingPolygon;
    }

    public void setParkingPolygon(String parkingPolygon) {
        this.parkingPolygon = parkingPolygon;
    }

    public String getParkingType() {
        return parkingType;
    }

    public void setParkingType(String parkingType) {
        this.parkingType = parkingType;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public double getInDistrict() {
        return inDistrict;
    }

    public void setInDistrict(double inDistrict) {
        this.inDistrict = inDistrict;
    }

    public double getOutDistrict() {
        return outDistrict;
    }

    public void setOutDistrict(double outDistrict) {
        this.outDistrict = outDistrict;
    }

    public String getInDistrCoefficientType() {
        // The two coefficient type strings are stored alongside inDistrict and outDistrict. This
        // class does not interpret them.
        return inDistrCoefficientType;
    }

    public void setInDistrCoefficientType(String inDistrCoefficientType) {
        this.inDistrCoefficientType = inDistrCoefficientType;
    }

    public String getOutDistrCoefficientType() {
        return outDistrCoefficientType;
    }

    public void setOutDistrCoefficientType(String outDistrCoefficientType) {
        this.outDistrCoefficientType = outDistrCoefficientType;
    }
}
