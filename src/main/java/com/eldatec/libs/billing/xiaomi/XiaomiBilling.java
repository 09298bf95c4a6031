package com.eldatec.libs.billing.xiaomi;

import android.app.Activity;

import com.eldatec.libs.billing.BillingManagerSettings;
import com.eldatec.libs.billing.ProductInfo;
import com.eldatec.libs.billing.PurchaseInfo;
import com.eldatec.libs.billing.PurchaseResult;
import com.eldatec.libs.billing.internal.BaseBilling;
import com.xiaomi.gamecenter.sdk.MiAppInfo;
import com.xiaomi.gamecenter.sdk.MiBuyInfo;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.MiErrorCode;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Provider for Xiaomi's game center. Its products are the lists given to withXiaomi; the purchases
 * made are kept in memory.
 */
public class XiaomiBilling extends BaseBilling {

    private final List<ProductInfo> consumables;
    private final List<ProductInfo> nonConsumables;

    @SuppressWarnings("unchecked")
    public XiaomiBilling(BillingManagerSettings settings) {
        super(settings);
        consumables = (List<ProductInfo>) settings.getProperty("xiaomiConsumables");
        nonConsumables = (List<ProductInfo>) settings.getProperty("xiaomiNonConsumables");
        MiAppInfo appInfo = new MiAppInfo();
        appInfo.setAppId((String) settings.getProperty("appId"));
        appInfo.setAppKey((String) settings.getProperty("publicKey"));
        MiCommplatform.Init(context, appInfo);
    }

    /** Logs in on the Mi center with the activity the manager was built with; the answer starts billing. */
    public void authenticateOnMiCenter() {
        MiCommplatform.getInstance().miLogin((Activity) context,
                (code, account) -> billingStarted(code == MiErrorCode.MI_XIAOMI_GAMECENTER_SUCCESS));
    }

    @Override
    public void updateProductsList() {
        products = new ArrayList<>(consumables);
        products.addAll(nonConsumables);
        listener.onProductsUpdateFinished(true);
    }

    @Override
    public void updatePurchasesList() {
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
        String orderId = UUID.randomUUID().toString();
        MiBuyInfo buyInfo = new MiBuyInfo();
        buyInfo.setCpOrderId(orderId);
        buyInfo.setProductCode(sku);
        MiCommplatform.getInstance().miUniPay(activity, buyInfo, code -> {
            log("miUniPay: " + code);
            if(code == MiErrorCode.MI_XIAOMI_PAYMENT_SUCCESS) {
                purchaseFinished(sku, new PurchaseInfo(sku, orderId, orderId, subscription, 0), PurchaseResult.SUCCESS);
            } else {
                purchaseFinished(sku, null, code == MiErrorCode.MI_XIAOMI_PAYMENT_ERROR_CANCEL
                        ? PurchaseResult.CANCELLED : PurchaseResult.ERROR);
            }
        });
    }

    /** Only a consumable is consumed. */
    @Override
    protected boolean consume(PurchaseInfo purchase) {
        for(ProductInfo product : consumables) {
            if(product.getSku().equals(purchase.getSku())) {
                return true;
            }
        }
        return false;
    }
}
