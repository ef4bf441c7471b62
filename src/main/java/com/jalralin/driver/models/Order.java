/*
 * Stores one order as a row of the Orders table through ActiveAndroid. Each row holds the client
 * details, the tariff settings copied onto the order, and separate time, distance and price
 * totals. The static finders build SQL on the column names in the annotations, not on the field
 * names. They link an order to its WorkDay and Driver rows and to the Route rows that point back
 * at it through orderID. Setters only change fields in memory, so a change reaches the table only
 * when the caller saves through the inherited Model.
 */
package com.jalralin.driver.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.jalralin.driver.helper.AppConstants;

import java.util.List;

/**
 * Each instance maps to one Orders row. The inherited Model supplies the Id primary key and the
 * save and delete operations. The field defaults below are what a new row stores for any value
 * whose setter was never called.
 */
@Table(name = "Orders")
public class Order extends Model {

    /**
     * Saved as the WorkDay row's Id in column workDayID and declared ON DELETE CASCADE. When
     * SQLite foreign keys are enforced, deleting the work day deletes its orders too.
     * findByWorkDay queries this column.
     */
    @Column(name = "workDayID", onDelete = Column.ForeignKeyAction.CASCADE)
    private WorkDay workDay;

    @Column(name = "address")
    private String address;

    @Column(name = "startPoint")
    private String startPoint;

    @Column(name = "day")
    private boolean day;

    /**
     * Defaults to "ROUND" rather than null, so a row saved without setRoundingType still carries a
     * rounding type string.
     */
    @Column(name = "roundingType")
    private String roundingType = "ROUND";

    /**
     * Plain int with Java's default of 0, so an order with no discount stores 0 rather than null.
     */
    @Column(name = "promoCodeDiscount")
    private int promoCodeDiscount;

    @Column(name = "orderTime")
    private String orderTime;

    @Column(name = "handBrake")
    private String handBrake;

    /**
     * Stored as an int rather than a boolean, so the column can hold values other than 0 and 1.
     */
    @Column(name = "fix")
    private int fix;

    @Column(name = "enableParkingRatio")
    private int enableParkingRatio;

    /**
     * A free-form string that findByDriverAndStatus compares as an exact match. Nothing here
     * restricts its values, so a differently spelled status is stored and queried as a separate
     * status.
     */
    @Column(name = "statusOrder")
    private String statusOrder;

    /**
     * Saved as the Driver row's Id in column driverID, with ON DELETE CASCADE. Under enforced
     * foreign keys, removing the driver removes the driver's orders.
     */
    @Column(name = "driverID", onDelete = Column.ForeignKeyAction.CASCADE)
    private Driver driver;

    /**
     * A string order key that is separate from the inherited numeric Id. findByOrderId searches
     * this column. Nothing here makes the column unique, so duplicates are possible and that
     * finder returns only one of them.
     */
    @Column(name = "orderId")
    private String orderId;

    /**
     * A second string identifier, independent of orderId. No finder in this class queries it.
     */
    @Column(name = "orderIdService")
    private String orderIdService;

    @Column(name = "shortPhone")
    private String shortPhone;

    @Column(name = "clientPhone")
    private String clientPhone;

    @Column(name = "clientName")
    private String clientName;

    /**
     * Defaults to AppConstants.typeNew, so a new order has a non-null orderKind unless a setter
     * passes null.
     */
    @Column(name = "pasName")
    private String orderKind = AppConstants.typeNew;

    /**
     * Only a setter exists here. The value is written on save but is not read back through this
     * class.
     */
    @Column(name = "createDatetime")
    private long createDatetime;

    @Column(name = "curOrderId")
    private long curOrderId;

    /**
     * Starts at 0 so a fresh order reports a zero cost until setCostOrder is called.
     */
    @Column(name = "costOrder")
    private double costOrder = 0;

    /**
     * An empty string, not null, is the default, so getCalculationPoint on a new order returns ""
     * and string methods can be called on it directly.
     */
    @Column(name = "calculationPoint")
    private String calculationPoint = "";

    /**
     * Kept as text, unlike the double costOrder. The column stores whatever string the caller
     * formats, including null.
     */
    @Column(name = "finalOrderCost")
    private String finalOrderCost;

