/*
 * The operations the manager calls on whichever store provider the factory made. Results come back
 * through listener callbacks and not through return values, except for the getters and the
 * availability check.
 */
package com.eldatec.libs.billing;

import android.app.Activity;
import android.content.Intent;

import com.eldatec.libs.billing.internal.ConsumeOperation;

import java.util.*;

/** A store's billing provider. Answers reach the {@link BillingListener} of the settings it was created with. */
public interface IBilling {

    boolean checkIfBillingIsAvailable();

    void requestPurchase(String productId, Activity activity);

    /**
     * BaseBilling's default drops baseSku and paramsMap and falls back to the two-argument form;
     * GoogleBillingV3 sends them to the store as buy extras.
     */
    void requestPurchase(String productId, Activity activity, String baseSku, Map<String, String> paramsMap);

    void requestSubscription(String productId, Activity activity);

    void requestSubscription(String productId, Activity activity, String basePlanId,
                             Map<String, String> paramsMap, String[] offerIds);

    void consumeProduct(ConsumeOperation consumeOperation);

    void resetSubscriptionExpirations();

    void updateProductsList();

    void updatePurchasesList();

    List<ProductInfo> getProductsList();

    List<PurchaseInfo> getPurchases();

    ProductInfo getProduct(String sku);

    PurchaseInfo getPurchase(String sku);

    /**
     * Google-style providers finish a purchase only when the host activity forwards its result
     * here.
     */
    void handleActivityResult(int requestCode, int resultCode, Intent intent);

    void onDestroy();
}
