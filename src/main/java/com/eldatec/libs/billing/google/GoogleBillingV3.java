/*
 * Talks to a store's bound billing service v3. The constructor starts the bind, and
 * onServiceConnected reports whether the start succeeded; until then service is null. Listing
 * queries loop over in-app and then subscription types, and they replace the cached lists only
 * when every query succeeds. A purchase goes from buy, which launches the store screen, to
 * handleActivityResult. That hands the receipt to verify on a single background thread, which
 * posts the outcome back to the main looper before purchaseFinished runs. onDestroy stops the
 * executor and unbinds.
 */
package com.eldatec.libs.billing.google;

import android.app.*;
import android.content.*;
import android.os.*;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.eldatec.libs.billing.*;
import com.eldatec.libs.billing.internal.BaseBilling;

import org.json.JSONObject;

import java.security.*;
import java.security.spec.X509EncodedKeySpec;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BiConsumer;

/** Provider for the stores that serve the billing service v3: Google Play and Cafe Bazaar. Failed calls reach onException. */
public class GoogleBillingV3 extends BaseBilling implements ServiceConnection {

    /**
     * The billing API version passed as the first argument of every service call.
     */
    private static final int API = 3;
    /**
     * handleActivityResult ignores any result whose request code differs from the one
     * startIntentSenderForResult was given.
     */
    private static final int REQUEST_CODE = 1001;
    /**
     * Index 0 is in-app and index 1 is subscription; the loops query them in this order, so in-app
     * entries come first in both lists.
     */
    private static final String[] TYPES = {"inapp", "subs"};

    /**
     * One thread runs the receipt verifications one at a time, in request order, away from the
     * main thread that the network verifier must not block.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Verification outcomes are posted here, so listener callbacks and edits to purchases from
     * verify happen on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String packageName;
    private IInAppBillingService service;
    private PayloadBuilder payloadBuilder;
    private CustomPlayerIdProvider playerIdProvider;
    /**
     * Only one purchase is tracked. A second buy before the first result arrives overwrites these
     * fields, and the result is then attributed to the later sku.
     */
    private String pendingSku;
    private boolean pendingSubscription;

    public GoogleBillingV3(BillingManagerSettings settings, Intent bindIntent) {
        super(settings);
        packageName = context.getPackageName();
        // Read once here; setCustomPlayerIdProvider can replace it later, and verify reads the
        // current value on each call.
        playerIdProvider = (CustomPlayerIdProvider) settings.getProperty("customPlayerIdProvider");
        // When the bind cannot even start, no connection callback will ever come, so the failed
        // start is reported at once.
        if(!context.bindService(bindIntent, this, Context.BIND_AUTO_CREATE)) {
            billingStarted(false);
        }
    }

    public void setPayloadBuilder(PayloadBuilder payloadBuilder) {
        this.payloadBuilder = payloadBuilder;
    }

    public void setCustomPlayerIdProvider(CustomPlayerIdProvider playerIdProvider) {
        this.playerIdProvider = playerIdProvider;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = IInAppBillingService.Stub.asInterface(binder);
        // asInterface returns null for a null binder, so start is reported false in that case.
        billingStarted(service != null);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // With service null, the methods below fall into their catch blocks and report
        // onException, and checkIfBillingIsAvailable returns false.
        service = null;
    }

