/*
 * Bundles a tag, a title and rows, where each row maps string keys to string values. The list is
 * stored as passed, not copied.
 */
package com.jalralin.driver.events;

import java.util.List;
import java.util.Map;

public class MapListEvent {

    private String tag;
    private String title;
    private List<Map<String, String>> rows;

    public MapListEvent(String tag, String title, List<Map<String, String>> rows) {
        this.tag = tag;
        this.title = title;
        this.rows = rows;
    }

    public String getTitle() {
        return title;
    }

    public List<Map<String, String>> getRows() {
        return rows;
    }
}
