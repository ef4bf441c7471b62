/*
 * Computes the amount left after a promotion or a percentage discount is applied to a trip total.
 */
package com.jalralin.driver.helper;

import android.util.Log;

public class PromoCalculator {
    public static double applyPromo(double total, double ruleSum, double promoSum, String promoType, String cycleType) {
        double afterCommission = total;
        // A "FULL" cycle ignores promoType and ruleSum: the total stays only if it exceeds
        // promoSum, and otherwise the result is 0. A null cycleType throws NullPointerException.
        if (cycleType.equals("FULL")) {
            if (total > promoSum) {
                afterCommission = total;
            } else {
                afterCommission = 0;
            }
        } else {
            switch (promoType) {
                case "BONUS":
                    if (total < ruleSum) {
                        if (total < promoSum) {
                            afterCommission = 0;
                        } else {
                            afterCommission = total - promoSum;
                        }
                    } else {
                        // Example: total 500, ruleSum 300 and promoSum 100 take this branch, and
                        // since 100 ≤ 300 the result is 400.
                        if (total > promoSum) {
                            if (promoSum > ruleSum) {
                                afterCommission = total - ruleSum;
                            } else {
                                afterCommission = total - promoSum;
                            }
                        } else {
                            afterCommission = total - ruleSum;
                        }
                    }
                    break;
                case "PERCENT":
                    // Here ruleSum is the percentage and promoSum a cap: total 1000 at 10% gives
                    // 100, which is capped at promoSum 50 to return 950.
                    double bonus = total / 100 * ruleSum;
                    if (bonus > promoSum) {
                        afterCommission = total - promoSum;
                    } else {
                        afterCommission = total - bonus;
                    }
                    break;
            }
        }
        // An unknown promoType falls through the switch and returns total unchanged.
        return afterCommission;
    }

    public static double applyPercentDiscount(double total, double percent) {
        double sum;
        // A percentage of 100 or more returns 0; otherwise, for example, total 200 at 15% returns
        // 170.
        if (percent >= 100) {
            sum = 0.00;
        } else {
            Log.d("PROMO", total + " " + percent);
            double commission = total / 100 * percent;
            sum = total - commission;
            Log.d("PROMO", sum + " " + percent + " " + commission + " " + sum);
        }
        return sum;
    }
}
