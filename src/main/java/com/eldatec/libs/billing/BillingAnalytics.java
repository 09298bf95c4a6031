package com.eldatec.libs.billing;

import com.eldatec.libs.analytics.AnalyticsManager;

import java.util.*;

/**
 * Records each purchase result as an analytics event.
 */
public class BillingAnalytics {

    private final AnalyticsManager analyticsManager;

    public BillingAnalytics(AnalyticsManager analyticsManager) {
        this.analyticsManager = analyticsManager;
    }

    public void onPurchaseFinished(String sku, PurchaseResult result) {
        Map<String, String> params = new HashMap<>();
        params.put("sku", sku);
        params.put("result", result.name());
        analyticsManager.sendEvent("purchase", params);
    }
}
