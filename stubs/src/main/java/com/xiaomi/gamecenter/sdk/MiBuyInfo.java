package com.xiaomi.gamecenter.sdk;

/** Stand-in for the Xiaomi game SDK's payment order. */
public class MiBuyInfo {

    String cpOrderId;
    String productCode;

    public void setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }
}
