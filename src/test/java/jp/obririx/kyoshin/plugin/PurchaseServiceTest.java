/*
 * Tests PurchaseService through the billing helper with one store product, gem_100, registered
 * before each test and the store set back to unpaid after each. Setup with a public key must come
 * first; a purchase before it, or setup without a key, answers {"result":false}. A purchase runs
 * launchPurchase, then the store's screen answer through MainActivity to the helper, then
 * OnPurchase to Unity. Paid purchases stay in the inventory, even for a new PurchaseService, until
 * consumed by token.
 */
package jp.obririx.kyoshin.plugin;

import static jp.obririx.kyoshin.UnityScripts.awaitMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Base64;

import com.android.vending.billing.util.IabHelper;

import jp.obririx.kyoshin.UnityScripts;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PurchaseServiceTest {
    Activity activity;
    PurchaseService shop;

    @Before
    public void start() throws Exception {
        activity = UnityScripts.startMainActivity();
        // 1200000000 micros is 1,200 yen, the number checked as priceInt and priceNumber below.
        IabHelper.addStoreProduct("{\"productId\":\"gem_100\",\"type\":\"inapp\",\"price\":\"\u00a51,200\","
                + "\"title\":\"100 gems\",\"description\":\"Gems\","
                + "\"price_amount_micros\":1200000000,\"price_currency_code\":\"JPY\"}");
        shop = new PurchaseService();
    }

    @After
    public void unpaid() {
        // The paid state is set on the helper class, so it is reset to keep later tests unpaid.
        IabHelper.setStorePaid(false);
    }

    JSONObject setUp() throws Exception {
        shop.startSetup("Shop", "OnSetup", "{\"publicKey\":\"MIIBIjAN\"}");
        // Setup answers Unity with JSON on OnSetup; callers read result from it.
        return new JSONObject(awaitMessage("OnSetup"));
    }

    /** launchPurchase, then the store's purchase screen answers OK through MainActivity. */
    JSONObject purchase(String payload) throws Exception {
        shop.launchPurchase("Shop", "OnPurchase", payload);
        ShadowActivity screen = shadowOf(activity);
        // The answer must go through the activity so MainActivity.onActivityResult hands it to the
        // billing helper; without it OnPurchase never arrives.
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        return new JSONObject(awaitMessage("OnPurchase"));
    }

    @Test
    public void setupNeedsAPublicKey() throws Exception {
        // Before any setup, a purchase is refused.
        shop.launchPurchase("Shop", "OnPurchase", "{\"productId\":\"gem_100\",\"nonce\":\"n\"}");
        assertEquals("{\"result\":false}", awaitMessage("OnPurchase"));
        // {} has no publicKey, so setup fails and the service stays disabled.
        shop.startSetup("Shop", "OnSetup", "{}");
        assertEquals("{\"result\":false}", awaitMessage("OnSetup"));
        assertFalse(shop.isEnableService());

        assertTrue(setUp().getBoolean("result"));
        assertTrue(shop.isEnableService());
        assertTrue(shop.isAvailableService());
    }

    @Test
    public void requestProductsListsOnlyTheStoresProducts() throws Exception {
        setUp();
        // "unlisted" is not a store product and is left out, leaving one entry.
        shop.requestProducts("Shop", "OnProducts", "{\"products\":[\"gem_100\",\"unlisted\"]}");
        JSONArray products = new JSONObject(awaitMessage("OnProducts")).getJSONArray("products");
        assertEquals(1, products.length());
        JSONObject gem = products.getJSONObject(0);
        assertEquals("gem_100", gem.getString("productId"));
        // priceInt is the micros over one million, 1200000000 / 1000000 = 1200, while price keeps
        // the store's formatted text.
        assertEquals(1200, gem.getInt("priceInt"));
        assertEquals("\u00a51,200", gem.getString("price"));
        assertEquals("JPY", gem.getString("currencyCode"));
        assertEquals("1200", gem.getString("priceNumber"));
        assertEquals(products.toString(), shop.getProducts());
    }

    @Test
    public void unpaidStoreSellsNothing() throws Exception {
        setUp();
        // With the store unpaid the purchase answers false and nothing enters the inventory.
        assertFalse(purchase("{\"productId\":\"gem_100\",\"nonce\":\"n-1\"}").getBoolean("result"));
        shop.queryInventory("Shop", "OnInventory");
        assertEquals(0, new JSONObject(awaitMessage("OnInventory")).getJSONArray("inventory").length());
    }

    @Test
    public void paidPurchaseIsOwnedUntilConsumed() throws Exception {
        IabHelper.setStorePaid(true);
        setUp();
        JSONObject answer = purchase("{\"productId\":\"gem_100\",\"nonce\":\"n-1\"}");
        assertTrue(answer.getBoolean("result"));
        JSONObject bought = answer.getJSONObject("purchase");
        assertEquals("gem_100", bought.getString("productId"));
        assertEquals("n-1", bought.getString("nonce"));
        // The receipt is Base64 of the store's purchase JSON, whose purchaseToken equals the token
        // reported to Unity.
        String receipt = new String(Base64.decode(bought.getString("receipt"), Base64.DEFAULT));
        assertEquals(bought.getString("token"), new JSONObject(receipt).getString("purchaseToken"));

        // A new PurchaseService still sees the owned purchase, so ownership does not depend on the
        // instance that bought it.
        PurchaseService restarted = new PurchaseService();
        restarted.startSetup("Shop", "OnSetup", "{\"publicKey\":\"MIIBIjAN\"}");
        restarted.queryInventory("Shop", "OnInventory");
        JSONObject inventory = new JSONObject(awaitMessage("OnInventory"));
        assertEquals(1, inventory.getInt("inventoryNum"));
        // The inventory entry is the same JSON object the purchase answer carried.
        assertEquals(bought.toString(), inventory.getJSONArray("inventory").getJSONObject(0).toString());
        assertEquals(inventory.getJSONArray("inventory").toString(), restarted.getInventory());

        restarted.consumeProduct("Shop", "OnConsume", "{\"token\":\"" + bought.getString("token") + "\"}");
        assertTrue(new JSONObject(awaitMessage("OnConsume")).getBoolean("result"));
        // Consuming updates the inventory getInventory reports at once, before any new query.
        assertEquals("[]", restarted.getInventory());
        restarted.queryInventory("Shop", "OnInventory");
        assertEquals(0, new JSONObject(awaitMessage("OnInventory")).getInt("inventoryNum"));
    }

    @Test
    public void unknownTokenAndMissingNonceAreRefused() throws Exception {
        setUp();
        shop.consumeProduct("Shop", "OnConsume", "{\"token\":\"unknown\"}");
        assertEquals("{\"result\":false}", awaitMessage("OnConsume"));
        // A purchase without a nonce is refused even after setup.
        shop.launchPurchase("Shop", "OnPurchase", "{\"productId\":\"gem_100\"}");
        assertEquals("{\"result\":false}", awaitMessage("OnPurchase"));
    }
}