    @Column(name = "roundCostOrder")
    private double roundCostOrder = 0;

    /**
     * The overall distance and time totals are fields of their own. This class never sums them
     * from the per-category fields below.
     */
    @Column(name = "sumDistance")
    private double sumDistance = 0;

    @Column(name = "sumTime")
    private long sumTime = 0;

    /**
     * A single text column that this class only stores and returns; it is never parsed here.
     */
    @Column(name = "tariffData")
    private String tariffData;

    @Column(name = "tariffLabel")
    private String tariffLabel;

    @Column(name = "typeCostBase")
    private String typeCostBase;

    @Column(name = "typeCostTrack")
    private String typeCostTrack;

    @Column(name = "plantingCost")
    private double plantingCost = 0;

    @Column(name = "dopCost")
    private double dopCost = 0;

    @Column(name = "freeCost")
    private double freeCost = 0;

    @Column(name = "nextCost")
    private double nextCost = 0;

    /**
     * The time counters are longs and the distance and price counters are doubles. All start at 0,
     * so a fresh order reads zero in every category until the caller writes accumulated values.
     */
    @Column(name = "timeWaitCityInOrder")
    private long timeWaitCityInOrder = 0;
    @Column(name = "timeWaitCityOutOrder")
    private long timeWaitCityOutOrder = 0;
    @Column(name = "timeWaitTrackInOrder")
    private long timeWaitTrackInOrder = 0;
    @Column(name = "timeWaitTrackOutOrder")
    private long timeWaitTrackOutOrder = 0;
    @Column(name = "timeAll")
    private long timeAll = 0;

    @Column(name = "timeWaitCityClient")
    private long timeWaitCityClient = 0;

    @Column(name = "timeWaitTrackClient")
    private long timeWaitTrackClient = 0;

    @Column(name = "timeCityInOrder")
    private long timeCityInOrder = 0;
    @Column(name = "timeTrackInOrder")
    private long timeTrackInOrder = 0;
    @Column(name = "timeCityOutOrder")
    private long timeCityOutOrder = 0;

    @Column(name = "timeTrackOutOrder")
    private long timeTrackOutOrder = 0;

    /**
     * Another time counter, also starting at 0, with its own getter and setter.
     */
    @Column(name = "timeFreeInOrder")
    private long timeFreeInOrder = 0;

    @Column(name = "disCityInOrder")
    private double disCityInOrder = 0;
    @Column(name = "disTrackInOrder")
    private double disTrackInOrder = 0;
    @Column(name = "disCityOutOrder")
    private double disCityOutOrder = 0;
    @Column(name = "disTrackOutOrder")
    private double disTrackOutOrder = 0;

    /**
     * The per-category prices start at 0 like the times and distances. costOrder is not derived
     * from them in this class.
     */
    @Column(name = "priceCityInOrder")
    private double priceCityInOrder = 0;
    @Column(name = "priceCityOutOrder")
    private double priceCityOutOrder = 0;
    @Column(name = "priceTrackInOrder")
    private double priceTrackInOrder = 0;
    @Column(name = "priceTrackOutOrder")
    private double priceTrackOutOrder = 0;

    @Column(name = "priceCityWaitInOrder")
    private double priceCityWaitInOrder = 0;
    @Column(name = "priceCityWaitOutOrder")
    private double priceCityWaitOutOrder = 0;
    @Column(name = "priceTrackWaitInOrder")
    private double priceTrackWaitInOrder = 0;
    @Column(name = "priceTrackWaitOutOrder")
    private double priceTrackWaitOutOrder = 0;

    @Column(name = "priceClientWait")
    private double priceClientWait = 0;
    @Column(name = "priceIntervalInOrder")
    private double priceIntervalInOrder = 0;

    /**
     * Both interval fields default to an empty string, not null. They hold text that this class
     * only stores and returns.
     */
    @Column(name = "intervalCityJson")
    private String intervalCityJson = "";

    @Column(name = "intervalTrackJson")
    private String intervalTrackJson = "";

    /**
     * The two fixed costs are doubles that start at 0 and are set independently of costOrder.
     */
    @Column(name = "fixCityCost")
    private double fixCityCost = 0;

