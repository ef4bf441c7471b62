/*
 * Unmodifiable driver identity (user ID, name, city ID) that can only be made through the nested
 * Builder, because the constructor is private and the class has no setters.
 */
package com.jalralin.driver.models;

public class DriverIdentity {

    /** ID сотрудника */
    private int userId;

    /** Имя сотрудника */
    private String name;

    /** ID города в котором работает сотрудник  */
    private String city;

    private DriverIdentity() {
    }

    public int getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }


    public String getCity() {
        return city;
    }

    /**
     * The user ID is required by the constructor; name and city are optional and stay null if
     * their setters are never called.
     */
    public static class Builder {

        private final int userId;
        private String name;
        private String city;

        public Builder(int userId) {
            this.userId = userId;
        }

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public Builder withCity(String city) {
            this.city = city;
            return this;
        }

        /**
         * Each call copies the builder's current values into a new instance, so later builder
         * changes don't reach objects already built.
         */
        public DriverIdentity build() {

            DriverIdentity driverIdentity = new DriverIdentity();
            driverIdentity.userId = userId;
            driverIdentity.city = city;
            driverIdentity.name = name;

            return driverIdentity;
        }

    }

}
