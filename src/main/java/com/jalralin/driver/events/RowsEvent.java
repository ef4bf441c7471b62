/*
 * Wraps a list of string-to-string maps, one per row, and stores the given list reference
 * directly.
 */
package com.jalralin.driver.events;

import java.util.HashMap;
import java.util.List;

public class RowsEvent {

    private List<HashMap<String, String>> rows;

    public RowsEvent(List<HashMap<String, String>> rows) {
        this.rows = rows;
    }

    public List<HashMap<String, String>> getRows() {
        return rows;
    }
}
