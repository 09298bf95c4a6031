/*
 * Fronts one in-app billing implementation with a process-wide singleton that passes every
 * purchase, subscription, product and consume call to the IBilling chosen at build time, and does
 * nothing or returns empty results when that implementation is null. Setup starts with init, which
 * returns an InternalBuilder: the caller picks exactly one provider, adds at least one listener
 * and an AnalyticsManager, then calls build. build wraps the shared ListenersWrapper in a
 * BroadcastBillingListener, has BillingManagerFactory create the implementation, and constructs
 * the manager, which becomes the instance getInstance returns. The paying-user flag is kept in
 * memory, mirrored in private SharedPreferences and reported in analytics headers.
 */
package com.eldatec.libs.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.eldatec.libs.analytics.AnalyticsHeaderModifier;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.billing.google.GoogleBillingV3;
import com.eldatec.libs.billing.google.ReceiptVerifierServer;
import com.eldatec.libs.billing.google.TfgReceiptVerifierServer;
import com.eldatec.libs.billing.internal.ConsumeOperation;
import com.eldatec.libs.billing.utils.BroadcastBillingListener;
import com.eldatec.libs.billing.xiaomi.XiaomiBilling;
import com.eldatec.libs.core.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Billing's entry point.
 * Use the Builder returned by {@code init} to create and set up the billing provider.
 */
public class BillingManager {

    /** SharedPrefs file to save the paying user flag */
    static final String PREFS_NAME = "bm";

    /** Flag to know if the user has already paid */
    static final String PREF_PAYING_USER = "pu";

    /**
     * Forwards every billing callback to all the registered listeners.
     * Listeners are added with {@code addListener()} and removed with {@code removeListener()}.
     */
    private static class ListenersWrapper implements BillingListener {

        /**
         * A HashSet, so adding a listener that is already present (by its equals) has no effect,
         * and each listener gets one call per event in no fixed order.
         */
        private final Set<BillingListener> listeners;

        private ListenersWrapper() {
            this.listeners = new HashSet<>();
        }

        /**
         * Null listeners are logged and ignored rather than stored, so the callback loops can call
         * every member without a null check.
         */
        private void add(BillingListener listener) {
            if(listener == null) {
                Logger.log(this, "Tried to add a null listener");
                return;
            }
            listeners.add(listener);
        }

        /**
         * Returns true only when a non-null listener was present and has now been removed; a null
         * or unknown listener leaves the set unchanged and gives false.
         */
        private boolean remove(BillingListener listener) {
            if(listener == null || !listeners.contains(listener)) {
                return false;
            }
            listeners.remove(listener);
            return true;
        }

        /**
         * A listener that throws ends the loop, so listeners after it in that copy do not get the
         * event.
         */
        @Override
        public void onProductsUpdateFinished(boolean success) {
            // Every callback iterates a copy, so a callback may add or remove listeners.
            for(BillingListener l : new ArrayList<>(listeners)) {
                l.onProductsUpdateFinished(success);
            }
        }

        @Override
        public void onPurchasesUpdateFinished(boolean success) {
            for(BillingListener l : new ArrayList<>(listeners)) {
                l.onPurchasesUpdateFinished(success);
            }
        }

        @Override
        public void onBillingStarted(boolean success) {
            for(BillingListener l : new ArrayList<>(listeners)) {
                l.onBillingStarted(success);
            }
        }

        @Override
        public void onPurchaseFinished(PurchaseInfo purchase, PurchaseResult result) {
            for(BillingListener l : new ArrayList<>(listeners)) {
                l.onPurchaseFinished(purchase, result);
            }
        }

        @Override
        public void onConsumeFinished(ConsumeInfo consume, boolean success) {
            for(BillingListener l : new ArrayList<>(listeners)) {
                l.onConsumeFinished(consume, success);
            }
        }

        @Override
        public void onCancelProduct(String sku) {
            for(BillingListener l : new ArrayList<>(listeners)) {
                l.onCancelProduct(sku);
            }
        }

        @Override
        public void onRefundProduct(String sku) {
            for(BillingListener l : new ArrayList<>(listeners)) {
                l.onRefundProduct(sku);
            }
        }

