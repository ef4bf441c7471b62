/*
 * Stores a Service record in the Services table: name, uri, balance, currency, comment and logo,
 * linked to a Driver through driverID. Static finders look up a service by Id or by driver, or
 * list all services. Parking and WorkDay rows point at a service through their serviceID columns.
 */
package com.jalralin.driver.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "Services")
public class Service extends Model {

    /**
     * Saved as the Driver's Id in driverID with ON DELETE CASCADE. Under enforced foreign keys,
     * removing the driver removes its services.
     */
    @Column(name = "driverID", onDelete = Column.ForeignKeyAction.CASCADE)
    private Driver driver;

    @Column(name = "serviceName")
    private String serviceName;

    @Column(name = "uri")
    private String uri;

    /**
     * Balance is kept as text, so no numeric parsing or rounding happens here.
     */
    @Column(name = "balance")
    private String balance;

    @Column(name = "currency")
    private String currency;

    @Column(name = "comment")
    private String comment;

    @Column(name = "logo")
    private String logo;

    public Service() {
        super();
    }

    /**
     * Matches the inherited Id primary key. It returns null when no service has that id.
     */
    public static Service findById(long id) {
        return new Select().from(Service.class).where("Id = ?", id).executeSingle();
    }

    /**
     * Returns a single row even if the driver has several services. It returns null when the
     * driver has none.
     */
    public static Service findByDriver(Driver driver) {
        return new Select().from(Service.class).where("driverID = ?", driver.getId()).executeSingle();
    }

    /**
     * Lists all services in table order, with no ORDER BY.
     */
    public static List<Service> findAll() {
        return new Select().from(Service.class).execute();
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public Driver getDriver() {
        return driver;
    }

    public void setDriver(Driver driver) {
        this.driver = driver;
    }
}
