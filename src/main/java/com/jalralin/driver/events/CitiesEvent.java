package com.jalralin.driver.events;

import com.jalralin.driver.models.City;

import java.util.List;

public class CitiesEvent {

    private String name;
    private List<City> cities;
    private City selectedCity;

    /**
     * Stores the list and the selection as passed, without copying them or checking that
     * selectedCity is in cities.
     */
    public CitiesEvent(String name, List<City> cities, City selectedCity) {
        this.name = name;
        this.cities = cities;
        this.selectedCity = selectedCity;
    }

    public String getName() {
        return name;
    }

    public List<City> getCities() {
        return cities;
    }

    public City getSelectedCity() {
        return selectedCity;
    }
}
