/*
 * Maps a driver account to the Drivers table and is the record other models point at. Its static
 * finders query the Cars, Drivertariffs and Service tables by driverID, while lookups by primary
 * key or by any column return single drivers. token, password and secretCode sit beside the
 * profile columns, and setProfileData refreshes only the profile part, so a fetched profile can be
 * merged into the stored account without touching those values or the callsign.
 */
package com.jalralin.driver.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

/**
 * Car, DriverTariff, CurOrder and SosSignal rows refer to a driver through their driverID
 * column, so deleting a driver is declared to cascade to them.
 */
@Table(name = "Drivers")
public class Driver extends Model {
    @Column(name = "name")
    private String name;
    @Column(name = "exp")
    private String exp;
    @Column(name = "token")
    private String token;
    /**
     * The column is named cityID while the field is cityId; queries through findByField must use
     * the column spelling.
     */
    @Column(name = "cityID")
    private String cityId;
    @Column(name = "callsign")
    private String callsign;
    @Column(name = "email")
    private String email;
    @Column(name = "password")
    private String password;
    @Column(name = "secretCode")
    private String secretCode;
    @Column(name = "phone")
    private String phone;
    @Column(name = "photo")
    private String photo;
    @Column(name = "promoCode")
    private String promoCode;
    @Column(name = "help")
    private boolean help;

    /**
     * Id is the primary key column ActiveAndroid adds to every Model table; executeSingle gives
     * the driver, or null when the id is unknown.
     */
    public static Driver findById(long id) {
        return new Select().from(Driver.class).where("Id = ?", id).executeSingle();
    }

    /**
     * Returns all of the driver's cars as a list; the driver must be non-null because its id is
     * read first.
     */
    public static List<Car> findCarsByDriver(Driver driver) {
        return new Select().from(Car.class).where("driverID = ?", driver.getId()).execute();
    }

    public static List<DriverTariff> findTariffsByDriver(Driver driver) {
        return new Select().from(DriverTariff.class).where("driverID = ?", driver.getId()).execute();
    }

    /**
     * Unlike the list finders, this returns a single Service row, or null when the driver has
     * none.
     */
    public static Service findServiceByDriver(Driver driver) {
        return new Select().from(Service.class).where("driverID = ?", driver.getId()).executeSingle();
    }

    /**
     * field is inserted into the clause as a column name and only value is bound, so field has to
     * be one of the Drivers column names, e.g. token or callsign.
     */
    public static Driver findByField(String field, String value) {
        return new Select().from(Driver.class).where(field + " = ?", value).executeSingle();
    }

    public String getCallsign() {
        return callsign;
    }

    public void setCallsign(String callsign) {
        this.callsign = callsign;
    }

    public String getCityId() {
        return cityId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getExp() {
        return exp;
    }

    public void setExp(String exp) {
        this.exp = exp;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getSecretCode() {
        return secretCode;
    }

    public void setSecretCode(String secretCode) {
        this.secretCode = secretCode;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isHelp() {
        return help;
    }

    public void setHelp(boolean help) {
        this.help = help;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    /**
     * Takes the profile fields that get_worker_profile fills in, as WorkFragment copies them.
     */
    public void setProfileData(Driver profile) {
        // Values are copied as given, so a null in the profile clears the stored value; token,
        // callsign, password, secretCode and help are left unchanged.
        this.cityId = profile.getCityId();
        this.exp = profile.getExp();
        this.name = profile.getName();
        this.phone = profile.getPhone();
        this.email = profile.getEmail();
        this.photo = profile.getPhoto();
        this.promoCode = profile.getPromoCode();
    }
}
