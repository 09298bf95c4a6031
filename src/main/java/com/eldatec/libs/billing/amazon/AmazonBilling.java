package com.eldatec.libs.billing.amazon;

import android.app.Activity;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.eldatec.libs.billing.BillingManagerSettings;
import com.eldatec.libs.billing.ProductInfo;
import com.eldatec.libs.billing.PurchaseInfo;
import com.eldatec.libs.billing.PurchaseResult;
import com.eldatec.libs.billing.internal.BaseBilling;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Provider for the Amazon Appstore's in-app purchasing.
 */
public class AmazonBilling extends BaseBilling implements PurchasingListener {

    private String pendingSku;
    /** Whether the purchase updates asked for are to reset the subscriptions' expirations. */
    private boolean resettingExpirations;

    public AmazonBilling(BillingManagerSettings settings) {
        super(settings);
        PurchasingService.registerListener(context, this);
        PurchasingService.getUserData();
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        billingStarted(response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL);
    }

    @Override
    public void updateProductsList() {
        PurchasingService.getProductData(new HashSet<>(skus()));
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        log("getProductData: " + response.getRequestStatus());
        boolean success = response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL;
        if(success) {
            products = new ArrayList<>();
            for(Product product : response.getProductData().values()) {
                products.add(new ProductInfo(product.getSku(), product.getTitle(), product.getDescription(), product.getPrice()));
            }
        }
        listener.onProductsUpdateFinished(success);
    }

    @Override
    public void requestPurchase(String productId, Activity activity) {
        pendingSku = productId;
        PurchasingService.purchase(productId);
    }

    @Override
    public void requestSubscription(String productId, Activity activity) {
        requestPurchase(productId, activity);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        log("purchase: " + response.getRequestStatus());
        switch(response.getRequestStatus()) {
            case SUCCESSFUL:
                purchaseFinished(pendingSku, toPurchase(response.getReceipt()), PurchaseResult.SUCCESS);
                break;
            case ALREADY_PURCHASED:
                purchaseFinished(pendingSku, null, PurchaseResult.ALREADY_OWNED);
                break;
            default:
                purchaseFinished(pendingSku, null, PurchaseResult.ERROR);
        }
    }

    private static PurchaseInfo toPurchase(Receipt receipt) {
        return new PurchaseInfo(receipt.getSku(), receipt.getReceiptId(), receipt.getReceiptId(),
                receipt.getProductType() == ProductType.SUBSCRIPTION,
                receipt.getCancelDate() == null ? 0 : receipt.getCancelDate().getTime());
    }

    @Override
    public void updatePurchasesList() {
        resettingExpirations = false;
        PurchasingService.getPurchaseUpdates(false);
    }

    @Override
    public void resetSubscriptionExpirations() {
        resettingExpirations = true;
        PurchasingService.getPurchaseUpdates(true);
    }

    /** Owned receipts replace the purchases and cancelled ones are reported, or each subscription's expiry. */
    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        log("getPurchaseUpdates: " + response.getRequestStatus());
        boolean success = response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL;
        if(resettingExpirations) {
            for(Receipt receipt : success ? response.getReceipts() : new ArrayList<Receipt>()) {
                if(receipt.getProductType() == ProductType.SUBSCRIPTION) {
                    listener.onSubscriptionExpirationUpdated(toPurchase(receipt));
                }
            }
            return;
        }
        if(success) {
            purchases = new ArrayList<>();
            for(Receipt receipt : response.getReceipts()) {
                if(receipt.isCanceled()) {
                    listener.onCancelProduct(receipt.getSku());
                } else {
                    purchases.add(toPurchase(receipt));
                }
            }
        }
        listener.onPurchasesUpdateFinished(success);
    }

    @Override
    protected boolean consume(PurchaseInfo purchase) {
        PurchasingService.notifyFulfillment(purchase.getToken(), FulfillmentResult.FULFILLED);
        return true;
    }
}
