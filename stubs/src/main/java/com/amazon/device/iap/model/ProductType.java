package com.amazon.device.iap.model;

/**
 * Stand-in for the Amazon in-app purchasing product types.
 */
public enum ProductType {
    CONSUMABLE, ENTITLED, SUBSCRIPTION
}
