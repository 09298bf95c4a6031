package com.eldatec.libs.billing;

/** Creates the developer payload sent with a buy request. */
public interface PayloadBuilder {

    String buildPayload(String productId);
}