    @Column(name = "fixOutCityCost")
    private double fixOutCityCost = 0;

    /**
     * Has a getter but no setter in this class. It reads false on a new order; otherwise it holds
     * whatever a loaded row stored.
     */
    @Column(name = "onlyCity")
    private boolean onlyCity = false;

    /**
     * minPrice and rounding take Java's default 0.0 when never set.
     */
    @Column(name = "minPrice")
    private double minPrice;

    @Column(name = "rounding")
    private double rounding;

    @Column(name = "dopOption")
    private String dopOption;

    @Column(name = "typeCost")
    private String typeCost;

    /**
     * Route rows have their own stage column. Route.findByOrderAndStage matches it for a given
     * order.
     */
    @Column(name = "stage")
    private int stage;

    /**
     * Defaults to an empty string so getComment never returns null unless setComment is given
     * null.
     */
    @Column(name = "comment")
    private String comment = "";

    /**
     * ActiveAndroid needs a public no-argument constructor to create instances from query rows.
     */
    public Order() {
        super();
    }

    /**
     * Matches on the inherited primary key Id. executeSingle returns the first matching row, or
     * null when no order has that id.
     */
    public static Order findById(long id) {
        return new Select().from(Order.class).where("Id = ?", id).executeSingle();
    }

    /**
     * Returns every stored order. There is no ORDER BY, so the order of the list is up to SQLite.
     */
    public static List<Order> findAll() {
        return new Select().from(Order.class).execute();
    }

    /**
     * Queries the Routes table, not Orders, for rows whose orderID holds this order's Id. The
     * result has no ORDER BY, so a caller that needs points in time order must sort them.
     */
    public static List<Route> findRoutes(Order order) {
        return new Select().from(Route.class).where("orderID = ?", order.getId()).execute();
    }

    /**
     * The clause spells the column workDayId, while the annotation declares workDayID. SQLite
     * matches column names without regard to case, so both refer to the same column.
     */
    public static List<Order> findByWorkDay(WorkDay workDay) {
        return new Select().from(Order.class).where("workDayId = ?", workDay.getId()).execute();
    }

    /**
     * Runs the same query as findRoutes but asks for a single row. It reports whether any route
     * exists without loading the whole list.
     */
    public static boolean hasRoutes(Order order) {
        return new Select().from(Route.class).where("orderID = ?", order.getId()).executeSingle() != null;
    }

    /**
     * Binds the driver's Id and the status string as query arguments, so the status is compared as
     * an exact string.
     */
    public static List<Order> findByDriverAndStatus(Driver driver, String status) {
        return new Select().from(Order.class)
                .where("driverID = ?", driver.getId())
                .where("statusOrder = ?", status)
                .execute();
    }

    /**
     * Issues a SQL DELETE by Id instead of using the instance. Route's orderID foreign key is ON
     * DELETE CASCADE, so when foreign keys are enforced the order's route points are removed with
     * it.
     */
    public static void deleteOrder(Order order) {
        new Delete().from(Order.class).where("Id = ?", order.getId()).execute();
    }

    /**
     * Looks up by the string orderId column, not by the numeric Id. It returns null when no row
     * matches.
     */
    public static Order findByOrderId(String orderId) {
        return new Select().from(Order.class).where("orderId = ?", orderId).executeSingle();
    }

    public String getClientPhone() {
        return clientPhone;
    }

    public void setClientPhone(String clientPhone) {
        this.clientPhone = clientPhone;
    }

    public String getShortPhone() {
        return shortPhone;
    }

