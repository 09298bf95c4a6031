package com.eldatec.libs.billing.internal;

/** A request to consume the owned product with the given sku. */
public class ConsumeOperation {

    private final String sku;

    public ConsumeOperation(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
