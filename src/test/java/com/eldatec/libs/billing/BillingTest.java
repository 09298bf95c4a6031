package com.eldatec.libs.billing;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayBillingService;
import com.eldatec.libs.analytics.AnalyticsManager;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Builds managers as an activity does, and records each callback as a line. */
@RunWith(RobolectricTestRunner.class)
public abstract class BillingTest implements BillingListener {

    final Application app = RuntimeEnvironment.getApplication();
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final List<String> events = new ArrayList<>();

    BillingManager.Builder builder() {
        return BillingManager.init(activity).withListener(this).withAnalytics(new AnalyticsManager());
    }

    BillingManager xiaomi() {
        return builder().withXiaomi("app1", "key1", Collections.singletonList(new ProductInfo("gem", "Gem", "A gem", "1")),
                Collections.singletonList(new ProductInfo("vip", "VIP", "No ads", "2"))).build();
    }

    /** Binds the Play store stand-in as the host does, with two products. */
    PlayBillingService bind(PlayBillingService store, String action, String packageName) throws Exception {
        store.addProduct("gem", "inapp", "Gem", "1");
        store.addProduct("vip", "subs", "VIP", "2");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setPackage(packageName),
                new ComponentName(packageName, "Billing"), store);
        return store;
    }

    /** Runs the main looper until the last line starts with the prefix, for five seconds at most. */
    String await(String prefix) throws InterruptedException {
        for(int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if(!events.isEmpty() && events.get(events.size() - 1).startsWith(prefix)) {
                return events.get(events.size() - 1);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No " + prefix + " in " + events);
    }

    @Override
    public void onBillingStarted(boolean success) {
        events.add("started " + success);
    }

    @Override
    public void onProductsUpdateFinished(boolean success) {
        events.add("products " + success);
    }

    @Override
    public void onPurchasesUpdateFinished(boolean success) {
        events.add("purchases " + success);
    }

    @Override
    public void onPurchaseFinished(PurchaseInfo purchase, PurchaseResult result) {
        events.add("purchase " + (purchase == null ? null : purchase.getSku()) + " " + result);
    }

    @Override
    public void onConsumeFinished(ConsumeInfo consume, boolean success) {
        events.add("consume " + consume.getSku() + " " + success);
    }

    @Override
    public void onCancelProduct(String sku) {
        events.add("cancel " + sku);
    }

    @Override
    public void onRefundProduct(String sku) {
        events.add("refund " + sku);
    }

    @Override
    public void onException(Exception e) {
        events.add("exception " + e.getMessage());
    }

    @Override
    public void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo) {
        events.add("expiry " + purchaseInfo.getSku() + " " + purchaseInfo.getSubscriptionExpireTime());
    }
}
