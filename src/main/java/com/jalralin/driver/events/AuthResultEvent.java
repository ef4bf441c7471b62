package com.jalralin.driver.events;

/**
 * The sign-in answer. Only an "OK" result carries the service name, logo and secret code; the
 * one-argument constructor leaves them null.
 */
public class AuthResultEvent {

    private String result;
    private String serviceName;
    private String logo;
    private String secretCode;

    public AuthResultEvent(String result) {
        this.result = result;
    }

    public AuthResultEvent(String result, String serviceName, String logo, String secretCode) {
        this.result = result;
        this.serviceName = serviceName;
        this.logo = logo;
        this.secretCode = secretCode;
    }

    public String getResult() {
        return result;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getLogo() {
        return logo;
    }

    public String getSecretCode() {
        return secretCode;
    }
}
