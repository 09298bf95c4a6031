/*
 * Robolectric tests that build the manager through its builder, with the test class as the
 * listener, so that every callback becomes a text line in events and assertions compare those
 * lines. The Google tests bind a PlayBillingService object under the store's bind intent and point
 * TfgReceiptVerifierServer at a ReceiptServer through the system property. Because verification
 * results are posted to the main looper, await idles the looper until the expected line appears.
 */
package com.eldatec.libs.billing;

import android.app.*;
import android.content.*;
import android.os.*;

import com.android.vending.billing.PlayBillingService;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.billing.google.TfgReceiptVerifierServer;
import com.eldatec.server.ReceiptServer;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Builds managers as an activity does, with the stores' stand-ins, and records each callback as a line. */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest implements BillingListener {

    /**
     * Also forms the Play bind action when ".billing.InAppBillingService.BIND" is appended, which
     * is exactly the factory's intent.
     */
    static final String PLAY = "com.android.vending";
    final Application app = RuntimeEnvironment.getApplication();
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Lines look like "purchase gem SUCCESS" or "consume vip false".
     */
    final List<String> events = new ArrayList<>();
    /**
     * Kept across google() calls: when a test binds its own store first, google() reuses it
     * instead of binding the default one.
     */
    PlayBillingService store;
    ReceiptServer server;

    @After
    public void tearDown() {
        // Only google() creates a server, so other tests have none to stop.
        if(server != null) {
            server.stop();
        }
    }

    BillingManager.Builder builder() {
        // Both the listener and the analytics are given here, because the first test expects build
        // to throw without either of them.
        return BillingManager.init(activity).withListener(this).withAnalytics(new AnalyticsManager());
    }

    BillingManager xiaomi() {
        // gem goes in the first list and vip in the second, so only gem is consumable.
        return builder().withXiaomi("app1", "key1", Collections.singletonList(new ProductInfo("gem", "Gem", "A gem", "1")),
                Collections.singletonList(new ProductInfo("vip", "VIP", "No ads", "2"))).build();
    }

    /** Binds the Play store stand-in, selling gem and the subscription vip, as the host does. */
    void bind(PlayBillingService service, String action, String packageName) throws Exception {
        store = service;
        store.addProduct("gem", "inapp", "Gem", "1");
        store.addProduct("vip", "subs", "VIP", "2");
        // Makes bindService with this exact action and package connect to the store object, which
        // GoogleBillingV3's constructor then receives in onServiceConnected.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setPackage(packageName),
                new ComponentName(packageName, "Billing"), store);
    }

    /** A Google manager on the store, whose receipts the receipt server stand-in checks; gem is white-listed. */
    BillingManager google(BillingManager.Builder builder, String publicKey) throws Exception {
        if(store == null) {
            bind(new PlayBillingService(app), PLAY + ".billing.InAppBillingService.BIND", PLAY);
        }
        server = new ReceiptServer(store.publicKey());
        // TfgReceiptVerifierServer reads the property at each verification, so the server from the
        // latest google() call answers.
        System.setProperty(TfgReceiptVerifierServer.URL_PROPERTY, server.url());
        // With null, the store's own key verifies its signatures; another key makes every
        // non-white-listed receipt NOT_VERIFIED. gem is always white-listed here.
        BillingManager manager = builder.withGoogle(publicKey == null ? store.publicKey() : publicKey,
                Collections.singletonList("gem")).withProducts(Arrays.asList("gem", "vip")).build();
        // Start is reported only after the asynchronous service connection, so it must be awaited
        // before use.
        await("started");
        return manager;
    }

    /** Runs the main looper until the last line starts with the prefix, for five seconds at most. */
    String await(String prefix) throws InterruptedException {
        // 500 rounds of 10 ms; each idle runs any verification result posted to the main looper
        // since the last round.
        for(int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if(!events.isEmpty() && events.get(events.size() - 1).startsWith(prefix)) {
                return events.get(events.size() - 1);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No " + prefix + " in " + events);
    }

    /** Answers the purchase screen as the app's activity does. */
    String answer(BillingManager manager, int resultCode, String prefix) throws Exception {
        // Reuses the request code of the last launched intent sender, so it matches the provider's
        // code, and passes the store's purchase result intent.
        manager.handleActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, resultCode, store.answerPurchase());
        return await(prefix);
    }

    String buy(BillingManager manager, String sku) throws Exception {
        store.setPaying(true);
        manager.requestPurchase(sku, activity);
        // -1 is Activity.RESULT_OK.
        return answer(manager, -1, "purchase " + sku);
    }

    @Test
    public void buildsTheManagerOrSaysWhatIsMissing() {
        // Building registers the manager as the instance that getInstance returns.
        assertSame(xiaomi(), BillingManager.getInstance());
        // Missing listener, then missing analytics, then no store, then two stores; the last one
        // throws at withGoogle, before build.
        assertThrows(IllegalStateException.class, () -> BillingManager.init(app).withAnalytics(new AnalyticsManager()).withAmazon().build());
        assertThrows(IllegalStateException.class, () -> BillingManager.init(app).withListener(this).withAmazon().build());
        assertThrows(IllegalStateException.class, () -> builder().build());
        assertThrows(IllegalStateException.class, () -> builder().withAmazon().withGoogle("key", null));
        // Amazon gets no provider from the factory, yet the manager still builds and keeps the
        // paying flag it was given.
        assertFalse(builder().withPayingUser(false).withAmazon().build().isPayingUser());
    }

    @Test
    public void eachListenerHearsEachCallbackOnceAndMayRemoveItself() {
        BillingManager manager = xiaomi();
        for(int i = 0; i < 2; i++) {
            // The remover subclasses the test, so it would record into its own events; it writes
            // to the outer list explicitly.
            BillingListener remover = new BillingManagerTest() {
                @Override
                public void onProductsUpdateFinished(boolean success) {
                    BillingManagerTest.this.events.add("removed");
                    manager.removeListener(this);
                }
            };
            // Each remover is added twice, to show that duplicates are ignored.
            manager.addListener(remover);
            manager.addListener(remover);
        }
        manager.updateProductsList();
        manager.updateProductsList();
        // First update: the outer "products true" plus one "removed" per remover, which is 3;
        // second update: only "products true", giving 4, the last at index 3.
        assertEquals(4, events.size());
        assertEquals("products true", events.get(3));
    }

    @Test
    public void xiaomiPaysOnlyAfterLoginMakingAPayingUserThenConsumesOnlyConsumables() {
        BillingManager manager = xiaomi();
        manager.setPayingUser(false);
        // Before login, the expected result is "purchase null ERROR".
        manager.requestPurchase("gem", activity);
        manager.logOnMiCenter();
        assertTrue(manager.checkIfBillingIsAvailable());
        manager.updateProductsList();
        // The SDK is not paying yet, so this attempt ends CANCELLED.
        manager.requestPurchase("gem", activity);
        MiCommplatform.getInstance().setPaying(true);
        manager.requestPurchase("gem", activity);
        manager.requestSubscription("vip", activity, "monthly", null);
        manager.updatePurchasesList();
        // BaseBilling's version reports the stored vip expiry, which is 0.
        manager.resetSubscriptionExpirations();
        manager.consumeProduct("vip");
        manager.consumeProduct("gem");
        assertEquals("[purchase null ERROR, started true, products true, purchase null CANCELLED, purchase gem SUCCESS, "
                + "purchase vip SUCCESS, purchases true, expiry vip 0, consume vip false, consume gem true]", events.toString());
        // A freshly built manager still reports the paying user that the earlier gem success
        // marked.
        assertTrue(xiaomi().isPayingUser());
        // Broadcasts 0 and 1 are the error and the cancel, so index 2 is gem's success.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(2);
        assertEquals("gem SUCCESS", broadcast.getStringExtra("sku") + " " + broadcast.getStringExtra("result"));
        assertTrue(ShadowLog.getLogsForTag("AnalyticsManager").get(2).msg.contains("is_paying_user=true"));
    }

    @Test
    public void googleStartsListsBuysOwnsAndConsumes() throws Exception {
        BillingManager manager = google(builder().withPayloadBuilder(sku -> "for " + sku).withCustomPlayerId(() -> "player1"), null);
        assertTrue(manager.checkIfBillingIsAvailable());
        manager.updateProductsList();
        // vip is at index 1 because in-app details are queried before subscriptions.
        assertEquals("VIP", manager.getProductsList().get(1).getTitle());
        manager.requestPurchase("gem", activity, "base", Collections.singletonMap("k", "v"));
        assertEquals("base v", store.lastExtras.getString("baseSku") + " " + store.lastExtras.getString("k"));
        // The store was not set to pay, and with result code 0 the expected line is a cancel with
        // a null purchase.
        answer(manager, 0, "purchase null CANCELLED");
        buy(manager, "vip");
        // vip is not white-listed, so the server was asked, and it received the custom player id.
        assertEquals("player1", server.lastPlayerId);
        // The payload "for vip" made by the payload builder reached the store's purchase record.
        assertTrue(store.getPurchases(3, "", "subs", null).toString().contains("for vip"));
        manager.updatePurchasesList();
        // vip is already owned, so the buy intent is refused with ALREADY_OWNED and no screen
        // opens.
        manager.requestSubscription("vip", activity);
        manager.consumeProduct("vip");
        // The first consume removed vip, so the second finds nothing and reports false.
        manager.consumeProduct("vip");
        assertEquals("[started true, products true, purchase null CANCELLED, purchase vip SUCCESS, purchases true, "
                + "purchase null ALREADY_OWNED, consume vip true, consume vip false]", events.toString());
    }

    @Test
    public void onlyAWhiteListedSkuPassesABadSignatureOrAVerifierRefusal() throws Exception {
        // The public key of another PlayBillingService instance makes this store's signatures
        // fail.
        BillingManager manager = google(builder(), new PlayBillingService(app).publicKey());
        assertEquals("purchase vip NOT_VERIFIED", buy(manager, "vip"));
        // gem passes in spite of the bad signature, because it is white-listed.
        assertEquals("purchase gem SUCCESS", buy(manager, "gem"));
        // A verifier that refuses every receipt, while the key is valid again.
        manager = google(((BillingManager.InternalBuilder) builder()).withReceiptVerifierServer((data, signature, player) -> null), null);
        store.addProduct("sword", "inapp", "Sword", "3");
        assertEquals("purchase sword NOT_VERIFIED", buy(manager, "sword"));
        // A NOT_VERIFIED purchase is never kept.
        assertNull(manager.getPurchase("sword"));
    }

    @Test
    public void subscriptionsExpireAndPurchasesMayBeCancelledOrRefunded() throws Exception {
        BillingManager manager = google(builder(), null);
        store.setPaying(true);
        manager.requestSubscription("vip", activity, "monthly", null, new String[]{"offer"});
        assertEquals("offer", store.lastExtras.getStringArray("offerIds")[0]);
        answer(manager, -1, "purchase vip SUCCESS");
        long expiry = manager.getPurchase("vip").getSubscriptionExpireTime();
        // The server's expiry is more than 29 days ahead.
        assertTrue(expiry > System.currentTimeMillis() + 29L * 24 * 3600 * 1000);
        manager.resetSubscriptionExpirations();
        // Re-verification reports the same expiry that the purchase got.
        assertEquals("expiry vip " + expiry, await("expiry"));
        buy(manager, "gem");
        store.setPurchaseState("gem", 1);
        // Purchase state 1 makes gem a cancel, and state 2 makes vip a refund.
        store.setPurchaseState("vip", 2);
        manager.updatePurchasesList();
        // Events 0 to 3 are start, vip success, vip expiry and gem success, so indices 4 to 6 are
        // the cancel, the refund and the update; neither purchase stays owned.
        assertEquals("[cancel gem, refund vip, purchases true]", events.subList(4, 7).toString());
        assertTrue(manager.getPurchases().isEmpty());
    }

    @Test
    public void cafeBazaarBindsItsOwnService() throws Exception {
        // The same action and package as the factory's Cafe Bazaar intent.
        bind(new PlayBillingService(app), "ir.cafebazaar.pardakht.InAppBillingService.BIND", "com.farsitel.bazaar");
        BillingManager manager = builder().withCafeBazaar(store.publicKey(), Collections.singletonList("gem")).build();
        await("started true");
        // gem is white-listed, so no verifier server is needed, and google() is never called here.
        assertEquals("purchase gem SUCCESS", buy(manager, "gem"));
    }

    @Test
    public void storeFailuresReachOnExceptionAndDebugLogsTheStore() throws Exception {
        // Only getSkuDetails fails; the other store calls behave normally.
        bind(new PlayBillingService(app) {
            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) throws RemoteException {
                throw new RemoteException("store down");
            }
        }, PLAY + ".billing.InAppBillingService.BIND", PLAY);
        // The store is already bound, so google() skips its own bind.
        BillingManager manager = google(builder().withDebug(true), null);
        manager.updateProductsList();
        manager.updatePurchasesList();
        // The product list was never replaced, hence "products false", while the purchase query
        // still succeeds.
        assertEquals("[started true, exception store down, products false, purchases true]", events.toString());
        // Debug mode logs the store answers under the provider's class tag.
        assertFalse(ShadowLog.getLogsForTag("GoogleBillingV3").isEmpty());
        manager.onDestroy();
        // onDestroy unbinds the one connection that the constructor made.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Override
    public void onBillingStarted(boolean success) {
        events.add("started " + success);
    }

    @Override
    public void onProductsUpdateFinished(boolean success) {
        events.add("products " + success);
    }

    @Override
    public void onPurchasesUpdateFinished(boolean success) {
        events.add("purchases " + success);
    }

    @Override
    public void onPurchaseFinished(PurchaseInfo purchase, PurchaseResult result) {
        // A null purchase prints as "null", giving lines like "purchase null CANCELLED".
        events.add("purchase " + (purchase == null ? null : purchase.getSku()) + " " + result);
    }

    @Override
    public void onConsumeFinished(ConsumeInfo consume, boolean success) {
        events.add("consume " + consume.getSku() + " " + success);
    }

    @Override
    public void onCancelProduct(String sku) {
        events.add("cancel " + sku);
    }

    @Override
    public void onRefundProduct(String sku) {
        events.add("refund " + sku);
    }

    @Override
    public void onException(Exception e) {
        events.add("exception " + e.getMessage());
    }

    @Override
    public void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo) {
        // The expiry is printed as the raw number, 0 for items without one.
        events.add("expiry " + purchaseInfo.getSku() + " " + purchaseInfo.getSubscriptionExpireTime());
    }
}
