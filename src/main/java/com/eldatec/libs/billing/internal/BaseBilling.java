/*
 * Base for the store providers. The constructor copies the listener and context from the settings;
 * subclasses replace or edit the products and purchases lists. Every purchase outcome passes
 * through purchaseFinished, which keeps successes, tells the listener and records analytics in
 * that order. consumeProduct looks the sku up and delegates to the subclass's consume.
 */
package com.eldatec.libs.billing.internal;

import android.app.Activity;
import android.content.*;

import com.eldatec.libs.billing.*;
import com.eldatec.libs.core.Logger;

import java.util.*;

/** What the store providers share: the settings, the products and owned purchases, and the reports. */
public abstract class BaseBilling implements IBilling {

    protected final BillingManagerSettings settings;
    protected final Context context;
    protected final BillingListener listener;
    protected List<ProductInfo> products = new ArrayList<>();
    protected List<PurchaseInfo> purchases = new ArrayList<>();
    /**
     * Set only through billingStarted; GoogleBillingV3 overrides the check instead of reading it.
     */
    private boolean available;

    protected BaseBilling(BillingManagerSettings settings) {
        this.settings = settings;
        this.context = settings.getContext();
        this.listener = settings.getBillingListener();
    }

    /** Consumes an owned purchase at the store; true when the store did. */
    protected abstract boolean consume(PurchaseInfo purchase);

    protected void log(String message) {
        if(settings.isDebug()) {
            Logger.log(this, message);
        }
    }

    protected void billingStarted(boolean success) {
        available = success;
        listener.onBillingStarted(success);
    }

    /** Keeps a successful purchase, reports it and records the result. */
    protected void purchaseFinished(String sku, PurchaseInfo purchase, PurchaseResult result) {
        if(result == PurchaseResult.SUCCESS) {
            // There is no de-duplication, so buying the same sku twice leaves two entries, and
            // getPurchase returns the first.
            purchases.add(purchase);
        }
        listener.onPurchaseFinished(purchase, result);
        // Analytics receives the requested sku, which is still set when purchase is null, e.g. for
        // a cancel.
        settings.getBillingAnalytics().onPurchaseFinished(sku, result);
    }

    @Override
    public boolean checkIfBillingIsAvailable() {
        return available;
    }

    @Override
    public void requestPurchase(String productId, Activity activity, String baseSku, Map<String, String> paramsMap) {
        requestPurchase(productId, activity);
    }

    @Override
    public void requestSubscription(String productId, Activity activity, String basePlanId,
                                    Map<String, String> paramsMap, String[] offerIds) {
        requestSubscription(productId, activity);
    }

    @Override
    public void consumeProduct(ConsumeOperation consumeOperation) {
        PurchaseInfo purchase = getPurchase(consumeOperation.getSku());
        // An sku that is not owned never reaches the store's consume and is reported as false; the
        // entry is removed only when the store agrees.
        boolean success = purchase != null && consume(purchase);
        if(success) {
            purchases.remove(purchase);
        }
        listener.onConsumeFinished(new ConsumeInfo(consumeOperation.getSku()), success);
    }

    /** Reports each owned subscription as it is known. */
    @Override
    public void resetSubscriptionExpirations() {
        // Reports the expiries already stored, without asking any store, so a Xiaomi subscription
        // is reported with expiry 0.
        for(PurchaseInfo purchase : purchases) {
            if(purchase.isSubscription()) {
                listener.onSubscriptionExpirationUpdated(purchase);
            }
        }
    }

    @Override
    public List<ProductInfo> getProductsList() {
        // The field itself is returned, so callers see later adds and removes, but not a list that
        // a later update assigns in its place.
        return products;
    }

    @Override
    public List<PurchaseInfo> getPurchases() {
        return purchases;
    }

    @Override
    public ProductInfo getProduct(String sku) {
        // Linear scan for the first match; null when none.
        return products.stream().filter(product -> product.getSku().equals(sku)).findFirst().orElse(null);
    }

    @Override
    public PurchaseInfo getPurchase(String sku) {
        return purchases.stream().filter(purchase -> purchase.getSku().equals(sku)).findFirst().orElse(null);
    }

    /** Only a store that answers through the activity's result reads it. */
    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    @Override
    public void onDestroy() {
    }
}
