/*
 * Carries everything a provider reads while it is built. The builder fills it in, and the
 * providers then read the store type, the context, the listener and a loose property map whose
 * keys they know.
 */
package com.eldatec.libs.billing;

import android.content.Context;

import com.eldatec.libs.billing.BillingManagerFactory.BillingManagerType;

import java.util.*;

/** What the builder collects for the provider: the selected store, its properties, the listener and analytics. */
public class BillingManagerSettings {

    /**
     * Not final, because each select method overwrites it and the last call wins.
     */
    private BillingManagerType type;
    private final Context context;
    /**
     * Untyped values under keys such as "publicKey", "productsKey", "skuWhiteList",
     * "receiptVerifier" and "xiaomiConsumables". Readers cast what they get, so a value of the
     * wrong type fails at the provider's cast and not here.
     */
    private final Map<String, Object> properties = new HashMap<>();
    private boolean debug;
    private BillingAnalytics billingAnalytics;
    private BillingListener billingListener;

    public BillingManagerSettings(BillingManagerType type, Context context) {
        this.type = type;
        this.context = context;
    }

    public void selectGoogle() {
        type = BillingManagerType.GOOGLE;
    }

    public void selectCafeBazaar() {
        type = BillingManagerType.CAFE_BAZAAR;
    }

    public void selectAmazon() {
        type = BillingManagerType.AMAZON;
    }

    public void selectXiaomi() {
        type = BillingManagerType.XIAOMI;
    }

    public BillingManagerType getType() {
        return type;
    }

    public Context getContext() {
        return context;
    }

    public void putProperty(String name, Object value) {
        properties.put(name, value);
    }

    public Object getProperty(String name) {
        // Gives null for a key that was never put.
        return properties.get(name);
    }

    public boolean isDebug() {
        // BaseBilling.log reads this on every call, so a change takes effect for later log lines.
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public BillingAnalytics getBillingAnalytics() {
        return billingAnalytics;
    }

    public void setBillingAnalytics(BillingAnalytics billingAnalytics) {
        this.billingAnalytics = billingAnalytics;
    }

    public BillingListener getBillingListener() {
        return billingListener;
    }

    public void setBillingListener(BillingListener billingListener) {
        // BaseBilling copies the listener in its constructor, so setting it after the provider
        // exists does not reach that provider.
        this.billingListener = billingListener;
    }
}