    public void setShortPhone(String shortPhone) {
        this.shortPhone = shortPhone;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCreateDatetime(long createDatetime) {
        this.createDatetime = createDatetime;
    }

    public void setCurOrderId(long curOrderId) {
        this.curOrderId = curOrderId;
    }

    public String getOrderKind() {
        return orderKind;
    }

    /**
     * The value is stored in column pasName, so any SQL clause that filters on the order kind must
     * name pasName, not orderKind.
     */
    public void setOrderKind(String orderKind) {
        this.orderKind = orderKind;
    }

    public Driver getDriver() {
        return driver;
    }

    /**
     * Only the driver's Id reaches the driverID column on save. The Driver should already be
     * saved, otherwise it has no Id to store.
     */
    public void setDriver(Driver driver) {
        this.driver = driver;
    }

    /**
     * Works like setDriver: the WorkDay's Id is what findByWorkDay later matches in workDayID.
     */
    public void setWorkDay(WorkDay workDay) {
        this.workDay = workDay;
    }

    public double getCostOrder() {
        return costOrder;
    }

    /**
     * Overwrites the stored cost. Nothing here recomputes it from the price fields, so callers
     * must keep the two consistent themselves.
     */
    public void setCostOrder(double costOrder) {
        this.costOrder = costOrder;
    }

    public double getSumDistance() {
        return sumDistance;
    }

    /**
     * Replaces the total directly. It is not the sum of the four per-category distance fields.
     */
    public void setSumDistance(double sumDistance) {
        this.sumDistance = sumDistance;
    }

    public long getSumTime() {
        return sumTime;
    }

    public void setSumTime(long sumTime) {
        this.sumTime = sumTime;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getTariffData() {
        return tariffData;
    }

    public void setTariffData(String tariffData) {
        this.tariffData = tariffData;
    }

    public String getOrderId() {
        return orderId;
    }

    /**
     * Changing this alters the key that findByOrderId will match once the order is saved.
     */
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public double getPlantingCost() {
        return plantingCost;
    }

    public void setPlantingCost(double plantingCost) {
        this.plantingCost = plantingCost;
    }

    public double getDopCost() {
        return dopCost;
    }

    public void setDopCost(double dopCost) {
        this.dopCost = dopCost;
    }

    public boolean isDay() {
        return day;
    }

    public void setDay(boolean day) {
        this.day = day;
    }

    public String getTypeCostBase() {
        return typeCostBase;
    }

    public void setTypeCostBase(String typeCostBase) {
        this.typeCostBase = typeCostBase;
    }

    public String getTypeCostTrack() {
        return typeCostTrack;
    }

    public void setTypeCostTrack(String typeCostTrack) {
        this.typeCostTrack = typeCostTrack;
    }

    public String getStatusOrder() {
        return statusOrder;
    }

    /**
     * Only the in-memory field changes. findByDriverAndStatus still sees the old status in the
     * table until the order is saved.
     */
    public void setStatusOrder(String statusOrder) {
        this.statusOrder = statusOrder;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public long getTimeWaitCityInOrder() {
        return timeWaitCityInOrder;
    }

    /**
     * Each time setter replaces the stored value rather than adding to it. Callers pass the full
     * accumulated amount, not an increment.
     */
    public void setTimeWaitCityInOrder(long timeWaitCityInOrder) {
        this.timeWaitCityInOrder = timeWaitCityInOrder;
    }

    public long getTimeWaitCityOutOrder() {
        return timeWaitCityOutOrder;
    }

    public void setTimeWaitCityOutOrder(long timeWaitCityOutOrder) {
        this.timeWaitCityOutOrder = timeWaitCityOutOrder;
    }

    public long getTimeWaitTrackInOrder() {
        return timeWaitTrackInOrder;
    }

    public void setTimeWaitTrackInOrder(long timeWaitTrackInOrder) {
        this.timeWaitTrackInOrder = timeWaitTrackInOrder;
    }

    public long getTimeWaitTrackOutOrder() {
        return timeWaitTrackOutOrder;
    }

    public void setTimeWaitTrackOutOrder(long timeWaitTrackOutOrder) {
        this.timeWaitTrackOutOrder = timeWaitTrackOutOrder;
    }

    public long getTimeAll() {
        return timeAll;
    }

    public void setTimeAll(long timeAll) {
        this.timeAll = timeAll;
    }

    public long getTimeWaitCityClient() {
        return timeWaitCityClient;
    }

    public void setTimeWaitCityClient(long timeWaitCityClient) {
        this.timeWaitCityClient = timeWaitCityClient;
    }

    public long getTimeWaitTrackClient() {
        return timeWaitTrackClient;
    }

    public void setTimeWaitTrackClient(long timeWaitTrackClient) {
        this.timeWaitTrackClient = timeWaitTrackClient;
    }

    public double getDisCityInOrder() {
        return disCityInOrder;
    }

    /**
     * The distance setters also replace the stored value. For example, calling
     * setDisCityInOrder(2.5) after 1.0 leaves 2.5, not 3.5.
     */
    public void setDisCityInOrder(double disCityInOrder) {
        this.disCityInOrder = disCityInOrder;
    }

    public double getDisTrackInOrder() {
        return disTrackInOrder;
    }

    public void setDisTrackInOrder(double disTrackInOrder) {
        this.disTrackInOrder = disTrackInOrder;
    }

    public double getDisCityOutOrder() {
        return disCityOutOrder;
    }

    public void setDisCityOutOrder(double disCityOutOrder) {
        this.disCityOutOrder = disCityOutOrder;
    }

    public double getDisTrackOutOrder() {
        return disTrackOutOrder;
    }

    public void setDisTrackOutOrder(double disTrackOutOrder) {
        this.disTrackOutOrder = disTrackOutOrder;
    }

    public double getPriceCityInOrder() {
        return priceCityInOrder;
    }

    /**
     * The price setters likewise overwrite, with no link to the matching time or distance field.
     */
    public void setPriceCityInOrder(double priceCityInOrder) {
        this.priceCityInOrder = priceCityInOrder;
    }

    public double getPriceCityOutOrder() {
        return priceCityOutOrder;
    }

    public void setPriceCityOutOrder(double priceCityOutOrder) {
        this.priceCityOutOrder = priceCityOutOrder;
    }

    public double getPriceTrackInOrder() {
        return priceTrackInOrder;
    }

    public void setPriceTrackInOrder(double priceTrackInOrder) {
        this.priceTrackInOrder = priceTrackInOrder;
    }

    public double getPriceTrackOutOrder() {
        return priceTrackOutOrder;
    }

    public void setPriceTrackOutOrder(double priceTrackOutOrder) {
        this.priceTrackOutOrder = priceTrackOutOrder;
    }

    public long getTimeCityInOrder() {
        return timeCityInOrder;
    }

    public void setTimeCityInOrder(long timeCityInOrder) {
        this.timeCityInOrder = timeCityInOrder;
    }

    public long getTimeTrackInOrder() {
        return timeTrackInOrder;
    }

    public void setTimeTrackInOrder(long timeTrackInOrder) {
        this.timeTrackInOrder = timeTrackInOrder;
    }

    public long getTimeCityOutOrder() {
        return timeCityOutOrder;
    }

    public void setTimeCityOutOrder(long timeCityOutOrder) {
        this.timeCityOutOrder = timeCityOutOrder;
    }

    public long getTimeTrackOutOrder() {
        return timeTrackOutOrder;
    }

    public void setTimeTrackOutOrder(long timeTrackOutOrder) {
        this.timeTrackOutOrder = timeTrackOutOrder;
    }

    public double getPriceCityWaitInOrder() {
        return priceCityWaitInOrder;
    }

    public void setPriceCityWaitInOrder(double priceCityWaitInOrder) {
        this.priceCityWaitInOrder = priceCityWaitInOrder;
    }

    public double getPriceCityWaitOutOrder() {
        return priceCityWaitOutOrder;
    }

    public void setPriceCityWaitOutOrder(double priceCityWaitOutOrder) {
        this.priceCityWaitOutOrder = priceCityWaitOutOrder;
    }

    public double getPriceTrackWaitInOrder() {
        return priceTrackWaitInOrder;
    }

    public void setPriceTrackWaitInOrder(double priceTrackWaitInOrder) {
        this.priceTrackWaitInOrder = priceTrackWaitInOrder;
    }

    public double getPriceTrackWaitOutOrder() {
        return priceTrackWaitOutOrder;
    }

    public void setPriceTrackWaitOutOrder(double priceTrackWaitOutOrder) {
        this.priceTrackWaitOutOrder = priceTrackWaitOutOrder;
    }

    public int getStage() {
        return stage;
    }

    /**
     * Sets the order's own stage number. Route rows keep a stage of their own through
     * Route.setStage.
     */
    public void setStage(int stage) {
        this.stage = stage;
    }

    public double getPriceClientWait() {
        return priceClientWait;
    }

    public void setPriceClientWait(double priceClientWait) {
        this.priceClientWait = priceClientWait;
    }

    public String getTariffLabel() {
        return tariffLabel;
    }

    public void setTariffLabel(String tariffLabel) {
        this.tariffLabel = tariffLabel;
    }

    public int getFix() {
        return fix;
    }

    public void setFix(int fix) {
        this.fix = fix;
    }

    public double getMinPrice() {
        return minPrice;
    }

    public void setMinPrice(double minPrice) {
        this.minPrice = minPrice;
    }

    public double getRounding() {
        return rounding;
    }

    public void setRounding(double rounding) {
        this.rounding = rounding;
    }

    public String getStartPoint() {
        return startPoint;
    }

    public void setStartPoint(String startPoint) {
        this.startPoint = startPoint;
    }

    public String getDopOption() {
        return dopOption;
    }

    public void setDopOption(String dopOption) {
        this.dopOption = dopOption;
    }

    public String getTypeCost() {
        return typeCost;
    }

    public void setTypeCost(String typeCost) {
        this.typeCost = typeCost;
    }

    public String getOrderTime() {
        return orderTime;
    }

    public void setOrderTime(String orderTime) {
        this.orderTime = orderTime;
    }

    public long getTimeFreeInOrder() {
        return timeFreeInOrder;
    }

    public void setTimeFreeInOrder(long timeFreeInOrder) {
        this.timeFreeInOrder = timeFreeInOrder;
    }

    public double getPriceIntervalInOrder() {
        return priceIntervalInOrder;
    }

    public void setPriceIntervalInOrder(double priceIntervalInOrder) {
        this.priceIntervalInOrder = priceIntervalInOrder;
    }

    public String getOrderIdService() {
        return orderIdService;
    }

    public void setOrderIdService(String orderIdService) {
        this.orderIdService = orderIdService;
    }

    public String getIntervalCityJson() {
        return intervalCityJson;
    }

    /**
     * Passing null replaces the empty-string default, and getIntervalCityJson then returns null.
     */
    public void setIntervalCityJson(String intervalCityJson) {
        this.intervalCityJson = intervalCityJson;
    }

    public String getIntervalTrackJson() {
        return intervalTrackJson;
    }

    public void setIntervalTrackJson(String intervalTrackJson) {
        this.intervalTrackJson = intervalTrackJson;
    }

    public double getFixCityCost() {
        return fixCityCost;
    }

    public void setFixCityCost(double fixCityCost) {
        this.fixCityCost = fixCityCost;
    }

    public double getFixOutCityCost() {
        return fixOutCityCost;
    }

    public void setFixOutCityCost(double fixOutCityCost) {
        this.fixOutCityCost = fixOutCityCost;
    }

    public boolean isOnlyCity() {
        return onlyCity;
    }

    public String getRoundingType() {
        return roundingType;
    }

    /**
     * Passing null replaces the "ROUND" default, and getRoundingType then returns null.
     */
    public void setRoundingType(String roundingType) {
        this.roundingType = roundingType;
    }

    public String getHandBrake() {
        return handBrake;
    }

    public void setHandBrake(String handBrake) {
        this.handBrake = handBrake;
    }

    public int getPromoCodeDiscount() {
        return promoCodeDiscount;
    }

    public void setPromoCodeDiscount(int promoCodeDiscount) {
        this.promoCodeDiscount = promoCodeDiscount;
    }

    public String getFinalOrderCost() {
        return finalOrderCost;
    }

    /**
     * Stores the text exactly as given. No conversion from costOrder takes place here.
     */
    public void setFinalOrderCost(String finalOrderCost) {
        this.finalOrderCost = finalOrderCost;
    }

    public int getEnableParkingRatio() {
        return enableParkingRatio;
    }

    public void setEnableParkingRatio(int enableParkingRatio) {
        this.enableParkingRatio = enableParkingRatio;
    }

    public String getCalculationPoint() {
        return calculationPoint;
    }

    /**
     * Passing null replaces the empty-string default, and getCalculationPoint then returns null.
     */
    public void setCalculationPoint(String calculationPoint) {
        this.calculationPoint = calculationPoint;
    }

    /**
     * Writes nextCost, which otherwise keeps its default of 0.
     */
    public void setNextCost(double nextCost) {
        this.nextCost = nextCost;
    }
}
