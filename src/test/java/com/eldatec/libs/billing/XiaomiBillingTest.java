package com.eldatec.libs.billing;

import com.eldatec.libs.analytics.AnalyticsManager;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.junit.Before;
import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.*;

public class XiaomiBillingTest extends BillingTest {

    BillingManager manager;

    @Before
    public void setUp() {
        manager = BillingManager.init(activity).withListener(this).withAnalytics(new AnalyticsManager()).withXiaomi("app1", "key1", Collections.singletonList(new ProductInfo("gem", "Gem", "A gem", "1")),
                Collections.singletonList(new ProductInfo("vip", "VIP", "No ads", "2"))).build();
    }

    @Test
    public void logsInAndListsProductsButPaysNothingBeforeLogin() {
        manager.requestPurchase("gem", activity);
        assertFalse(manager.checkIfBillingIsAvailable());
        manager.logOnMiCenter();
        manager.updateProductsList();
        assertTrue(manager.checkIfBillingIsAvailable());
        assertEquals("[purchase null ERROR, started true, products true]", events.toString());
        assertEquals("No ads", manager.getProduct("vip").getDescription());
    }

    @Test
    public void paysKeepsAndConsumesOnlyConsumables() {
        manager.logOnMiCenter();
        manager.requestPurchase("gem", activity);
        MiCommplatform.getInstance().setPaying(true);
        manager.requestPurchase("gem", activity);
        manager.requestSubscription("vip", activity, "monthly", null);
        manager.updatePurchasesList();
        manager.resetSubscriptionExpirations();
        manager.consumeProduct("vip");
        manager.consumeProduct("gem");
        assertEquals("[started true, purchase null CANCELLED, purchase gem SUCCESS, purchase vip SUCCESS, purchases true, "
                + "expiry vip 0, consume vip false, consume gem true]", events.toString());
        assertEquals("vip", manager.getPurchases().get(0).getSku());
    }
}
