package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.*;
import android.os.*;
import android.util.Base64;

import org.json.*;

import java.security.*;
import java.util.*;

/**
 * Stand-in for the store's billing service (Google Play or Cafe Bazaar), for the host to bind. It sells
 * a catalogue that the caller fills, keeps the owned purchases and signs their data with its own RSA
 * key. Its purchase screen answers "cancelled" unless setPaying(true).
 */
public class PlayBillingService extends IInAppBillingService.Stub {

    private final Context context;
    private final KeyPair keys;
    private final Map<String, JSONObject> catalogue = new HashMap<>();
    private final Map<String, JSONObject> owned = new HashMap<>();
    private boolean paying;
    private String[] pending;
    /** The extra parameters of the last buy request. */
    public Bundle lastExtras;

    public PlayBillingService(Context context) throws GeneralSecurityException {
        this.context = context;
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    public String publicKey() {
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    public void addProduct(String sku, String type, String title, String price) throws JSONException {
        catalogue.put(sku, new JSONObject().put("productId", sku).put("type", type).put("title", title).put("price", price));
    }

    public void setPaying(boolean paying) {
        this.paying = paying;
    }

    /** Sets an owned purchase's state: 1 cancelled, 2 refunded. */
    public void setPurchaseState(String sku, int state) throws JSONException {
        owned.get(sku).put("purchaseState", state);
    }

    /** The purchase screen's answer to the last buy request: the activity result's data. */
    public Intent answerPurchase() throws JSONException {
        String[] request = pending;
        pending = null;
        if(!paying || request == null) {
            return new Intent().putExtra("RESPONSE_CODE", 1);
        }
        // The purchase data lacks the packageName field that the store's purchase data includes.
        JSONObject purchase = new JSONObject().put("orderId", "order." + System.nanoTime()).put("productId", request[0])
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0).put("developerPayload", request[2])
                .put("purchaseToken", "token." + System.nanoTime()).putOpt("autoRenewing", request[1].equals("subs") ? true : null);
        owned.put(request[0], purchase);
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase.toString())
                .putExtra("INAPP_DATA_SIGNATURE", sign(purchase.toString()));
    }

    private String sign(String data) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(keys.getPrivate());
            signature.update(data.getBytes());
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch(GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Bundle answer(int code, String key, ArrayList<String> list) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        bundle.putStringArrayList(key, list);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Any version but 3 gets code 3, billing unavailable, in this stub, whereas the store also
        // supports later versions such as 6, which getBuyIntentExtraParams needs.
        return apiVersion == 3 ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
        ArrayList<String> details = new ArrayList<>();
        for(String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if(catalogue.containsKey(sku) && type.equals(catalogue.get(sku).optString("type"))) {
                // Each detail holds only productId, type, title and price, while the store's
                // details also carry fields such as description and price_amount_micros.
                details.add(catalogue.get(sku).toString());
            }
        }
        return answer(0, "DETAILS_LIST", details);
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return getBuyIntentExtraParams(apiVersion, packageName, sku, type, developerPayload, null);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
                                          String developerPayload, Bundle extraParams) {
        if(owned.containsKey(sku) || !catalogue.containsKey(sku)) {
            return answer(owned.containsKey(sku) ? 7 : 4, "", null);
        }
        lastExtras = extraParams;
        pending = new String[]{sku, type, developerPayload};
        Bundle bundle = answer(0, "", null);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, new Intent(sku), PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for(JSONObject purchase : owned.values()) {
            if(type.equals(catalogue.get(purchase.optString("productId")).optString("type"))) {
                data.add(purchase.toString());
                signatures.add(sign(purchase.toString()));
            }
        }
        // The continuationToken argument is ignored and no INAPP_PURCHASE_ITEM_LIST or
        // continuation token is returned, unlike the store, so every matching purchase comes back
        // in one bundle.
        Bundle bundle = answer(0, "INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for(JSONObject purchase : owned.values()) {
            if(purchase.optString("purchaseToken").equals(purchaseToken)) {
                owned.remove(purchase.optString("productId"));
                return 0;
            }
        }
        return 8;
    }
}
