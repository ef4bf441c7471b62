/*
 * Pairs a title with rows, each a HashMap of string keys to string values; both are set once in
 * the constructor and returned as stored.
 */
package com.jalralin.driver.events;

import java.util.HashMap;
import java.util.List;

public class TitledRowsEvent {

    private String title;
    private List<HashMap<String, String>> rows;

    public TitledRowsEvent(String title, List<HashMap<String, String>> rows) {
        this.title = title;
        this.rows = rows;
    }

    public String getTitle() {
        return title;
    }

    public List<HashMap<String, String>> getRows() {
        return rows;
    }
}
