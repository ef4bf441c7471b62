package com.jalralin.driver.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable holder for the login result: token, name, email, phone and avatar link, all kept as
 * Strings.
 */
public class AuthData implements Parcelable {

    /** Токен */
    private String token;

    /** Имя сотрудника */
    private String name;

    /** Почта */
    private String email;

    /** Телефон */
    private String phone;

    /** Ссылка на аватар */
    private String avatarUrl;

    public AuthData() {
    }

    public AuthData(String token, String name, String email, String phone, String avatarUrl) {
        this.token = token;
        this.name = name;
        this.email = email;
        this.phone = phone;
        this.avatarUrl = avatarUrl;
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
        dest.writeString(this.token);
        dest.writeString(this.name);
        dest.writeString(this.email);
        dest.writeString(this.phone);
        dest.writeString(this.avatarUrl);
    }

    public static final Creator<AuthData> CREATOR = new Creator<AuthData>() {
        @Override
        public AuthData createFromParcel(Parcel source) {
            // Reads in constructor order (token, name, email, phone, avatarUrl), which is the
            // order writeToParcel writes them.
            return new AuthData(source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString());
        }

        @Override
        public AuthData[] newArray(int size) {
            return new AuthData[size];
        }
    };


    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

}
