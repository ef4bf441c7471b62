/*
 * Carries one worker position, meaning its name, its id and whether it needs a car, between
 * components as a Parcelable. writeToParcel writes the name, then the id, then the car flag as an
 * int, and CREATOR reads them back in that same order, so the two must always change together.
 */
package com.jalralin.driver.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A worker position of get_worker_positions: name, position_id and whether it needs a car. It is
 * handed to the position dialog in a parcelable list.
 */
public class Position implements Parcelable {

    private String name;
    private String positionId;
    private boolean hasCar;

    public Position(String name, String positionId, boolean hasCar) {
        this.name = name;
        this.positionId = positionId;
        this.hasCar = hasCar;
    }

    public String getName() {
        return name;
    }

    public String getPositionId() {
        return positionId;
    }

    public boolean hasCar() {
        return hasCar;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(positionId);
        // Only an int is written for the flag, 1 or 0; createFromParcel reads any value other than
        // 1 as false.
        dest.writeInt(hasCar ? 1 : 0);
    }

    public static final Creator<Position> CREATOR = new Creator<Position>() {
        @Override
        public Position createFromParcel(Parcel source) {
            return new Position(source.readString(), source.readString(), source.readInt() == 1);
        }

        @Override
        public Position[] newArray(int size) {
            return new Position[size];
        }
    };
}