    @Override
    public boolean checkIfBillingIsAvailable() {
        try {
            // Unlike BaseBilling's cached flag, this asks the store each time, and only response 0
            // counts as supported for in-app items.
            return service != null && service.isBillingSupported(API, packageName, TYPES[0]) == 0;
        } catch(Exception e) {
            listener.onException(e);
            return false;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void updateProductsList() {
        List<ProductInfo> found = new ArrayList<>();
        try {
            Bundle query = new Bundle();
            // The same list of sku ids from the productsKey property is queried for both types.
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>((List<String>) settings.getProperty("productsKey")));
            for(String type : TYPES) {
                Bundle answer = service.getSkuDetails(API, packageName, type, query);
                log("getSkuDetails: " + answer);
                for(String details : answer.getStringArrayList("DETAILS_LIST")) {
                    JSONObject json = new JSONObject(details);
                    found.add(new ProductInfo(json.getString("productId"), json.optString("title"),
                            json.optString("description"), json.optString("price")));
                }
            }
            // This is reached only when every query succeeded; otherwise the old list stays.
            products = found;
        } catch(Exception e) {
            listener.onException(e);
        }
        // The identity check tells whether the assignment above ran: if the first getSkuDetails
        // throws, products is still the old list, so the report is false.
        listener.onProductsUpdateFinished(products == found);
    }

    /** Owned purchases replace the list; cancelled and refunded ones are reported. */
    @Override
    public void updatePurchasesList() {
        List<PurchaseInfo> owned = new ArrayList<>();
        try {
            for(String type : TYPES) {
                Bundle answer = service.getPurchases(API, packageName, type, null);
                log("getPurchases: " + answer);
                for(String data : answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
                    JSONObject json = new JSONObject(data);
                    String sku = json.getString("productId");
                    int state = json.optInt("purchaseState");
                    // A purchase in state 1 is reported as a cancel and one in state 2 as a
                    // refund, and neither is kept; any other state counts as owned, flagged as a
                    // subscription by its query type and given expiry 0.
                    if(state == 1) {
                        listener.onCancelProduct(sku);
                    } else if(state == 2) {
                        listener.onRefundProduct(sku);
                    } else {
                        owned.add(new PurchaseInfo(sku, json.optString("orderId"), json.optString("purchaseToken"),
                                type.equals(TYPES[1]), 0));
                    }
                }
            }
            purchases = owned;
        } catch(Exception e) {
            listener.onException(e);
        }
        // The same identity test as for products: true only when both types were read. Cancel and
        // refund callbacks already sent stay sent even if a later query fails.
        listener.onPurchasesUpdateFinished(purchases == owned);
    }

    /** Asks the verifier again for each subscription that the store reports. */
    @Override
    public void resetSubscriptionExpirations() {
        try {
            // Only subscriptions are re-verified. The data and signature lists are paired by
            // index, and each pair goes through verify with subscription set to true.
            Bundle answer = service.getPurchases(API, packageName, TYPES[1], null);
            List<String> data = answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            for(int i = 0; i < data.size(); i++) {
                verify(data.get(i), answer.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").get(i), true, (purchase, result) -> {
                    // On success, the entry with the same sku is swapped for the re-verified one,
                    // whose expiry comes from the verifier (0 if the sku is white-listed).
                    // remove(null) changes nothing when no entry exists. Failures produce no
                    // expiry callback.
                    if(result == PurchaseResult.SUCCESS) {
                        purchases.remove(getPurchase(purchase.getSku()));
                        purchases.add(purchase);
                        listener.onSubscriptionExpirationUpdated(purchase);
                    }
                });
            }
        } catch(Exception e) {
            listener.onException(e);
        }
    }

    @Override
    public void requestPurchase(String productId, Activity activity) {
        buy(productId, TYPES[0], activity, null);
    }

    @Override
    public void requestPurchase(String productId, Activity activity, String baseSku, Map<String, String> paramsMap) {
        buy(productId, TYPES[0], activity, extras("baseSku", baseSku, paramsMap, null));
    }

    @Override
    public void requestSubscription(String productId, Activity activity) {
        buy(productId, TYPES[1], activity, null);
    }

    @Override
    public void requestSubscription(String productId, Activity activity, String basePlanId,
                                    Map<String, String> paramsMap, String[] offerIds) {
        buy(productId, TYPES[1], activity, extras("basePlanId", basePlanId, paramsMap, offerIds));
    }

    /**
     * For example, ("baseSku", "base", {k=v}, null) gives {baseSku=base, offerIds=null, k=v}. A
     * parameter named like baseKey or "offerIds" overwrites that entry, because it is put last.
     */
    private static Bundle extras(String baseKey, String base, Map<String, String> params, String[] offerIds) {
        Bundle extras = new Bundle();
        extras.putString(baseKey, base);
        extras.putStringArray("offerIds", offerIds);
        if(params != null) {
            for(Map.Entry<String, String> param : params.entrySet()) {
                extras.putString(param.getKey(), param.getValue());
            }
        }
        return extras;
    }

    private void buy(String sku, String type, Activity activity, Bundle extras) {
        // This must be set before the screen opens, since handleActivityResult reads it when the
        // result arrives.
        pendingSku = sku;
        pendingSubscription = type.equals(TYPES[1]);
        // Without a payload builder, the store receives a null payload.
        String payload = payloadBuilder == null ? null : payloadBuilder.buildPayload(sku);
        try {
            // Calls without extras use the plain buy-intent call, and calls with extras use the
            // call that carries them.
            Bundle answer = extras == null ? service.getBuyIntent(API, packageName, sku, type, payload)
                    : service.getBuyIntentExtraParams(API, packageName, sku, type, payload, extras);
            log("getBuyIntent: " + answer);
            int code = answer.getInt("RESPONSE_CODE");
            // A refusal finishes the purchase without opening any screen; for example, code 7 for
            // an owned subscription becomes ALREADY_OWNED.
            if(code != 0) {
                purchaseFinished(sku, null, result(code));
                return;
            }
            PendingIntent buyIntent = answer.getParcelable("BUY_INTENT");
            // An empty fill-in intent and zero flags mean that the store's PendingIntent is
            // launched unchanged.
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
        } catch(Exception e) {
            listener.onException(e);
            // A thrown call gives two callbacks: the exception and then an ERROR purchase with no
            // data.
            purchaseFinished(sku, null, PurchaseResult.ERROR);
        }
    }

