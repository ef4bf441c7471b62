/*
 * Holds one pricing tariff for an order in a named area, persisted in the ClientTariffs table and
 * removed with its Order through the cascading orderID column. parseFromJson builds an unsaved
 * instance from a server area object plus a bonus object: it chooses the day or night variant of
 * every price key and reshapes interval pricing into a JSON string. findByOrderAndArea reads a
 * saved tariff back. Fields that parsing does not reach keep their declared defaults, so callers
 * see 0, an empty interval string or a rounding of 1 rather than unset values.
 */
package com.jalralin.driver.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "ClientTariffs")
public class ClientTariff extends Model {
    @Column(name = "accrual")
    private String accrual;
    @Column(name = "area")
    private String area;
    @Column(name = "orderID", onDelete = Column.ForeignKeyAction.CASCADE)
    private Order order;
    @Column(name = "plantingPrice")
    private double plantingPrice = 0;
    @Column(name = "plantingInclude")
    private double plantingInclude = 0;
    /**
     * Read only for MIXED accrual; 0 otherwise.
     */
    @Column(name = "plantingIncludeTime")
    private double plantingIncludeTime = 0;
    /**
     * Flat distance price, set for every accrual except INTERVAL, which leaves it at 0.
     */
    @Column(name = "nextKmPrice")
    private double nextKmPrice = 0;
    /**
     * JSON array text of {price, interval} objects, filled only for INTERVAL accrual; for any
     * other accrual it stays the empty-string default.
     */
    @Column(name = "nextKmPriceArray")
    private String nextKmPriceArray = "";
    @Column(name = "minPrice")
    private double minPrice = 0;
    @Column(name = "supplyPrice")
    private double supplyPrice = 0;
    @Column(name = "waitTime")
    private long waitTime = 0;
    @Column(name = "waitDrivingTime")
    private long waitDrivingTime = 0;
    @Column(name = "waitPrice")
    private double waitPrice = 0;
    @Column(name = "speedDowntime")
    private double speedDowntime = 0;
    /**
     * AIRPORT, STATION or STANDART, derived from the area object's own area key rather than from
     * the name passed to parseFromJson.
     */
    @Column(name = "orderType")
    private String orderType;
    /**
     * parseFromJson stores 1 in place of any value that is not positive, and 1 is also the
     * default, so this is never 0 after parsing.
     */
    @Column(name = "rounding")
    private double rounding = 1;
    @Column(name = "nextCostUnit")
    private String nextCostUnit;
    /**
     * Set only for MIXED, from the separate _time key, and for TIME, from the same key as the
     * distance price; otherwise 0.
     */
    @Column(name = "nextTimePrice")
    private double nextTimePrice = 0;
    /**
     * True only when parseFromJson read bonus_payment as 1 and did not reset it for an empty bonus
     * list.
     */
    @Column(name = "bonusPayment")
    private boolean bonusPayment;
    @Column(name = "tariffId")
    private String tariffId;
    @Column(name = "maxPayment")
    private double maxPayment;
    @Column(name = "clientBonusBalance")
    private double clientBonusBalance;
    @Column(name = "bonusId")
    private String bonusId;
    @Column(name = "paymentMethod")
    private String paymentMethod;
    @Column(name = "roundingType")
    private String roundingType;
    @Column(name = "maxPaymentType")
    private String maxPaymentType;

    /**
     * Looks up the saved tariff for an order and area; a null order throws on getId, which is
     * caught so the method returns null, the same result as when no row matches.
     */
    public static ClientTariff findByOrderAndArea(Order order, String area) {
        ClientTariff clientTariff;

        try {
            clientTariff = new Select().from(ClientTariff.class)
                    .where("orderID = ?", order.getId())
                    .where("area = ?", area)
                    .executeSingle();
        } catch (NullPointerException ex) {
            clientTariff = null;
        }

        return clientTariff;
    }

