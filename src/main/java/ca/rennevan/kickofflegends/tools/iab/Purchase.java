/*
 * Parses a purchase's JSON once, when it is built, and keeps the raw text for toString. productId
 * and purchaseToken must be present or the constructor throws JSONException, which IabHelper
 * reports as BAD_RESPONSE. A missing developerPayload becomes an empty string.
 */
package ca.rennevan.kickofflegends.tools.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store describes it in its purchase data (JSON).
 */
public class Purchase {
    private final String json;
    private final String sku;
    private final String token;
    private final String developerPayload;

    Purchase(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        this.json = json;
        sku = o.getString("productId");
        token = o.getString("purchaseToken");
        developerPayload = o.optString("developerPayload");
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        return "Purchase: " + json;
    }
}