    /** The result of a store's response code: 1 user cancelled, 7 already owned. */
    private static PurchaseResult result(int code) {
        return code == 1 ? PurchaseResult.CANCELLED : code == 7 ? PurchaseResult.ALREADY_OWNED : PurchaseResult.ERROR;
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
        if(requestCode != REQUEST_CODE) {
            return;
        }
        // An explicit RESPONSE_CODE extra wins. Without one, RESULT_OK gives 0 and anything else
        // gives 1, and a null intent gives 1, so a dismissed screen becomes CANCELLED.
        int code = intent == null ? 1 : intent.getIntExtra("RESPONSE_CODE", resultCode == Activity.RESULT_OK ? 0 : 1);
        log("Purchase screen: " + code);
        // Copied before the asynchronous verify, so the callback reports the sku of this result
        // even if another buy changes pendingSku meanwhile.
        String sku = pendingSku;
        if(code != 0) {
            purchaseFinished(sku, null, result(code));
            return;
        }
        verify(intent.getStringExtra("INAPP_PURCHASE_DATA"), intent.getStringExtra("INAPP_DATA_SIGNATURE"),
                pendingSubscription, (purchase, result) -> purchaseFinished(sku, purchase, result));
    }

    /** A white-listed sku passes; any other needs a valid signature and, off the main thread, the verifier's yes. */
    private void verify(String data, String signature, boolean subscription, BiConsumer<PurchaseInfo, PurchaseResult> done) {
        // The provider, white list and verifier are read on the caller's thread; only the parsing,
        // signature check and server call run on the executor.
        String playerId = playerIdProvider == null ? null : playerIdProvider.getPlayerId();
        List<?> whiteList = (List<?>) settings.getProperty("skuWhiteList");
        ReceiptVerifierServer verifier = (ReceiptVerifierServer) settings.getProperty("receiptVerifier");
        executor.execute(() -> {
            try {
                JSONObject json = new JSONObject(data);
                String sku = json.getString("productId");
                // A white-listed sku gets expiry 0 with no signature check and no server call.
                // Otherwise a bad signature gives null without asking the server, and a good one
                // takes the server's answer, where null means refused.
                Long expiry = whiteList != null && whiteList.contains(sku) ? Long.valueOf(0)
                        : isSigned(data, signature) ? verifier.verify(data, signature, playerId) : null;
                PurchaseInfo purchase = new PurchaseInfo(sku, json.optString("orderId"), json.optString("purchaseToken"),
                        subscription, expiry == null ? 0 : expiry);
                // NOT_VERIFIED still passes the parsed purchase, but purchaseFinished keeps only
                // SUCCESS, so the purchase list is unchanged.
                mainHandler.post(() -> done.accept(purchase, expiry == null ? PurchaseResult.NOT_VERIFIED : PurchaseResult.SUCCESS));
            } catch(Exception e) {
                // Bad JSON or a verifier exception ends as onException plus ERROR with a null
                // purchase, both delivered on the main thread.
                mainHandler.post(() -> {
                    listener.onException(e);
                    done.accept(null, PurchaseResult.ERROR);
                });
            }
        });
    }

    /**
     * Checks a SHA1withRSA signature over the raw purchase JSON against the base64 X.509 key in
     * the publicKey property.
     */
    private boolean isSigned(String data, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                    Base64.decode((String) settings.getProperty("publicKey"), Base64.DEFAULT))));
            verifier.update(data.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch(Exception e) {
            // Any failure here, such as a missing key, bad base64 or wrong signature, yields
            // false, which verify turns into NOT_VERIFIED rather than ERROR.
            return false;
        }
    }

    @Override
    protected boolean consume(PurchaseInfo purchase) {
        try {
            // The store consumes by purchase token, and 0 means done; BaseBilling then drops the
            // purchase from the list.
            return service.consumePurchase(API, packageName, purchase.getToken()) == 0;
        } catch(Exception e) {
            listener.onException(e);
            return false;
        }
    }

    @Override
    public void onDestroy() {
        // shutdown lets queued verifications run but accepts no new tasks.
        executor.shutdown();
        context.unbindService(this);
    }
}
