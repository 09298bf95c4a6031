package com.eldatec.libs.billing;

import android.content.Intent;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.eldatec.libs.analytics.AnalyticsManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class BillingManagerTest extends BillingTest {

    @Test
    public void buildsTheManagerOrSaysWhatIsMissing() {
        BillingManager manager = builder().withAmazon().build();
        assertSame(manager, BillingManager.getInstance());
        assertEquals("[started true]", events.toString());
        assertThrows(IllegalStateException.class, () -> BillingManager.init(app).withAnalytics(new AnalyticsManager()).withAmazon().build());
        assertThrows(IllegalStateException.class, () -> BillingManager.init(app).withListener(this).withAmazon().build());
        assertThrows(IllegalStateException.class, () -> builder().build());
        assertThrows(IllegalStateException.class, () -> builder().withAmazon().withXiaomi("id", "key", null, null));
    }

    @Test
    public void eachListenerHearsEachCallbackOnceAndMayRemoveItself() {
        List<String> heard = new ArrayList<>();
        BillingManager manager = builder().withAmazon().build();
        for(int i = 0; i < 2; i++) {
            BillingTest remover = new BillingTest() {
                @Override
                public void onProductsUpdateFinished(boolean success) {
                    heard.add("products " + success);
                    manager.removeListener(this);
                }
            };
            manager.addListener(remover);
            manager.addListener(remover);
        }
        manager.updateProductsList();
        manager.updateProductsList();
        assertEquals("[products true, products true]", heard.toString());
        assertEquals("[started true, products true, products true]", events.toString());
    }

    @Test
    public void aPurchaseMakesAPayingUserThatIsKeptAndSentWithAnalytics() {
        PurchasingService.reset();
        PurchasingService.addProduct(new Product("gem", ProductType.CONSUMABLE, "Gem", "A gem", "1"));
        PurchasingService.setPaying(true);
        BillingManager manager = builder().withAmazon().withPayingUser(false).build();
        assertFalse(manager.isPayingUser());
        manager.requestPurchase("gem", activity);
        assertTrue(builder().withAmazon().build().isPayingUser());
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("gem SUCCESS", broadcast.getStringExtra("sku") + " " + broadcast.getStringExtra("result"));
        assertTrue(ShadowLog.getLogsForTag("AnalyticsManager").get(0).msg.contains("is_paying_user=true"));
    }
}
