/*
 * Forwards every callback unchanged to the wrapped listener, except a finished purchase. On
 * success it first marks the manager's user as paying, then it broadcasts the sku and result name,
 * and only then does it forward the call.
 */
package com.eldatec.libs.billing.utils;

import android.content.*;

import com.eldatec.libs.billing.*;

/** Every provider reports here: it forwards each callback, and marks the paying user and broadcasts on a purchase. */
public class BroadcastBillingListener implements BillingListener {

    /** Broadcast when a purchase finishes, with the extras "sku" and "result". */
    public static final String ACTION_PURCHASE_FINISHED = "com.eldatec.libs.billing.PURCHASE_FINISHED";

    private final Context context;
    private final BillingListener listener;
    /**
     * Set after construction; onPurchaseFinished uses it on success, so it has to be set before
     * the first successful purchase.
     */
    private BillingManager billingManager;

    public BroadcastBillingListener(Context context, BillingListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setBillingManager(BillingManager billingManager) {
        this.billingManager = billingManager;
    }

    @Override
    public void onPurchaseFinished(PurchaseInfo purchase, PurchaseResult result) {
        if(result == PurchaseResult.SUCCESS) {
            billingManager.setPayingUser(true);
        }
        // The sku extra is null when no purchase came back; a cancel, for example, broadcasts
        // sku=null, result=CANCELLED.
        context.sendBroadcast(new Intent(ACTION_PURCHASE_FINISHED)
                .putExtra("sku", purchase == null ? null : purchase.getSku())
                .putExtra("result", result.name()));
        // Forwarded last, so the wrapped listener already sees the paying flag set and the
        // broadcast sent.
        listener.onPurchaseFinished(purchase, result);
    }

    @Override
    public void onBillingStarted(boolean success) {
        listener.onBillingStarted(success);
    }

    @Override
    public void onProductsUpdateFinished(boolean success) {
        listener.onProductsUpdateFinished(success);
    }

    @Override
    public void onPurchasesUpdateFinished(boolean success) {
        listener.onPurchasesUpdateFinished(success);
    }

    @Override
    public void onConsumeFinished(ConsumeInfo consume, boolean success) {
        listener.onConsumeFinished(consume, success);
    }

    @Override
    public void onCancelProduct(String sku) {
        listener.onCancelProduct(sku);
    }

    @Override
    public void onRefundProduct(String sku) {
        listener.onRefundProduct(sku);
    }

    @Override
    public void onException(Exception e) {
        listener.onException(e);
    }

    @Override
    public void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo) {
        listener.onSubscriptionExpirationUpdated(purchaseInfo);
    }
}