    /**
     * Builds an unsaved tariff: dayOrNight equal to 1 selects the _day keys and any other value
     * the _night keys, name becomes the area, and bonusData supplies the bonus fields. The order
     * link is not set here, so it has to be assigned with setOrder before saving for
     * findByOrderAndArea to match the row.
     */
    public static ClientTariff parseFromJson(JSONObject area, int dayOrNight, String name, JSONObject bonusData) {
        ClientTariff clientTariff = new ClientTariff();
        // Stays 0, meaning no bonus payment, unless bonus_payment is read successfully below.
        int bonusPayment = 0;

        // A JSONException such as a missing key abandons the rest of this block: fields set before
        // it keep their values, later ones keep defaults, and the partly filled tariff is still
        // returned.
        try {
            clientTariff.setAccrual(area.getString("accrual"));
            clientTariff.setTariffId(area.getString("tariff_id"));
            clientTariff.setArea(name);

            // The night branch below performs the same steps with the _night keys.
            if (dayOrNight == 1) {
                clientTariff.setPlantingPrice(Double.valueOf(area.getString("planting_price_day")));
                clientTariff.setPlantingInclude(Double.valueOf(area.getString("planting_include_day")));
                clientTariff.setMinPrice(Double.valueOf(area.getString("min_price_day")));
                clientTariff.setSupplyPrice(Double.valueOf(area.getString("supply_price_day")));
                clientTariff.setWaitTime(Long.valueOf(area.getString("wait_time_day")));
                clientTariff.setWaitDrivingTime(Long.valueOf(area.getString("wait_driving_time_day")));
                clientTariff.setWaitPrice(Double.valueOf(area.getString("wait_price_day")));
                clientTariff.setSpeedDowntime(Double.valueOf(area.getString("speed_downtime_day")));
                // A rounding of 0 or less falls back to 1: "0" gives 1, while "0.5" is kept as
                // 0.5.
                clientTariff.setRounding((Double.valueOf(area.getString("rounding_day")) > 0) ? Double.valueOf(area.getString("rounding_day")) : 1);
                clientTariff.setNextCostUnit(area.getString("next_cost_unit_day"));
                clientTariff.setRoundingType(area.getString("rounding_type_day"));

                // INTERVAL accrual sends an array of price bands instead of one number, so each
                // band is rebuilt with its bounds reduced by planting_include_day.
                if (area.getString("accrual").equals("INTERVAL")) {
                    JSONArray intervalArray = area.getJSONArray("next_km_price_day");
                    JSONArray arrayForTariff = new JSONArray();

                    // An empty band array produces "[]", not the empty-string default.
                    for (int i = 0; i < intervalArray.length(); i++) {
                        JSONObject goodForConstructArray = intervalArray.getJSONObject(i);
                        JSONObject constructingArray = new JSONObject();

                        constructingArray.put("price", Double.valueOf(goodForConstructArray.getString("price")));
                        // Two-element intervals keep both bounds and a single-element one keeps
                        // only its start; beyond the second, bounds are not read. With
                        // planting_include_day "3", the interval ["3","10"] becomes [0.0, 7.0] and
                        // ["10"] becomes [7.0].
                        if (goodForConstructArray.getJSONArray("interval").length() > 1)
                            constructingArray
                                    .put("interval", new JSONArray()
                                            .put(Double.valueOf(goodForConstructArray.getJSONArray("interval").getString(0))
                                                    - Double.valueOf(area.getString("planting_include_day")))
                                            .put(Double.valueOf(goodForConstructArray.getJSONArray("interval").getString(1))
                                                    - Double.valueOf(area.getString("planting_include_day")))
                                    );
                        else
                            constructingArray.put("interval", new JSONArray()
                                    .put(Double.valueOf(goodForConstructArray.getJSONArray("interval").getString(0))
                                            - Double.valueOf(area.getString("planting_include_day"))));
                        arrayForTariff.put(constructingArray);
                    }
                    // The bands are kept as JSON text because the column is a String, and
                    // nextKmPrice stays 0 on this path; every other accrual instead reads
                    // next_km_price_day as a single number.
                    clientTariff.setNextKmPriceArray(arrayForTariff.toString());
                } else
                    clientTariff.setNextKmPrice(Double.valueOf(area.getString("next_km_price_day")));

                // MIXED additionally reads next_km_price_day_time and planting_include_day_time,
                // keeping the distance price set above.
                if (area.getString("accrual").equals("MIXED")) {
                    clientTariff.setNextTimePrice(Double.valueOf(area.getString("next_km_price_day_time")));
                    clientTariff.setPlantingIncludeTime(Double.valueOf(area.getString("planting_include_day_time")));
                }

                // TIME reuses next_km_price_day as the time price, so the same number ends up in
                // both nextKmPrice and nextTimePrice.
                if (area.getString("accrual").equals("TIME")) {
                    clientTariff.setNextTimePrice(Double.valueOf(area.getString("next_km_price_day")));
                }
            } else {
                clientTariff.setPlantingPrice(Double.valueOf(area.getString("planting_price_night")));
                clientTariff.setPlantingInclude(Double.valueOf(area.getString("planting_include_night")));
                clientTariff.setMinPrice(Double.valueOf(area.getString("min_price_night")));
                clientTariff.setSupplyPrice(Double.valueOf(area.getString("supply_price_night")));
                clientTariff.setWaitTime(Long.valueOf(area.getString("wait_time_night")));
                clientTariff.setWaitDrivingTime(Long.valueOf(area.getString("wait_driving_time_night")));
                clientTariff.setWaitPrice(Double.valueOf(area.getString("wait_price_night")));
                clientTariff.setSpeedDowntime(Double.valueOf(area.getString("speed_downtime_night")));
                // Same fallback as the day rounding: a non-positive rounding_night becomes 1.
                clientTariff.setRounding((Double.valueOf(area.getString("rounding_night")) > 0) ? Double.valueOf(area.getString("rounding_night")) : 1);
                clientTariff.setNextCostUnit(area.getString("next_cost_unit_night"));
                clientTariff.setRoundingType(area.getString("rounding_type_night"));

                // Interval bounds here are reduced by planting_include_night, e.g. with "5" the
                // interval ["5","20"] turns into [0.0, 15.0].
                if (area.getString("accrual").equals("INTERVAL")) {
                    JSONArray intervalArray = area.getJSONArray("next_km_price_night");
                    JSONArray arrayForTariff = new JSONArray();

                    for (int i = 0; i < intervalArray.length(); i++) {
                        JSONObject goodForConstructArray = intervalArray.getJSONObject(i);
                        JSONObject constructingArray = new JSONObject();

                        constructingArray.put("price", Double.valueOf(goodForConstructArray.getString("price")));
                        if (goodForConstructArray.getJSONArray("interval").length() > 1)
                            constructingArray
                                    .put("interval", new JSONArray()
                                            .put(Double.valueOf(goodForConstructArray.getJSONArray("interval")
                                                    .getString(0)) - Double.valueOf(area.getString("planting_include_night")))
                                            .put(Double.valueOf(goodForConstructArray.getJSONArray("interval")
                                                    .getString(1)) - Double.valueOf(area.getString("planting_include_night")))
                                    );
                        else
                            constructingArray.put("interval", new JSONArray()
                                    .put(Double.valueOf(goodForConstructArray.getJSONArray("interval")
                                            .getString(0)) - Double.valueOf(area.getString("planting_include_night"))));

                        arrayForTariff.put(constructingArray);
                    }
                    clientTariff.setNextKmPriceArray(arrayForTariff.toString());
                } else
                    clientTariff.setNextKmPrice(Double.valueOf(area.getString("next_km_price_night")));

                // Night counterpart of the MIXED reads, using the _night_time keys.
                if (area.getString("accrual").equals("MIXED")) {
                    clientTariff.setNextTimePrice(Double.valueOf(area.getString("next_km_price_night_time")));
                    clientTariff.setPlantingIncludeTime(Double.valueOf(area.getString("planting_include_night_time")));
                }

                if (area.getString("accrual").equals("TIME")) {
                    clientTariff.setNextTimePrice(Double.valueOf(area.getString("next_km_price_night")));
                }
            }

            // Order type comes from the JSON area code: AIRPORT and STATION pass through and any
            // other value becomes STANDART. This runs inside the same try, so an earlier failure
            // leaves orderType null.
            if (area.getString("area").equals("AIRPORT"))
                clientTariff.setOrderType("AIRPORT");
            else if (area.getString("area").equals("STATION"))
                clientTariff.setOrderType("STATION");
            else
                clientTariff.setOrderType("STANDART");

        } catch (JSONException ex) {
            // The exception is only logged, so the returned object does not show whether parsing
            // finished.
            ex.printStackTrace();
        }

        // A null bonusData, a missing bonus_payment or a non-integer value throws here and is
        // caught below, leaving bonusPayment at 0.
        try {
            bonusPayment = Integer.valueOf(bonusData.getString("bonus_payment"));
            // An empty "bonusData" array disables bonus payment; a failed array read keeps the parsed flag
            try {
                if (bonusData.isNull("bonusData") || bonusData.getJSONArray("bonusData").length() == 0)
                    bonusPayment = 0;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Only a flag of exactly 1 enables bonus payment; any other integer counts as off.
        if (bonusPayment == 1) {
            clientTariff.setBonusPayment(true);
            // If any lookup below throws, bonusPayment remains true while the fields not yet
            // reached keep their defaults.
            try {
                // Bonus details are read from bonusData as a JSON object. With FULL payment the
                // cap is the client's bonus balance when max_payment_type is BONUS and 100
                // otherwise; any other payment method takes max_payment as sent.
                if (bonusData.getJSONObject("bonusData").getString("payment_method").equals("FULL")) {
                    if (bonusData.getJSONObject("bonusData").getString("max_payment_type").equals("BONUS"))
                        clientTariff.setMaxPayment(Double.valueOf(bonusData.getJSONObject("bonusData").getString("client_bonus_balance ")));
                    else
                        clientTariff.setMaxPayment(100);
                } else
                    clientTariff.setMaxPayment(Double.valueOf(bonusData.getJSONObject("bonusData").getString("max_payment")));
                // The stored balance is floored to whole units, e.g. "152.7" becomes 152.0,
                // whereas the FULL/BONUS cap above keeps the unrounded value.
                clientTariff.setClientBonusBalance(Math.floor(Double.valueOf(bonusData.getJSONObject("bonusData").getString("client_bonus_balance "))));
                clientTariff.setBonusId(bonusData.getJSONObject("bonusData").getString("bonus_id"));
                clientTariff.setPaymentMethod(bonusData.getJSONObject("bonusData").getString("payment_method"));
                clientTariff.setMaxPaymentType(bonusData.getJSONObject("bonusData").getString("max_payment_type"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } else
            clientTariff.setBonusPayment(false);

        return clientTariff;
    }

    public String getAccrual() {
        return accrual;
    }

    public void setAccrual(String accrual) {
        this.accrual = accrual;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public double getPlantingPrice() {
        return plantingPrice;
    }

    public void setPlantingPrice(double plantingPrice) {
        this.plantingPrice = plantingPrice;
    }

    public double getPlantingInclude() {
        return plantingInclude;
    }

    public void setPlantingInclude(double plantingInclude) {
        this.plantingInclude = plantingInclude;
    }

    public double getNextKmPrice() {
        return nextKmPrice;
    }

    public void setNextKmPrice(double nextKmPrice) {
        this.nextKmPrice = nextKmPrice;
    }

    public double getMinPrice() {
        return minPrice;
    }

    public void setMinPrice(double minPrice) {
        this.minPrice = minPrice;
    }

    public double getSupplyPrice() {
        return supplyPrice;
    }

    public void setSupplyPrice(double supplyPrice) {
        this.supplyPrice = supplyPrice;
    }

    public long getWaitTime() {
        return waitTime;
    }

    public void setWaitTime(long waitTime) {
        this.waitTime = waitTime;
    }

    public long getWaitDrivingTime() {
        return waitDrivingTime;
    }

    public void setWaitDrivingTime(long waitDrivingTime) {
        this.waitDrivingTime = waitDrivingTime;
    }

    public double getWaitPrice() {
        return waitPrice;
    }

    public void setWaitPrice(double waitPrice) {
        this.waitPrice = waitPrice;
    }

    public double getSpeedDowntime() {
        return speedDowntime;
    }

    public void setSpeedDowntime(double speedDowntime) {
        this.speedDowntime = speedDowntime;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public double getRounding() {
        return rounding;
    }

    public void setRounding(double rounding) {
        this.rounding = rounding;
    }

    public String getNextCostUnit() {
        return nextCostUnit;
    }

    public void setNextCostUnit(String nextCostUnit) {
        this.nextCostUnit = nextCostUnit;
    }

    public double getNextTimePrice() {
        return nextTimePrice;
    }

    public void setNextTimePrice(double nextTimePrice) {
        this.nextTimePrice = nextTimePrice;
    }

    public double getPlantingIncludeTime() {
        return plantingIncludeTime;
    }

    public void setPlantingIncludeTime(double plantingIncludeTime) {
        this.plantingIncludeTime = plantingIncludeTime;
    }

    public String getNextKmPriceArray() {
        return nextKmPriceArray;
    }

    public void setNextKmPriceArray(String nextKmPriceArray) {
        this.nextKmPriceArray = nextKmPriceArray;
    }

    public boolean isBonusPayment() {
        return bonusPayment;
    }

    public void setBonusPayment(boolean bonusPayment) {
        this.bonusPayment = bonusPayment;
    }

    public double getMaxPayment() {
        return maxPayment;
    }

    public void setMaxPayment(double maxPayment) {
        this.maxPayment = maxPayment;
    }

    public double getClientBonusBalance() {
        return clientBonusBalance;
    }

    public void setClientBonusBalance(double clientBonusBalance) {
        this.clientBonusBalance = clientBonusBalance;
    }

    public String getBonusId() {
        return bonusId;
    }

    public void setBonusId(String bonusId) {
        this.bonusId = bonusId;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getMaxPaymentType() {
        return maxPaymentType;
    }

    public void setMaxPaymentType(String maxPaymentType) {
        this.maxPaymentType = maxPaymentType;
    }

    public void setTariffId(String tariffId) {
        this.tariffId = tariffId;
    }

    public String getRoundingType() {
        return roundingType;
    }

    public void setRoundingType(String roundingType) {
        this.roundingType = roundingType;
    }
}
