// Stand-in for the in-app billing helper (a billing service, not rebuilt here): a product as the
// store lists it, read from the store's JSON.
package com.android.vending.billing.util;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String json) throws JSONException {
        this.json = new JSONObject(json);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getType() {
        return json.optString("type");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getDescription() {
        return json.optString("description");
    }

    /** The price as a plain number, from the micros: 120000000 gives "120", 990000 gives "0.99". */
    public String getPriceNumberOnly() {
        return BigDecimal.valueOf(json.optLong("price_amount_micros"), 6).stripTrailingZeros().toPlainString();
    }

    public String getCurrencyCode() {
        return json.optString("price_currency_code");
    }
}
