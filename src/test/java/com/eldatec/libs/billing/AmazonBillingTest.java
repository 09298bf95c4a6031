package com.eldatec.libs.billing;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.*;

public class AmazonBillingTest extends BillingTest {

    BillingManager manager;

    @Before
    public void setUp() {
        PurchasingService.reset();
        PurchasingService.addProduct(new Product("gem", ProductType.CONSUMABLE, "Gem", "A gem", "1"));
        PurchasingService.addProduct(new Product("vip", ProductType.SUBSCRIPTION, "VIP", "No ads", "2"));
        manager = builder().withAmazon().withProducts(Arrays.asList("gem", "vip", "gone")).build();
    }

    @Test
    public void startsListsAndBuysOnlyWhenPaidAndOnce() {
        manager.updateProductsList();
        assertTrue(manager.checkIfBillingIsAvailable());
        assertEquals(2, manager.getProductsList().size());
        manager.requestPurchase("gem", activity);
        PurchasingService.setPaying(true);
        manager.requestPurchase("gem", activity);
        manager.requestPurchase("gem", activity);
        assertEquals("[started true, products true, purchase null ERROR, purchase gem SUCCESS, purchase null ALREADY_OWNED]",
                events.toString());
    }

    @Test
    public void ownsCancelsExpiresAndConsumes() {
        PurchasingService.setPaying(true);
        manager.requestPurchase("gem", activity);
        manager.requestSubscription("vip", activity);
        PurchasingService.cancel("vip");
        manager.updatePurchasesList();
        manager.resetSubscriptionExpirations();
        manager.consumeProduct("vip");
        manager.consumeProduct("gem");
        assertEquals("[cancel vip, purchases true]", events.subList(3, 5).toString());
        assertTrue(events.get(5).matches("expiry vip [1-9][0-9]+"));
        assertEquals("[consume vip false, consume gem true]", events.subList(6, 8).toString());
        assertTrue(manager.getPurchases().isEmpty());
    }
}
