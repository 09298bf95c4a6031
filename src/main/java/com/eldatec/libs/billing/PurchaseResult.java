package com.eldatec.libs.billing;

/** How a purchase request ended. */
public enum PurchaseResult {
    SUCCESS, CANCELLED, ALREADY_OWNED, NOT_VERIFIED, ERROR
}
