/*
 * Turns each finished purchase into one analytics event named "purchase" whose single entry maps
 * the sku to the result name, so buying gem successfully sends {gem=SUCCESS}.
 */
package com.eldatec.libs.billing;

import com.eldatec.libs.analytics.AnalyticsManager;

import java.util.Collections;

/** Records each purchase result as an analytics event. */
public class BillingAnalytics {

    private final AnalyticsManager analyticsManager;

    public BillingAnalytics(AnalyticsManager analyticsManager) {
        this.analyticsManager = analyticsManager;
    }

    public void onPurchaseFinished(String sku, PurchaseResult result) {
        analyticsManager.sendEvent("purchase", Collections.singletonMap(sku, result.name()));
    }
}
