package com.eldatec.libs.billing;

/** The product a consume request was for. */
public class ConsumeInfo {

    private final String sku;

    public ConsumeInfo(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
