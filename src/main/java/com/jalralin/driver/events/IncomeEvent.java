package com.jalralin.driver.events;

/**
 * The driver's statistics for a period: earnings, completed orders and working time in seconds.
 */
public class IncomeEvent {

    private double sum;
    private int ordersCount;
    private int totalSeconds;

    public IncomeEvent(double sum, int ordersCount, int totalSeconds) {
        this.sum = sum;
        this.ordersCount = ordersCount;
        this.totalSeconds = totalSeconds;
    }

    public double getSum() {
        return sum;
    }

    public double getIncome() {
        return sum;
    }

    public int getOrdersCount() {
        return ordersCount;
    }

    public int getTotalSeconds() {
        return totalSeconds;
    }
}
