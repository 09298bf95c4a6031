package com.amazon.device.iap.model;

import java.util.Date;

/**
 * Stand-in for an Amazon in-app purchasing receipt.
 */
public class Receipt {

    private final String receiptId;
    private final String sku;
    private final ProductType productType;
    /** Set by the stand-in service when the receipt is cancelled. */
    public Date cancelDate;

    public Receipt(String receiptId, String sku, ProductType productType) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.productType = productType;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    public boolean isCanceled() {
        return cancelDate != null;
    }

    public Date getCancelDate() {
        return cancelDate;
    }
}
