package com.eldatec.libs.billing;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.PlayBillingService;
import com.eldatec.libs.billing.google.TfgReceiptVerifierServer;
import com.eldatec.server.ReceiptServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class GoogleBillingV3Test extends BillingTest {

    static final String PLAY = "com.android.vending";
    PlayBillingService store;
    ReceiptServer server;

    @Before
    public void setUp() throws Exception {
        store = bind(new PlayBillingService(app), PLAY + ".billing.InAppBillingService.BIND", PLAY);
        server = new ReceiptServer(store.publicKey());
        System.setProperty(TfgReceiptVerifierServer.URL_PROPERTY, server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    PlayBillingService bind(PlayBillingService service, String action, String packageName) throws Exception {
        service.addProduct("gem", "inapp", "Gem", "1");
        service.addProduct("vip", "subs", "VIP", "2");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setPackage(packageName),
                new ComponentName(packageName, "Billing"), service);
        return service;
    }

    BillingManager google(BillingManager.Builder builder, String publicKey) throws Exception {
        BillingManager manager = builder.withGoogle(publicKey, Collections.singletonList("free"))
                .withProducts(Arrays.asList("gem", "vip")).build();
        await("started");
        return manager;
    }

    /** Answers the store's purchase screen as the app's activity does. */
    String answer(BillingManager manager, int resultCode) throws Exception {
        manager.handleActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, resultCode, store.answerPurchase());
        return await("purchase");
    }

    String buy(BillingManager manager, String sku) throws Exception {
        store.setPaying(true);
        manager.requestPurchase(sku, activity);
        return answer(manager, -1);
    }

    @Test
    public void startsListsBuysOwnsAndConsumes() throws Exception {
        BillingManager manager = google(builder().withPayloadBuilder(sku -> "for " + sku)
                .withCustomPlayerId(() -> "player1"), store.publicKey());
        assertTrue(manager.checkIfBillingIsAvailable());
        manager.updateProductsList();
        assertEquals("VIP", manager.getProduct("vip").getTitle());
        assertEquals("purchase gem SUCCESS", buy(manager, "gem"));
        assertEquals("player1", server.lastPlayerId);
        assertTrue(store.getPurchases(3, "", "inapp", null).toString().contains("for gem"));
        manager.updatePurchasesList();
        manager.requestPurchase("gem", activity);
        manager.consumeProduct("gem");
        manager.consumeProduct("gem");
        assertEquals("[started true, products true, purchase gem SUCCESS, purchases true, purchase null ALREADY_OWNED, "
                + "consume gem true, consume gem false]", events.toString());
    }

    @Test
    public void aPurchaseIsCancelledUnlessTheStorePays() throws Exception {
        BillingManager manager = google(builder(), store.publicKey());
        manager.requestPurchase("gem", activity, "base", Collections.singletonMap("k", "v"));
        assertEquals("purchase null CANCELLED", answer(manager, 0));
        assertEquals("base v", store.lastExtras.getString("baseSku") + " " + store.lastExtras.getString("k"));
        assertFalse(manager.isPayingUser());
    }

    @Test
    public void onlyAWhiteListedSkuPassesABadSignature() throws Exception {
        BillingManager manager = google(builder(), new PlayBillingService(app).publicKey());
        store.addProduct("free", "inapp", "Free", "0");
        assertEquals("purchase gem NOT_VERIFIED", buy(manager, "gem"));
        assertEquals("purchase free SUCCESS", buy(manager, "free"));
    }

    @Test
    public void aCustomVerifierMayRefuse() throws Exception {
        BillingManager manager = google(((BillingManager.InternalBuilder) builder())
                .withReceiptVerifierServer((data, signature, player) -> null), store.publicKey());
        assertEquals("purchase gem NOT_VERIFIED", buy(manager, "gem"));
        assertNull(manager.getPurchase("gem"));
    }

    @Test
    public void subscriptionsGetTheirExpiryFromTheVerifier() throws Exception {
        BillingManager manager = google(builder(), store.publicKey());
        store.setPaying(true);
        manager.requestSubscription("vip", activity, "monthly", null, new String[]{"offer"});
        assertEquals("offer", store.lastExtras.getStringArray("offerIds")[0]);
        answer(manager, -1);
        long expiry = manager.getPurchase("vip").getSubscriptionExpireTime();
        assertTrue(expiry > System.currentTimeMillis() + 29L * 24 * 3600 * 1000);
        manager.resetSubscriptionExpirations();
        assertEquals("expiry vip " + expiry, await("expiry"));
    }

    @Test
    public void reportsCancelledAndRefundedPurchases() throws Exception {
        BillingManager manager = google(builder(), store.publicKey());
        buy(manager, "gem");
        manager.requestSubscription("vip", activity);
        manager.handleActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, -1, store.answerPurchase());
        await("purchase vip");
        store.setPurchaseState("gem", 1);
        store.setPurchaseState("vip", 2);
        manager.updatePurchasesList();
        assertEquals("[cancel gem, refund vip, purchases true]", events.subList(3, 6).toString());
        assertTrue(manager.getPurchases().isEmpty());
    }

    @Test
    public void cafeBazaarBindsItsOwnService() throws Exception {
        store = bind(store, "ir.cafebazaar.pardakht.InAppBillingService.BIND", "com.farsitel.bazaar");
        BillingManager manager = builder().withCafeBazaar(store.publicKey(), null).build();
        await("started true");
        assertEquals("purchase gem SUCCESS", buy(manager, "gem"));
    }

    @Test
    public void storeFailuresReachOnExceptionAndDebugLogsTheStore() throws Exception {
        bind(new PlayBillingService(app) {
            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) throws RemoteException {
                throw new RemoteException("store down");
            }
        }, PLAY + ".billing.InAppBillingService.BIND", PLAY);
        BillingManager manager = google(builder().withDebug(true), store.publicKey());
        manager.updateProductsList();
        manager.updatePurchasesList();
        assertEquals("[started true, exception store down, products false, purchases true]", events.toString());
        assertFalse(ShadowLog.getLogsForTag("GoogleBillingV3").isEmpty());
        manager.onDestroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
