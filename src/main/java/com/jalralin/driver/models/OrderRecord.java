/*
 * Order history entry mapped from JSON by Gson: each @SerializedName gives the snake_case key for
 * its field, and @Expose marks the field for a Gson set to skip unannotated fields.
 */
package com.jalralin.driver.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OrderRecord {

    @Expose
    @SerializedName("create_time")
    private long createTime;

    @Expose
    @SerializedName("address")
    private Address address;

    @Expose
    @SerializedName("order_id")
    private long orderId;

    /**
     * Earnings and summary cost are boxed Doubles, so a key missing from the JSON leaves them null
     * rather than 0; callers must check before unboxing.
     */
    @Expose
    @SerializedName("earnings")
    private Double earnings;

    @Expose
    @SerializedName("summary_cost")
    private Double summaryCost;

    public OrderRecord(long createTime, Address address, long orderId, Double earnings, Double summaryCost) {
        this.createTime = createTime;
        this.address = address;
        this.orderId = orderId;
        this.earnings = earnings;
        this.summaryCost = summaryCost;
    }

    public long getCreateTime() {
        return createTime;
    }

    public Address getAddress() {
        return address;
    }

    public Double getEarnings() {
        return earnings;
    }

    public Double getSummaryCost() {
        return summaryCost;
    }
}
