/*
 * Bridges Unity script calls to an IabHelper in-app billing flow and answers each call with a JSON
 * string sent back through UnityPlayer.UnitySendMessage. Each public request first records a
 * target GameObject and method. A helper callback then builds a reply from the IabResult plus
 * locally cached data and sends it, and sending clears the target, so a request gets at most one
 * reply. startSetup must run first because it creates mHelper; until then the later calls answer
 * {"result":false}. Purchases are cached by token from purchase and inventory callbacks and
 * removed on consumption, so consumeProduct only works for tokens seen earlier in the same
 * process.
 */
package jp.obririx.kyoshin.plugin;

import android.app.Activity;

import com.android.vending.billing.util.Base64;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseService
{
    /**
     * Set by the constructor, so getIabHelper exposes the most recently constructed instance.
     */
    static PurchaseService mInstance;

    // IAB Helper
    IabHelper mHelper;

    // SendMessage
    String mReceiverObjName;
    /**
     * Target of the next reply; UnitySendMessage clears both after one send, so any later reply is
     * dropped until a new request sets them again.
     */
    String mReceiverMethodName;

    String mServerUrl;
    String mUserId;

    // 購入したアイテム等
    HashMap<String,Purchase> mPurchaseMap;
    /**
     * Keyed by SKU and rebuilt on each successful requestProducts; a value is null when the store
     * returned no details for a requested SKU, and getJsonArrayProducts skips those.
     */
    HashMap<String,SkuDetails> mSkuDetailsMap;
    /**
     * SKUs from the last requestProducts payload; it is cleared before each parse, so a payload
     * that fails midway leaves only the SKUs read before the error.
     */
    List<String> mProductList;


    /**
     * Only allocates the caches; billing calls answer false until startSetup has created mHelper.
     */
    public PurchaseService()
    {
        Log.e("Unity Native", "PurchaseService");

        mInstance = this;

        mPurchaseMap = new HashMap<String,Purchase>();
        mSkuDetailsMap = new HashMap<String,SkuDetails>();
        mProductList = new ArrayList<String>();
    }

    public static IabHelper getIabHelper()
    {
        // Static access to the current instance's helper; null when no instance exists yet or
        // startSetup has not run.
        return (mInstance != null)? mInstance.mHelper : null;
    }


    ///////////////////
    // IAB

    public boolean isEnableService()
    {
        return (mHelper != null);
    }

    public boolean isAvailableService()
    {
        // Unlike isEnableService, also requires mHelper.isAvailableService() to be true, so it can
        // be false after setup has created the helper.
        return (mHelper != null && mHelper.isAvailableService());
    }

    // Setup
    public void startSetup(String gameobj_name, String method_name, String payload)
    {
        // Runs on the calling thread, while requestProducts, consumeProduct and queryInventory
        // post their work to the UI thread.
        Activity activity = UnityPlayer.currentActivity;
        mReceiverObjName = gameobj_name;
        mReceiverMethodName = method_name;

        // Base64 受信したら解析する
        String publicKey = null;
        try {
            JSONObject json = new JSONObject(payload);
            // Invalid JSON or a payload without "publicKey" throws here and leaves publicKey null,
            // which makes the reply {"result":false}.
            publicKey = json.getString("publicKey");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (publicKey == null)
        {
            UnitySendMessage(getJsonResult(false).toString());
        }
        else
        {
            // Replaces any earlier helper, so calling startSetup again starts over with a new one.
            mHelper = new IabHelper(activity, publicKey);
            if (mHelper == null)
            {
                UnitySendMessage(getJsonResult(false).toString());
            }
            else
            {
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {

                        Log.e("Unity Native", "onIabSetupFinished:" + getJsonResult(result).toString());

                        if (result.isFailure()) {
                            UnitySendMessage(getJsonResult(result).toString());
                        } else {
                            // The setup reply is sent first and clears the receiver, so the
                            // inventory query started next is not reported to Unity; its effect is
                            // filling mPurchaseMap with owned purchases.
                            UnitySendMessage(getJsonResult(result).toString());

                            // 購入履歴を取得
                            mHelper.queryInventoryAsync(mGotInventoryListener);
                        }
                    }
                });
            }
        }
    }


    // sku指定してproductsの詳細取得
    public void requestProducts(String gameobj_name, String method_name, String payload)
    {
        final Activity activity = UnityPlayer.currentActivity;

        final String _gameobj_name = gameobj_name;
        final String _method_name =method_name;
        final String _payload = payload;
        // Main Threadで実行
        activity.runOnUiThread(new Runnable() {
            public void run()
            {
                mReceiverObjName = _gameobj_name;
                mReceiverMethodName = _method_name;

                if (mHelper == null)
                {
                    UnitySendMessage(getJsonResult(false).toString());
                }
                else
                {
                    // 見つけてほしいSKU & 買ったもの一覧

                    mProductList.clear();
                    try
                    {
                        JSONObject json = new JSONObject(_payload);
                        // Expects a payload like {"products":["sku1","sku2"]}; each array element
                        // is read as one SKU string.
                        JSONArray jsonAry = json.getJSONArray("products");
                        for (int i = 0; i < jsonAry.length(); i++)
                        {
                            mProductList.add(jsonAry.getString(i));
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }

                    // 詳細情報と購入済み情報の受け取り
                    mHelper.queryInventoryAsync(true, mProductList, new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

                            Log.e("Unity Native", "onQueryInventoryFinished:" + getJsonResult(result, inventory).toString());


                            // On failure the reply lists cached purchases instead of product
                            // details, and mSkuDetailsMap keeps its previous contents.
                            if (result.isFailure()) {
                                UnitySendMessage(getJsonResult(result, inventory).toString());
                            } else {
                                // 詳細情報をつめる
                                mSkuDetailsMap.clear();

                                // Adds one entry per requested SKU even when the inventory has no
                                // details for it, so the map mirrors the request list with null
                                // values for unknown SKUs.
                                for (String sku : mProductList) {
                                    SkuDetails detail = inventory.getSkuDetails(sku);
                                    mSkuDetailsMap.put(sku, detail);
                                }

                                Log.e("Unity Native", "Inventory:" + getJsonProducts(result).toString());
                                // Reply shape is {"result","resultCode","products":[...]}, built
                                // from mSkuDetailsMap rather than directly from inventory.
                                UnitySendMessage(getJsonProducts(result).toString());
                            }
                        }
                    });

                }
            }
        }
        );

    }

    // 購入開始
    public void launchPurchase(String gameobj_name, String method_name, String payload)
    {
        // Runs on the calling thread; the reply comes later from mPurchaseFinishedListener once
        // the purchase flow ends.
        Activity activity = UnityPlayer.currentActivity;

        mReceiverObjName = gameobj_name;
        mReceiverMethodName = method_name;

        if (mHelper == null) {
            UnitySendMessage(getJsonResult(false).toString());
        } else {

            // Request code handed to launchPurchaseFlow to tag the purchase activity's result.
            final int RC_REQUEST = 10001;
            String productId = null;
            String nonce = null;

            try {
                JSONObject json = new JSONObject(payload);
                productId = json.getString("productId");
                // Both "productId" and "nonce" are required; the nonce travels as developer
                // payload and comes back under "nonce" in convertJson.
                nonce = json.getString("nonce");
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.e("Unity Native", "launchPurchase:" + payload);

            if (productId != null && nonce != null) {
                mHelper.launchPurchaseFlow(activity, productId, RC_REQUEST,
                        mPurchaseFinishedListener, nonce);
            } else {
                UnitySendMessage(getJsonResult(false).toString());
            }
        }
    }


    /**
     * Expects {"token":"..."}; the token is looked up in mPurchaseMap, so it must come from an
     * earlier purchase reply or inventory query in this process.
     */
    public void consumeProduct(String gameobj_name, String method_name, String payload)
    {
        Activity activity = UnityPlayer.currentActivity;
        final String _gameobj_name = gameobj_name;
        final String _method_name = method_name;
        final String _payload = payload;
        // Main Threadで実行
        activity.runOnUiThread(new Runnable() {
            public void run()
            {
                mReceiverObjName = _gameobj_name;
                mReceiverMethodName = _method_name;

                if (mHelper == null) {
                    UnitySendMessage(getJsonResult(false).toString());
                } else {
                    // 買った情報(payload = token)

                    String token = null;
                    try {
                        JSONObject json = new JSONObject(_payload);
                        token = json.getString("token");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Log.e("Unity Native", "consumeProduct:" + _payload);

                    // A missing or unknown token answers {"result":false} without contacting the
                    // store.
                    if (token != null && mPurchaseMap.containsKey(token))
                    {
                        Purchase purchase = mPurchaseMap.get(token);
                        mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                    }
                    else
                    {
                        UnitySendMessage(getJsonResult(false).toString());
                    }
                }
            }
        });
    }

    /**
     * Refreshes mPurchaseMap from the store; entries are added or overwritten by token but never
     * removed here, so a purchase consumed elsewhere stays cached.
     */
    public void queryInventory(String gameobj_name, String method_name)
    {
        Activity activity = UnityPlayer.currentActivity;
        final String _gameobj_name = gameobj_name;
        final String _method_name = method_name;

        // Main Threadで実行
        activity.runOnUiThread(new Runnable() {
            public void run()
            {
                mReceiverObjName = _gameobj_name;
                mReceiverMethodName = _method_name;

                if (mHelper == null) {
                    UnitySendMessage(getJsonResult(false).toString());
                } else {
                    // 購入履歴を取得
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                }
            }
        });
    }


    ///////////////////////////
    // Unity Send Message
    void UnitySendMessage(String message)
    {
        // Sends only when both target names are set, then clears them either way; a second call
        // without a new request therefore sends nothing.
        if (mReceiverObjName != null && mReceiverMethodName != null)
        {
            UnityPlayer.UnitySendMessage(mReceiverObjName, mReceiverMethodName, message);
        }
        // 送信したらクリア
        mReceiverObjName = null;
        mReceiverMethodName = null;
    }

    ///////////////////////
    // Purchase Helper
    //
    JSONObject convertJson(Purchase info)
    {
        // A null purchase yields an empty object; "state" carries the purchase state value and
        // "nonce" the developer payload.
        JSONObject json = new JSONObject();
        if (info != null)
        {
            try
            {
                json.put("orderId", info.getOrderId());
                json.put("itemType", info.getItemType());
                json.put("signature", info.getSignature());
                json.put("state", info.getPurchaseState());
                json.put("productId", info.getSku());
                json.put("nonce", info.getDeveloperPayload());
                // The original purchase JSON is Base64-encoded from its platform-default-charset
                // bytes, so it travels as a plain receipt string next to "signature".
                json.put("receipt", Base64.encode(info.getOriginalJson().getBytes()) );
                json.put("token", info.getToken());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }
    JSONObject convertJson(SkuDetails details)
    {
        JSONObject json = new JSONObject();
        if (details != null)
        {
            try {
                // Keeps only digits of the formatted price, e.g. "¥1,200" becomes "1200" giving
                // 1200, and "$0.99" becomes "099" giving 99, so any decimal point is lost;
                // "priceNumber" carries the helper's own numeric form.
                int priceInt = Integer.parseInt(details.getPrice().replaceAll("[^0-9]", ""));
                json.put("priceInt", priceInt);
                json.put("price", details.getPrice());
                json.put("title", details.getTitle());
                json.put("description", details.getDescription());
                json.put("productId", details.getSku());
                json.put("type", details.getType());
                // Device default language, reported alongside each product.
                String language = Locale.getDefault().getLanguage();
                json.put("language", language);
                json.put("priceNumber", details.getPriceNumberOnly());

                String currencyCode = details.getCurrencyCode();
                json.put("currencyCode", currencyCode);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }
    /**
     * Minimal reply {"result":true|false}; the other builders fall back to it when the IabResult
     * is null.
     */
    JSONObject getJsonResult(boolean result)
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("result", result);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }
    JSONObject getJsonResult(IabResult result)
    {
        JSONObject json = null;
        if (result == null)
        {
            json = getJsonResult(false);
        }
        else
        {
            json = new JSONObject();
            try
            {
                json.put("result", result.isSuccess());
                json.put("resultCode", result.getResponse());
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return json;
    }
    JSONObject getJsonResult(IabResult result, Purchase info)
    {
        JSONObject json = null;
        if (result == null)
        {
            json = getJsonResult(false);
        }
        else
        {
            json = new JSONObject();
            try
            {
                json.put("result", result.isSuccess());
                json.put("resultCode", result.getResponse());
                // The "purchase" key is omitted when info is null.
                if (info != null) {
                    json.put("purchase", convertJson(info));
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return json;
    }
    JSONObject getJsonResult(IabResult result, Inventory inventory)
    {
        JSONObject json = null;
        if (result == null)
        {
            json = getJsonResult(false);
        }
        else
        {
            json = new JSONObject();
            try
            {
                json.put("result", result.isSuccess());
                json.put("resultCode", result.getResponse());
                if (inventory!= null) {
                    // inventoryNum counts owned SKUs in the fresh inventory, while "inventory"
                    // below lists mPurchaseMap, which can also hold entries cached earlier.
                    int invCnt = inventory.getAllOwnedSkus().size();
                    json.put("inventoryNum", invCnt);
                }
                json.put("inventory", getJsonArrayInventory());
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return json;
    }
    JSONObject getJsonProducts(IabResult result)
    {
        JSONObject json = null;
        if (result == null)
        {
            json = getJsonResult(false);
        }
        else
        {
            json = new JSONObject();
            try
            {
                json.put("result", result.isSuccess());
                json.put("resultCode", result.getResponse());
                // Products come from mSkuDetailsMap, which the success path of requestProducts
                // fills just before this is built.
                json.put("products", getJsonArrayProducts());
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return json;
    }
    JSONArray getJsonArrayProducts()
    {
        // Order follows HashMap iteration, not the order of SKUs in the request.
        JSONArray jsonArray = new JSONArray();
        for (Map.Entry<String, SkuDetails> entry : mSkuDetailsMap.entrySet())
        {
            SkuDetails details = entry.getValue();
            if (details != null)
            {
                jsonArray.put(convertJson(details));
            }
        }
        return jsonArray;
    }
    JSONArray getJsonArrayInventory()
    {
        // Order follows HashMap iteration, not purchase time.
        JSONArray jsonArray = new JSONArray();
        for (Map.Entry<String, Purchase> entry : mPurchaseMap.entrySet())
        {
            Purchase info = entry.getValue();
            if (info != null)
            {
                jsonArray.put(convertJson(info));
            }
        }
        return jsonArray;
    }


    /**
     * Synchronous read of cached purchases as a JSON array string; it does not contact the store
     * and returns null if serialization throws.
     */
    public String getInventory()
    {
        String ret = null;
        try
        {
            ret = getJsonArrayInventory().toString();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Synchronous read of cached product details from the last successful requestProducts; null if
     * serialization throws.
     */
    public String getProducts()
    {
        String ret = null;
        try
        {
            ret = getJsonArrayProducts().toString();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return ret;
    }


    ///////////////////////////////////////////////////////////////////////////
    // IAB Callback

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // On success the purchase is cached under its token before the reply is sent, so a
        // consumeProduct issued on receiving the reply finds it.
        public void onIabPurchaseFinished(IabResult result, Purchase info) {

            Log.e("Unity Native", "onIabPurchaseFinished:" + getJsonResult(result, info).toString());

            if (result.isFailure()) {
                UnitySendMessage(getJsonResult(result, info).toString());
            } else {
                // 購入したアイテムを記憶する(Token使用)
                mPurchaseMap.put(info.getToken(), info);

                // 課金成功
                UnitySendMessage(getJsonResult(result, info).toString());

            }

        }
    };

    // Callback for when a consumption is finished
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // The token is removed only on success; a failed consumption leaves it cached so the same
        // token can be consumed again.
        public void onConsumeFinished(Purchase info, IabResult result) {

            Log.e("Unity Native", "onConsumeFinished:" + getJsonResult(result, info).toString());

            if (result.isFailure()) {
                UnitySendMessage(getJsonResult(result, info).toString());
            } else {
                // 課金成功
                mPurchaseMap.remove( info.getToken());
                UnitySendMessage(getJsonResult(result, info).toString());
            }
        }
    };

    // 購入済みアイテム一覧
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {

            Log.e("Unity Native", "mGotInventoryListener:" + getJsonResult(result, inventory).toString());


            if (result.isFailure()) {

                UnitySendMessage(getJsonResult(result, inventory).toString());
            } else {
                // 所有しているアイテムを記憶する(Token使用)
                List<String> skus = inventory.getAllOwnedSkus();
                for (String sku : skus) {
                    // hasPurchase guards getPurchase; each owned purchase is stored by token,
                    // replacing any cached entry with the same token.
                    if (inventory.hasPurchase(sku)) {
                        Purchase info = inventory.getPurchase(sku);
                        mPurchaseMap.put( info.getToken(), info);
                    }
                }

                // 未消化のitem取得
                UnitySendMessage(getJsonResult(result, inventory).toString());
            }

        }
    };
}
