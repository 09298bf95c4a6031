/*
 * Callbacks through which a provider reports its start, list refreshes, purchase and consume
 * outcomes, cancelled or refunded skus, caught exceptions and refreshed subscription expiries.
 */
package com.eldatec.libs.billing;

/** Receives every answer of the billing provider. */
public interface BillingListener {

    void onBillingStarted(boolean success);

    void onProductsUpdateFinished(boolean success);

    void onPurchasesUpdateFinished(boolean success);

    /**
     * From the shown providers, purchase is null for CANCELLED, ALREADY_OWNED and ERROR, but
     * NOT_VERIFIED still carries the parsed receipt.
     */
    void onPurchaseFinished(PurchaseInfo purchase, PurchaseResult result);

    void onConsumeFinished(ConsumeInfo consume, boolean success);

    void onCancelProduct(String sku);

    void onRefundProduct(String sku);

    void onException(Exception e);

    void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo);
}
