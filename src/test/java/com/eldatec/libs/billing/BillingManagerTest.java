package com.eldatec.libs.billing;

import android.content.Intent;

import com.eldatec.libs.analytics.AnalyticsManager;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class BillingManagerTest extends BillingTest {

    @Test
    public void buildsTheManagerOrSaysWhatIsMissing() {
        assertSame(xiaomi(), BillingManager.getInstance());
        assertThrows(IllegalStateException.class, () -> BillingManager.init(app).withAnalytics(new AnalyticsManager()).withAmazon().build());
        assertThrows(IllegalStateException.class, () -> BillingManager.init(app).withListener(this).withAmazon().build());
        assertThrows(IllegalStateException.class, () -> builder().build());
        assertThrows(IllegalStateException.class, () -> builder().withAmazon().withGoogle("key", null));
    }

    @Test
    public void eachListenerHearsEachCallbackOnceAndMayRemoveItself() {
        List<String> heard = new ArrayList<>();
        BillingManager manager = xiaomi();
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
        assertEquals("[products true, products true]", events.toString());
    }

    @Test
    public void aPurchaseMakesAPayingUserThatIsKeptAndSentWithAnalytics() {
        BillingManager manager = builder().withPayingUser(false).withXiaomi("app1", "key1", null, null).build();
        assertFalse(manager.isPayingUser());
        manager.logOnMiCenter();
        MiCommplatform.getInstance().setPaying(true);
        manager.requestPurchase("gem", activity);
        assertTrue(xiaomi().isPayingUser());
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("gem SUCCESS", broadcast.getStringExtra("sku") + " " + broadcast.getStringExtra("result"));
        assertTrue(ShadowLog.getLogsForTag("AnalyticsManager").get(0).msg.contains("is_paying_user=true"));
    }
}
