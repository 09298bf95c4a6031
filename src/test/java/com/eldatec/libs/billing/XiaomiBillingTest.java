package com.eldatec.libs.billing;

import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.junit.Test;

import static org.junit.Assert.*;

public class XiaomiBillingTest extends BillingTest {

    @Test
    public void paysOnlyAfterLoginThenKeepsAndConsumesOnlyConsumables() {
        BillingManager manager = xiaomi();
        manager.requestPurchase("gem", activity);
        assertFalse(manager.checkIfBillingIsAvailable());
        manager.logOnMiCenter();
        manager.updateProductsList();
        assertEquals("No ads", manager.getProduct("vip").getDescription());
        manager.requestPurchase("gem", activity);
        MiCommplatform.getInstance().setPaying(true);
        manager.requestPurchase("gem", activity);
        manager.requestSubscription("vip", activity, "monthly", null);
        manager.updatePurchasesList();
        manager.resetSubscriptionExpirations();
        manager.consumeProduct("vip");
        manager.consumeProduct("gem");
        assertEquals("[purchase null ERROR, started true, products true, purchase null CANCELLED, purchase gem SUCCESS, "
                + "purchase vip SUCCESS, purchases true, expiry vip 0, consume vip false, consume gem true]", events.toString());
        assertEquals("vip", manager.getPurchases().get(0).getSku());
    }
}
