/*
 * Maps the store type chosen in the settings to a provider instance. Google Play and Cafe Bazaar
 * share GoogleBillingV3 and differ only in the action and package of the intent it binds.
 */
package com.eldatec.libs.billing;

import android.content.Intent;

import com.eldatec.libs.billing.google.GoogleBillingV3;
import com.eldatec.libs.billing.xiaomi.XiaomiBilling;

/** Creates the provider of the store selected in the settings. */
public class BillingManagerFactory {

    public enum BillingManagerType {
        GOOGLE, CAFE_BAZAAR, AMAZON, XIAOMI
    }

    /**
     * Each call builds a new provider, and a GoogleBillingV3 starts binding its store service
     * inside its constructor.
     */
    public static IBilling createBillingManager(BillingManagerSettings settings) {
        switch(settings.getType()) {
            case GOOGLE:
                // The action and package must match the store app's billing service, or
                // bindService fails and start is reported as false.
                return new GoogleBillingV3(settings, new Intent("com.android.vending.billing.InAppBillingService.BIND")
                        .setPackage("com.android.vending"));
            case CAFE_BAZAAR:
                return new GoogleBillingV3(settings, new Intent("ir.cafebazaar.pardakht.InAppBillingService.BIND")
                        .setPackage("com.farsitel.bazaar"));
            case XIAOMI:
                return new XiaomiBilling(settings);
            default:
                // No Amazon provider: the manager then does nothing.
                return null;
        }
    }
}
