package com.eldatec.libs.billing;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.PlayBillingService;
import com.eldatec.libs.billing.google.TfgReceiptVerifierServer;
import com.eldatec.server.ReceiptServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class GoogleBillingV3Test extends BillingTest {

    static final String PLAY = "com.android.vending";
    PlayBillingService store = bind(new PlayBillingService(app), PLAY + ".billing.InAppBillingService.BIND", PLAY);
    ReceiptServer server = new ReceiptServer(store.publicKey());

    public GoogleBillingV3Test() throws Exception {
        System.setProperty(TfgReceiptVerifierServer.URL_PROPERTY, server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    BillingManager google(BillingManager.Builder builder, String publicKey) throws Exception {
        BillingManager manager = builder.withGoogle(publicKey, Collections.singletonList("gem"))
                .withProducts(Arrays.asList("gem", "vip")).build();
        await("started");
        return manager;
    }

    /** Answers the purchase screen as the app's activity does. */
    String answer(BillingManager manager, int resultCode, String prefix) throws Exception {
        manager.handleActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, resultCode, store.answerPurchase());
        return await(prefix);
    }

    String buy(BillingManager manager, String sku) throws Exception {
        store.setPaying(true);
        manager.requestPurchase(sku, activity);
        return answer(manager, -1, "purchase " + sku);
    }

    @Test
    public void startsListsBuysOwnsAndConsumes() throws Exception {
        BillingManager manager = google(builder().withPayloadBuilder(sku -> "for " + sku)
                .withCustomPlayerId(() -> "player1"), store.publicKey());
        assertTrue(manager.checkIfBillingIsAvailable());
        manager.updateProductsList();
        assertEquals("VIP", manager.getProduct("vip").getTitle());
        manager.requestPurchase("gem", activity, "base", Collections.singletonMap("k", "v"));
        assertEquals("base v", store.lastExtras.getString("baseSku") + " " + store.lastExtras.getString("k"));
        answer(manager, 0, "purchase null CANCELLED");
        buy(manager, "vip");
        assertEquals("player1", server.lastPlayerId);
        assertTrue(store.getPurchases(3, "", "subs", null).toString().contains("for vip"));
        manager.updatePurchasesList();
        manager.requestSubscription("vip", activity);
        manager.consumeProduct("vip");
        manager.consumeProduct("vip");
        assertEquals("[started true, products true, purchase null CANCELLED, purchase vip SUCCESS, purchases true, "
                + "purchase null ALREADY_OWNED, consume vip true, consume vip false]", events.toString());
    }

    @Test
    public void onlyAWhiteListedSkuPassesABadSignatureOrAVerifierRefusal() throws Exception {
        BillingManager manager = google(builder(), new PlayBillingService(app).publicKey());
        assertEquals("purchase vip NOT_VERIFIED", buy(manager, "vip"));
        assertEquals("purchase gem SUCCESS", buy(manager, "gem"));
        manager = google(((BillingManager.InternalBuilder) builder()).withReceiptVerifierServer((data, signature, player) -> null),
                store.publicKey());
        store.addProduct("sword", "inapp", "Sword", "3");
        assertEquals("purchase sword NOT_VERIFIED", buy(manager, "sword"));
        assertNull(manager.getPurchase("sword"));
    }

    @Test
    public void subscriptionsExpireAndPurchasesMayBeCancelledOrRefunded() throws Exception {
        BillingManager manager = google(builder(), store.publicKey());
        store.setPaying(true);
        manager.requestSubscription("vip", activity, "monthly", null, new String[]{"offer"});
        assertEquals("offer", store.lastExtras.getStringArray("offerIds")[0]);
        answer(manager, -1, "purchase vip SUCCESS");
        long expiry = manager.getPurchase("vip").getSubscriptionExpireTime();
        assertTrue(expiry > System.currentTimeMillis() + 29L * 24 * 3600 * 1000);
        manager.resetSubscriptionExpirations();
        assertEquals("expiry vip " + expiry, await("expiry"));
        buy(manager, "gem");
        store.setPurchaseState("gem", 1);
        store.setPurchaseState("vip", 2);
        manager.updatePurchasesList();
        assertEquals("[cancel gem, refund vip, purchases true]", events.subList(4, 7).toString());
        assertTrue(manager.getPurchases().isEmpty());
    }

    @Test
    public void cafeBazaarBindsItsOwnService() throws Exception {
        store = bind(new PlayBillingService(app), "ir.cafebazaar.pardakht.InAppBillingService.BIND", "com.farsitel.bazaar");
        BillingManager manager = builder().withCafeBazaar(store.publicKey(), Collections.singletonList("gem")).build();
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
