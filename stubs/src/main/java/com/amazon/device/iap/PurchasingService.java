package com.amazon.device.iap;

import android.content.Context;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Amazon in-app purchasing service, answering at once: it sells the products of a
 * catalogue that the caller fills, keeps receipts and fulfilment, and answers a purchase FAILED
 * unless setPaying(true).
 */
public final class PurchasingService {

    private static PurchasingListener listener;
    private static final Map<String, Product> catalogue = new HashMap<>();
    private static final List<Receipt> receipts = new ArrayList<>();
    private static boolean paying;

    private PurchasingService() {
    }

    /** Empties the catalogue and the receipts, and stops paying. */
    public static void reset() {
        catalogue.clear();
        receipts.clear();
        paying = false;
    }

    public static void addProduct(Product product) {
        catalogue.put(product.getSku(), product);
    }

    public static void setPaying(boolean pay) {
        paying = pay;
    }

    /** Cancels the receipt of the given sku now. */
    public static void cancel(String sku) {
        for(Receipt receipt : receipts) {
            if(receipt.getSku().equals(sku)) {
                receipt.cancelDate = new Date();
            }
        }
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static void getUserData() {
        listener.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL));
    }

    public static void getProductData(Set<String> skus) {
        Map<String, Product> found = new HashMap<>();
        for(String sku : skus) {
            if(catalogue.containsKey(sku)) {
                found.put(sku, catalogue.get(sku));
            }
        }
        listener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, found));
    }

    public static void purchase(String sku) {
        Product product = catalogue.get(sku);
        for(Receipt receipt : receipts) {
            if(receipt.getSku().equals(sku) && !receipt.isCanceled()) {
                listener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.ALREADY_PURCHASED, null));
                return;
            }
        }
        if(!paying || product == null) {
            listener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null));
            return;
        }
        Receipt receipt = new Receipt("receipt." + System.nanoTime(), sku, product.getProductType());
        receipts.add(receipt);
        listener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt));
    }

    public static void getPurchaseUpdates(boolean reset) {
        listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
                new ArrayList<>(receipts)));
    }

    /** A fulfilled consumable is used up. */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        receipts.removeIf(receipt -> receipt.getReceiptId().equals(receiptId) && result == FulfillmentResult.FULFILLED
                && receipt.getProductType() == ProductType.CONSUMABLE);
    }
}
