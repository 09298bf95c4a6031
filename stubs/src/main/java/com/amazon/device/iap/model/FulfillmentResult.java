package com.amazon.device.iap.model;

/**
 * Stand-in for the Amazon in-app purchasing fulfilment results.
 */
public enum FulfillmentResult {
    FULFILLED, UNAVAILABLE
}
