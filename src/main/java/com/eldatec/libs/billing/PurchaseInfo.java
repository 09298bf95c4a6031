/*
 * Holds one purchase's SKU, order id and token, plus a subscription flag and expiry time, with no
 * setters, and compares purchases on the first three fields only.
 */
package com.eldatec.libs.billing;

/**
 * This class encapsulates the information about an in-app billing purchase.
 */
public class PurchaseInfo {

    private String sku;

    private String orderId;

    private String token;

    private boolean isSubscription;

    /**
     * Stays zero, with isSubscription false, when the three-argument constructor is used; no unit
     * is fixed here.
     */
    private long subscriptionExpireTime;

    public PurchaseInfo(String sku, String orderId, String token) {
        this.sku = sku;
        this.orderId = orderId;
        this.token = token;
    }

    public PurchaseInfo(String sku, String orderId, String token,
                        boolean isSubscription, long subscriptionExpireTime) {
        this.sku = sku;
        this.orderId = orderId;
        this.token = token;
        this.isSubscription = isSubscription;
        this.subscriptionExpireTime = subscriptionExpireTime;
    }


    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }

    /**
     * Is the product purchased a subscription?
     */
    public boolean isSubscription() {
        return isSubscription;
    }

    /**
     * @return the time when this purchase expires.
     */
    public long getSubscriptionExpireTime() {
        return subscriptionExpireTime;
    }

    /**
     * Equality uses sku, orderId and token only, each compared null-safely; two objects that
     * differ only in the subscription flag or expiry are equal, which matters in hash-based sets.
     */
    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        PurchaseInfo that = (PurchaseInfo)o;

        if(sku != null ? !sku.equals(that.sku) : that.sku != null) return false;
        if(orderId != null ? !orderId.equals(that.orderId) : that.orderId != null) return false;
        return token != null ? token.equals(that.token) : that.token == null;
    }

    /**
     * Matches equals by hashing the same three fields with multiplier 31 and 0 for null; for
     * example sku "a" (hash 97) with null orderId and token gives 97, then 3007, then 93217.
     */
    @Override
    public int hashCode() {
        int result = sku != null ? sku.hashCode() : 0;
        result = 31 * result + (orderId != null ? orderId.hashCode() : 0);
        result = 31 * result + (token != null ? token.hashCode() : 0);
        return result;
    }
}