        @Override
        public void onException(Exception e) {
            for(BillingListener l : new ArrayList<>(listeners)) {
                l.onException(e);
            }
        }

        @Override
        public void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo) {
            for(BillingListener l : new ArrayList<>(listeners)) {
                l.onSubscriptionExpirationUpdated(purchaseInfo);
            }
        }
    }

    /**
     * The current implementation being used.
     */
    private final IBilling billing;
    /**
     * This is the same wrapper the Builder filled and handed to the BroadcastBillingListener, so
     * addListener and removeListener change who receives events from the running implementation.
     */
    private ListenersWrapper listenersWrapper;
    /**
     * In-memory copy of the flag; setPayingUser keeps it in step with the stored preference, and
     * the analytics header reads it on every edit.
     */
    private boolean payingUser;
    private final SharedPreferences sharedPrefs;
    /**
     * Assigned by the constructor, so each build() replaces the instance that getInstance returns;
     * init only logs when one already exists.
     */
    private static BillingManager instance;

    /**
     * Private constructor.
     */
    private BillingManager(Context context, IBilling billing, @Nullable Boolean userPay, @NonNull ListenersWrapper listenersWrapper) {
        // billing may be null; every forwarding method below checks for that before delegating.
        this.billing = billing;
        this.sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.listenersWrapper = listenersWrapper;

        // A null userPay means the builder never called withPayingUser, so the stored value wins,
        // or false on first run; a non-null value overwrites the stored one through setPayingUser,
        // which needs sharedPrefs assigned above.
        if(userPay == null) {
            // Get that value from preferences
            payingUser = sharedPrefs.getBoolean(PREF_PAYING_USER, false);
        } else {
            // Save the value passed here on the preferences
            setPayingUser(userPay);
        }
        instance = this;
    }

    public void addListener(BillingListener billingListener) {
        listenersWrapper.add(billingListener);
    }

    public boolean removeListener(BillingListener billingListener) {
        return listenersWrapper.remove(billingListener);
    }

    /**
     * Gives false when there is no implementation, without asking anything else.
     */
    public boolean checkIfBillingIsAvailable() {
        return billing != null && billing.checkIfBillingIsAvailable();
    }

    public void requestPurchase(String productId, Activity activity) {
        if(billing != null) {
            billing.requestPurchase(productId, activity);
        }
    }

    /**
     * Passes the base SKU and extra parameters through unchanged; their meaning is left to the
     * implementation.
     */
    public void requestPurchase(String productId, Activity activity, String baseSku, Map<String, String> paramsMap) {
        if(billing != null) {
            billing.requestPurchase(productId, activity, baseSku, paramsMap);
        }
    }

    public void consumeProduct(String sku) {
        if(billing != null) {
            // Each call wraps the SKU in a new ConsumeOperation; nothing is returned here.
            billing.consumeProduct(new ConsumeOperation(sku));
        }
    }

    public void requestSubscription(String productId, Activity activity) {
        if(billing != null) {
            billing.requestSubscription(productId, activity);
        }
    }

    public void requestSubscription(String productId, Activity act, String basePlanId,
                                    Map<String, String> paramsMap, String[] offerIds) {
        if(billing != null) {
            billing.requestSubscription(productId, act, basePlanId, paramsMap, offerIds);
        }
    }

    /**
     * Passes null offerIds to the five-argument version, so all handling of a missing offer list
     * happens there and in the implementation.
     */
    public void requestSubscription(String productId, Activity act, String basePlanId,
                                    Map<String, String> paramsMap) {
        requestSubscription(productId, act, basePlanId, paramsMap, null);
    }

    public void resetSubscriptionExpirations() {
        Logger.log(this, "Checking null");
        if(billing != null) {
            Logger.log(this, "Calling reset subscription NOT NULL");

            billing.resetSubscriptionExpirations();
        }
    }

    public void updateProductsList() {
        if(billing != null) {
            billing.updateProductsList();
        }
    }

    public void updatePurchasesList() {
        if(billing != null) {
            billing.updatePurchasesList();
        }
    }

    /**
     * Returns a new empty list rather than null when there is no implementation, so callers can
     * iterate without a check; the implementation's list is returned as is.
     */
    public List<ProductInfo> getProductsList() {
        if(billing != null) {
            return billing.getProductsList();
        }
        return new ArrayList<>();
    }

    public List<PurchaseInfo> getPurchases() {
        if(billing != null) {
            return billing.getPurchases();
        }
        return new ArrayList<>();
    }

    /**
     * Unlike the list getters, this gives null when there is no implementation.
     */
    public ProductInfo getProduct(String skuToFind) {
        if(billing != null) {
            return billing.getProduct(skuToFind);
        }
        return null;
    }

    /**
     * Acts only when the implementation is the type checked here; for any other implementation,
     * and for null, the call does nothing.
     */
    public void logOnMiCenter() {
        if(billing instanceof XiaomiBilling) {
            ((XiaomiBilling) billing).authenticateOnMiCenter();
        }
    }

    /**
     * Passes the request code, result code and intent on unchanged; with no implementation the
     * result is dropped.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
        if(billing != null) {
            billing.handleActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Any exception thrown while the implementation shuts down is caught and discarded, so this
     * method does not throw it on.
     */
    public void onDestroy() {
        if(billing != null) {
            try {
                billing.onDestroy();
            }catch (Exception e) {
                //EMPTY
            }
        }
    }

    /**
     * This method will return the purchased product with the id supplied if there's any. It returns null otherwise.
     *
     * @return The purchased product, if available, or null.
     */
    public PurchaseInfo getPurchase(String sku) {
        if(billing != null)
            return billing.getPurchase(sku);

        return null;
    }

    /**
     * Method to set the PayloadBuilder.
     *
     * @param payloadBuilder payload builder that will create the payload used when
     *                       creating the order at google
     */
    public void setPayloadBuilder(PayloadBuilder payloadBuilder) {
        // instanceof is also false for null, so a missing implementation throws here too; build()
        // checks the provider type first so it never reaches this throw.
        if(!(billing instanceof GoogleBillingV3))
            throw new UnsupportedOperationException("The custom payload feature only works with Google");

        ((GoogleBillingV3) billing).setPayloadBuilder(payloadBuilder);
    }

    /**
     * Method to set a custom playerId provider.
     */
    public void setCustomPlayerIdProvider(CustomPlayerIdProvider playerIdProvider) {
        // Same rule as setPayloadBuilder: any implementation other than GoogleBillingV3, null
        // included, throws.
        if(!(billing instanceof GoogleBillingV3))
            throw new UnsupportedOperationException("The custom player id feature only works with Google");

        ((GoogleBillingV3) billing).setCustomPlayerIdProvider(playerIdProvider);
    }

    /**
     * Returns a value that is true if the user has bought before, false if they've never bought anything.
     *
     * @return true if the user has bought before, false otherwise.
     */
    public boolean isPayingUser() {
        return payingUser;
    }

    /**
     * Sets the paying user flag to the given value.
     *
     * @param payingUser set it to true if it's a paying user, false otherwise.
     */
    public void setPayingUser(boolean payingUser) {
        // Memory is updated first and the preference is written with apply(), which commits in the
        // background, so isPayingUser shows the new value at once.
        this.payingUser = payingUser;
        sharedPrefs.edit().putBoolean(PREF_PAYING_USER, payingUser).apply();
    }

    /**
     * Initialize the billing manager.
     *
     * @return a builder to create and customize the final billingManager
     */
    public synchronized static Builder init(Context context) {
        // A second call is only logged; it still returns a new builder, and building that builder
        // replaces the singleton.
        if(instance != null) {
            Logger.log(null, "BillingManager.init is being called more than once.");
        }
        // Returns an InternalBuilder typed as Builder; callers must cast to reach
        // withReceiptVerifierServer.
        return new InternalBuilder(context);
    }

    /**
     * Retrieves the singleton instance of the BillingManager. If you haven't used the BillingManager.init() method before, this method will throw an exception.
     *
     * @return The application-wide instance of the billing manager.
     */
    public static BillingManager getInstance() {
        // Throws instead of returning null until some build() has run the constructor.
        if(instance == null) throw new IllegalStateException("You must init the support manager module before calling this method. Start by calling BillingManager.init(context).");
        return instance;
    }

    /**
     * Chained multi-parametric configurable builder to create and setup all the infrastructure to work.
     */
    public static class Builder {

        private final Context context;
        /**
         * Stays null until the first non-null withListener call; build() requires it.
         */
        private ListenersWrapper listenersWrapper;
        private AnalyticsManager analyticsManager;
        /**
         * Boxed so that null can mean not set, which tells the constructor to load the stored flag
         * instead.
         */
        private Boolean payingUser;
        private PayloadBuilder payloadBuilder;
        /**
         * Package-visible so that InternalBuilder can store the receipt verifier property.
         */
        BillingManagerSettings billingManagerSettings;

        /**
         * @param context to use
         */
        public Builder(Context context) {
            if(context == null) throw new IllegalArgumentException("Context cannot be null");
            this.context = context;
            // Settings start with no provider type; the provider methods select one.
            billingManagerSettings = new BillingManagerSettings(null, context);
        }

        public Builder withAnalytics(AnalyticsManager analyticsManager) {

            this.analyticsManager = analyticsManager;
            // Also puts a BillingAnalytics around the manager into the settings; a null argument
            // is not rejected here, but build() then fails.
            billingManagerSettings.setBillingAnalytics(new BillingAnalytics(analyticsManager));
            return this;
        }

        /**
         * Null listeners are skipped without error, so a builder that only ever got null still
         * fails in build().
         */
        public Builder withListener(BillingListener listener) {
            if(listener != null) {
                if (listenersWrapper == null) {
                    listenersWrapper = new ListenersWrapper();
                }
                listenersWrapper.add(listener);
            }
            return this;
        }

        public Builder withProducts(List<String> productsKey) {
            billingManagerSettings.putProperty("productsKey", productsKey);
            return this;
        }

        /**
         * @param base64EncodedPublicKey
         * @param skuWhiteList           white list
         */
        public Builder withGoogle(String base64EncodedPublicKey, List<String> skuWhiteList) {
            // Throws if a provider was already chosen, so only one provider method can be called
            // per builder.
            checkManagerAlreadySelected();
            billingManagerSettings.selectGoogle();
            billingManagerSettings.putProperty("publicKey", base64EncodedPublicKey);
            billingManagerSettings.putProperty("skuWhiteList", skuWhiteList);

            // The default verifier is added only when none is set, so a verifier given earlier
            // through withReceiptVerifierServer is kept, and one given later overwrites this
            // default.
            if(billingManagerSettings.getProperty("receiptVerifier") == null) {
                billingManagerSettings.putProperty("receiptVerifier", new TfgReceiptVerifierServer());
            }

            return this;
        }

        /**
         * @param base64EncodedPublicKey
         * @param skuWhiteList           white list
         */
        public Builder withCafeBazaar(String base64EncodedPublicKey, List<String> skuWhiteList) {
            checkManagerAlreadySelected();
            billingManagerSettings.selectCafeBazaar();
            billingManagerSettings.putProperty("publicKey", base64EncodedPublicKey);
            billingManagerSettings.putProperty("skuWhiteList", skuWhiteList);

            // Same default-verifier rule as withGoogle.
            if(billingManagerSettings.getProperty("receiptVerifier") == null) {
                billingManagerSettings.putProperty("receiptVerifier", new TfgReceiptVerifierServer());
            }

            return this;
        }

        /**
         * Selects this provider with no key, whitelist or default receipt verifier.
         */
        public Builder withAmazon() {
            checkManagerAlreadySelected();
            billingManagerSettings.selectAmazon();

            return this;
        }

        /**
         * A non-null type means some provider method has already run.
         */
        private void checkManagerAlreadySelected() {
            if (billingManagerSettings.getType() != null) throw new IllegalStateException("Cannot use multiple billing providers");
        }

        public Builder withPayingUser(boolean isPayingUser) {
            payingUser = isPayingUser;
            return this;
        }

        public Builder withDebug(boolean debug) {
            billingManagerSettings.setDebug(debug);
            return this;
        }

        public Builder withPayloadBuilder(PayloadBuilder payloadBuilder) {
            // Only stored here; build() applies it, and only when the selected type is GOOGLE,
            // otherwise it is ignored.
            this.payloadBuilder = payloadBuilder;
            return this;
        }

        public Builder withCustomPlayerId(CustomPlayerIdProvider playerIdProvider) {

            // Stored as a settings property for the factory, unlike
            // BillingManager.setCustomPlayerIdProvider, which requires the GoogleBillingV3
            // implementation.
            billingManagerSettings.putProperty("customPlayerIdProvider", playerIdProvider);
            return this;
        }

        /**
         * Builds the {@code BillingManager} with the given parameters, setting up all the necessary listeners and objects.
         *
         * @return A new billing manager, configured with the given parameters.
         */
        public BillingManager build() {
            // The three checks run in this order, so the first missing piece decides the exception
            // message.
            if(listenersWrapper == null) {throw new IllegalStateException("BillingListener required. Please call withListener().");}
            if(analyticsManager == null) {throw new IllegalStateException("AnalyticsManager required. Please call withAnalytics().");}
            if(billingManagerSettings.getType() == null) {throw new IllegalStateException("No billing provider specified. You need to call either withGoogle() or withAmazon().");}

            // The broadcast listener wraps the same ListenersWrapper the manager keeps, and it is
            // placed in the settings before the factory runs, so the implementation reports
            // through it.
            BroadcastBillingListener broadcastBillingListener = new BroadcastBillingListener(context, listenersWrapper);
            billingManagerSettings.setBillingListener(broadcastBillingListener);
            final IBilling billing = BillingManagerFactory.createBillingManager(billingManagerSettings);
            // payingUser may still be null here, which means load from preferences; this
            // constructor also sets the singleton.
            final BillingManager billingManager = new BillingManager(context, billing, payingUser, listenersWrapper);
            // Applied after construction through setPayloadBuilder; the GOOGLE check avoids its
            // UnsupportedOperationException for other providers.
            if(payloadBuilder != null && billingManagerSettings.getType().equals(BillingManagerFactory.BillingManagerType.GOOGLE)) {
                billingManager.setPayloadBuilder(payloadBuilder);
            }
            // The modifier holds the manager and calls isPayingUser on every header edit, so a
            // later setPayingUser(true) makes "is_paying_user" read "true" in the next header.
            analyticsManager.addHeaderModifier(new AnalyticsHeaderModifier() {
                @Override
                public void editHeader(Map<String, String> headerMap) {
                    headerMap.put("is_paying_user", String.valueOf(billingManager.isPayingUser()));
                }
            });
            // Done last, once the manager is fully built, so the listener is linked to a complete
            // object.
            broadcastBillingListener.setBillingManager(billingManager);
            return billingManager;
        }

        /**
         * Selects this provider with an app id and key; the in-app list goes under the consumables
         * key and the subscription list under the non-consumables key.
         */
        public Builder withXiaomi(String appId, String publicKey, List<ProductInfo> inAppProductInfo, List<ProductInfo> subsProductInfo) {
            checkManagerAlreadySelected();
            billingManagerSettings.selectXiaomi();
            billingManagerSettings.putProperty("appId", appId);
            billingManagerSettings.putProperty("publicKey", publicKey);
            billingManagerSettings.putProperty("xiaomiConsumables", inAppProductInfo);
            billingManagerSettings.putProperty("xiaomiNonConsumables", subsProductInfo);

            return this;
        }
    }

    /**
     * The same as Builder, except withReceiptVerifierServer is visible.
     */
    public static class InternalBuilder extends Builder {
        /**
         * Adds only withReceiptVerifierServer; init returns this type.
         */
        public InternalBuilder(Context context) {
            super(context);
        }

        /**
         * @param receiptVerifierServer the server to use as receipt verifier
         */
        public InternalBuilder withReceiptVerifierServer(ReceiptVerifierServer receiptVerifierServer) {
            // Overwrites any verifier already stored; since provider methods add their default
            // only when none is set, calling this before or after them gives the same result.
            billingManagerSettings.putProperty("receiptVerifier", receiptVerifierServer);
            return this;
        }
    }
}
