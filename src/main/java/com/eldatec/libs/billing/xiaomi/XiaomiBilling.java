/*
 * Uses the Xiaomi game center SDK. The constructor initialises it with the app id and key from the
 * settings, and login through authenticateOnMiCenter reports the start. The products come from the
 * configured lists rather than from a store query. Each payment callback builds an in-memory
 * purchase for purchaseFinished, and consuming only checks the sku against the consumable list.
 */
package com.eldatec.libs.billing.xiaomi;

import android.app.Activity;

import com.eldatec.libs.billing.*;
import com.eldatec.libs.billing.internal.BaseBilling;
import com.xiaomi.gamecenter.sdk.*;

import java.util.*;

/**
 * Provider for Xiaomi's game center. The products are the lists given to withXiaomi; the purchases
 * made are kept in memory.
 */
public class XiaomiBilling extends BaseBilling {

    /**
     * Read at construction; it serves both as the first part of the product list and as the set of
     * skus that consume accepts.
     */
    private final List<ProductInfo> consumables;

    @SuppressWarnings("unchecked")
    public XiaomiBilling(BillingManagerSettings settings) {
        super(settings);
        consumables = (List<ProductInfo>) settings.getProperty("xiaomiConsumables");
        MiAppInfo appInfo = new MiAppInfo();
        appInfo.setAppId((String) settings.getProperty("appId"));
        appInfo.setAppKey((String) settings.getProperty("publicKey"));
        // The publicKey property serves as the SDK's app key.
        MiCommplatform.Init(context, appInfo);
    }

    /** Logs in with the activity that the manager was built with; the answer starts billing. */
    public void authenticateOnMiCenter() {
        // The settings context is cast to Activity, so the manager must have been built with an
        // activity, not an application.
        MiCommplatform.getInstance().miLogin((Activity) context,
                code -> billingStarted(code == MiErrorCode.MI_XIAOMI_GAMECENTER_SUCCESS));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void updateProductsList() {
        // Builds a fresh list on each call, consumables first, so repeated updates do not
        // duplicate entries.
        products = new ArrayList<>(consumables);
        products.addAll((List<ProductInfo>) settings.getProperty("xiaomiNonConsumables"));
        listener.onProductsUpdateFinished(true);
    }

    @Override
    public void updatePurchasesList() {
        // Nothing is fetched; the purchases are only those made through this instance.
        listener.onPurchasesUpdateFinished(true);
    }

    @Override
    public void requestPurchase(String productId, Activity activity) {
        pay(productId, activity, false);
    }

    @Override
    public void requestSubscription(String productId, Activity activity) {
        pay(productId, activity, true);
    }

    private void pay(String sku, Activity activity, boolean subscription) {
        // A random UUID is both order id and token, so every attempt is distinct.
        String orderId = UUID.randomUUID().toString();
        MiBuyInfo buyInfo = new MiBuyInfo();
        buyInfo.setCpOrderId(orderId);
        buyInfo.setProductCode(sku);
        MiCommplatform.getInstance().miUniPay(activity, buyInfo, code -> {
            log("miUniPay: " + code);
            boolean paid = code == MiErrorCode.MI_XIAOMI_PAYMENT_SUCCESS;
            // A paid result gives SUCCESS with expiry 0, the SDK's cancel code gives CANCELLED
            // with no purchase, and any other code gives ERROR.
            purchaseFinished(sku, paid ? new PurchaseInfo(sku, orderId, orderId, subscription, 0) : null, paid ? PurchaseResult.SUCCESS
                    : code == MiErrorCode.MI_XIAOMI_PAYMENT_ERROR_CANCEL ? PurchaseResult.CANCELLED : PurchaseResult.ERROR);
        });
    }

    /** Only a consumable is consumed. */
    @Override
    protected boolean consume(PurchaseInfo purchase) {
        // No SDK call is made: in the tests, gem returns true, and vip, a non-consumable, returns
        // false and stays owned.
        return consumables.stream().anyMatch(product -> product.getSku().equals(purchase.getSku()));
    }
}
