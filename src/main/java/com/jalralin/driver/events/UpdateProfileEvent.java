package com.jalralin.driver.events;

/**
 * Names a profile update, such as "update_profile".
 */
public class UpdateProfileEvent {

    private String name;

    public UpdateProfileEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
