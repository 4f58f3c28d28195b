// Stand-in for the in-app billing helper (a billing service, not rebuilt here): a small
// in-process store. It lists the products put on it, keeps the owned purchases in the device's
// preferences and answers its purchase screen unpaid (user cancelled), unless a test has set it
// paid. Purchases are not signed, so the public key is not used.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    static final Map<String, SkuDetails> sStoreProducts = new HashMap<String, SkuDetails>();
    static boolean sPaid;

    final Context mContext;
    boolean mSetupDone;
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;
    String mPurchaseSku;
    String mPurchasePayload;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Puts a product, in the store's JSON, on the store's list. */
    public static void addStoreProduct(String skuDetailsJson) throws JSONException {
        SkuDetails details = new SkuDetails(skuDetailsJson);
        sStoreProducts.put(details.getSku(), details);
    }

    /** Tests only: whether the purchase screen is paid. */
    public static void setStorePaid(boolean paid) {
        sPaid = paid;
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
    }

    SharedPreferences ownedPurchases() {
        return mContext.getSharedPreferences("com.android.vending.billing.owned", Context.MODE_PRIVATE);
    }

    /**
     * In this stub, the listener gets success at once and no billing service is bound; the in-app
     * billing helper binds to the service and calls the listener only once it connects.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        mSetupDone = true;
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public boolean isAvailableService() {
        return mSetupDone;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    /**
     * This stub builds the inventory and calls the listener before returning, on the caller's
     * thread; the in-app billing helper queries on a background thread and posts the result to the
     * listener later.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    QueryInventoryFinishedListener listener) {
        Inventory inventory = new Inventory();
        IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        try {
            for (Map.Entry<String, ?> owned : ownedPurchases().getAll().entrySet()) {
                inventory.purchases.put(owned.getKey(), new Purchase(ITEM_TYPE_INAPP, (String) owned.getValue(), ""));
            }
        } catch (JSONException e) {
            result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Bad purchase record: " + e);
        }
        if (querySkuDetails && moreSkus != null) {
            for (String sku : moreSkus) {
                if (sStoreProducts.containsKey(sku)) {
                    inventory.skuDetails.put(sku, sStoreProducts.get(sku));
                }
            }
        }
        listener.onQueryInventoryFinished(result, inventory);
    }

    /** Opens the store's purchase screen; its result comes back through handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        mPurchaseSku = sku;
        mPurchasePayload = extraData;
        // This stub starts a plain intent that carries the product ID; the in-app billing helper
        // asks the billing service for a buy intent and starts its intent sender for the result.
        act.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("productId", sku), requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mPurchaseListener == null || requestCode != mRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (!sPaid || resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User cancelled."), null);
            return true;
        }
        try {
            String token = UUID.randomUUID().toString();
            JSONObject json = new JSONObject();
            json.put("orderId", UUID.randomUUID().toString());
            json.put("packageName", mContext.getPackageName());
            json.put("productId", mPurchaseSku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("developerPayload", mPurchasePayload);
            json.put("purchaseToken", token);
            Purchase purchase = new Purchase(ITEM_TYPE_INAPP, json.toString(), "");
            ownedPurchases().edit().putString(mPurchaseSku, purchase.getOriginalJson()).commit();
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, e.toString()), null);
        }
        return true;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        SharedPreferences owned = ownedPurchases();
        if (purchase.getOriginalJson().equals(owned.getString(purchase.getSku(), null))) {
            owned.edit().remove(purchase.getSku()).commit();
            listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume."));
        } else {
            listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Not owned."));
        }
    }
}
