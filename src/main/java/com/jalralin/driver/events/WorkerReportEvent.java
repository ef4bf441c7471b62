/*
 * Holds one page of a report as a raw JSON array plus paging numbers, and turns the array into
 * OrderRecord objects on demand.
 */
package com.jalralin.driver.events;

import com.jalralin.driver.models.Address;
import com.jalralin.driver.models.OrderRecord;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class WorkerReportEvent {

    private JSONArray jsonItems;
    private ArrayList<OrderRecord> records;
    private int page, pageCount, total, limit;

    public WorkerReportEvent(JSONArray jsonItems, int page, int pageCount, int total, int limit) {
        this.jsonItems = jsonItems;
        this.page = page;
        this.pageCount = pageCount;
        this.total = total;
        this.limit = limit;
    }

    /**
     * Parses afresh on each call and replaces the records field with a new list. Each item needs
     * address.A.city, address.A.street, create_time, order_id, earnings and summary_cost. An item
     * missing any of these throws JSONException and is skipped while the rest still load: three
     * items, the second lacking earnings, give a two-element list.
     */
    public ArrayList<OrderRecord> getRecords() {
        records = new ArrayList<>();
        for (int i = 0; i < jsonItems.length(); i++) {
            try {
                Address address = new Address();
                address.setCity(jsonItems.getJSONObject(i).getJSONObject("address").getJSONObject("A").getString("city"));
                address.setStreet(jsonItems.getJSONObject(i).getJSONObject("address").getJSONObject("A").getString("street"));
                OrderRecord record = new OrderRecord(jsonItems.getJSONObject(i).getLong("create_time"),
                        address, jsonItems.getJSONObject(i).getLong("order_id"),
                        jsonItems.getJSONObject(i).getDouble("earnings"),
                        jsonItems.getJSONObject(i).getDouble("summary_cost"));
                records.add(record);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return records;
    }

    public int getPage() {
        return page;
    }

    public int getPageCount() {
        return pageCount;
    }
}
