// Stand-in for Google Play Billing's Purchase, read, as in the library, from the purchase's JSON
// ("productId", "purchaseToken", "purchaseState" where 4 means pending).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
    private final JSONObject json;

    /**
     * The signature is ignored here, unlike the library's Purchase, which keeps it and returns it
     * from getSignature.
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        json = new JSONObject(jsonPurchaseInfo);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState") == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
    }

    public @interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    public static class PurchasesResult {
        private final BillingResult result;
        private final List<Purchase> purchases;

        PurchasesResult(BillingResult result, List<Purchase> purchases) {
            this.result = result;
            this.purchases = purchases;
        }

        public int getResponseCode() {
            return result.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
