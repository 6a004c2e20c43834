// Stand-in for Google Play Billing: a purchase made in the in-memory PlayStore. Its original JSON
// is built with org.json; the signature is Base64 of the JSON's SHA-256 (not a real Play signature).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.UUID;

public class Purchase {

    public static class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final String sku;
    private final String token = UUID.randomUUID().toString();
    private final AccountIdentifiers ids;
    private final String json;
    private final String signature;

    Purchase(String sku, String accountId, String profileId) {
        this.sku = sku;
        this.ids = new AccountIdentifiers(accountId, profileId);
        try {
            json = new JSONObject()
                    .put("productId", sku)
                    .put("purchaseToken", token)
                    .put("purchaseState", PurchaseState.PURCHASED)
                    .put("obfuscatedAccountId", accountId)
                    .put("obfuscatedProfileId", profileId)
                    .toString();
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            signature = Base64.getEncoder().encodeToString(hash);
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    String getSku() {
        return sku;
    }

    /**
     * Always PURCHASED in this stub; Play Billing's getPurchaseState can also return PENDING or
     * UNSPECIFIED_STATE.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public String getPurchaseToken() {
        return token;
    }

    public String getOriginalJson() {
        return json;
    }

    public String getSignature() {
        return signature;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return ids;
    }
}
