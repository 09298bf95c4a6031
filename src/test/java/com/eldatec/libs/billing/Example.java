package com.eldatec.libs.billing;

import android.app.Activity;

import com.android.vending.billing.PlayBillingService;

import org.junit.Test;

import java.util.Collections;

/**
 * The library's example (mvn -B test -Dtest=Example#run): the host binds the Play store stand-in, then
 * the app lists the products and asks to buy one, which the unpaid store cancels. It prints what comes back.
 */
public class Example extends BillingManagerTest {

    @Test
    public void run() throws Exception {
        bind(new PlayBillingService(app), PLAY + ".billing.InAppBillingService.BIND", PLAY);
        BillingManager manager = builder().withGoogle(store.publicKey(), null).withProducts(Collections.singletonList("gem")).build();
        System.out.println(await("started"));
        manager.updateProductsList();
        System.out.println(events + " gem: " + manager.getProduct("gem").getTitle() + " at " + manager.getProduct("gem").getPrice());
        manager.requestPurchase("gem", activity);
        System.out.println(answer(manager, Activity.RESULT_CANCELED, "purchase"));
        manager.onDestroy();
    }
}
