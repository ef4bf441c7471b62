package com.jalralin.driver.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable holder for one city of the service: city id, name, short name, latitude and
 * longitude, all kept as Strings.
 */
public class City implements Parcelable {

    /** Ид города */
    private String cityId;

    /** Название города */
    private String name;

    /** Короткое название города */
    private String shortName;

    /** Широта */
    private String lat;

    /** Долгота */
    private String lon;

    public City() {
    }

    public City(String cityId, String name, String shortName, String lat, String lon) {
        this.cityId = cityId;
        this.name = name;
        this.shortName = shortName;
        this.lat = lat;
        this.lon = lon;
    }

    /**
     * No file descriptors are carried, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match the read order in CREATOR; a null field is written and read back as
     * null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.cityId);
        dest.writeString(this.name);
        dest.writeString(this.shortName);
        dest.writeString(this.lat);
        dest.writeString(this.lon);
    }

    public static final Creator<City> CREATOR = new Creator<City>() {
        @Override
        public City createFromParcel(Parcel source) {
            // Reads in constructor order (cityId, name, shortName, lat, lon), which is the
            // order writeToParcel writes them.
            return new City(source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString());
        }

        @Override
        public City[] newArray(int size) {
            return new City[size];
        }
    };


    public String getCityId() {
        return cityId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

}
