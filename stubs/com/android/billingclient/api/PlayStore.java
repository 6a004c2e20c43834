// Stand-in for Google Play Billing: the in-memory "store" behind the stand-in BillingClient.
// Holds the catalogue, the owned (unconsumed) purchases and a one-shot "next flow is paid" flag.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlayStore {

    private static final Map<String, SkuDetails> catalogue = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean payNext = false;

    /** Adds or replaces a product, as a publisher sets up the store. */
    public static synchronized void setCatalogue(String type, String sku, String price) {
        catalogue.put(sku, new SkuDetails(type, sku, price));
    }

    /** The next launchBillingFlow is paid (one shot); otherwise flows are cancelled. */
    public static synchronized void payNextFlow() {
        payNext = true;
    }

    /** Records an owned purchase of sku, as a paid flow does, and returns it. */
    public static Purchase buy(String sku, String obfuscatedProfileId) {
        return buy(sku, null, obfuscatedProfileId);
    }

    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        payNext = false;
    }

    static synchronized Purchase buy(String sku, String accountId, String profileId) {
        Purchase p = new Purchase(sku, accountId, profileId);
        owned.add(p);
        return p;
    }

    static synchronized boolean takePaidFlag() {
        boolean paid = payNext;
        payNext = false;
        return paid;
    }

    static synchronized List<Purchase> owned(String type) {
        List<Purchase> list = new ArrayList<>();
        for (Purchase p : owned) {
            SkuDetails d = catalogue.get(p.getSku());
            if (d != null && d.getType().equals(type)) {
                list.add(p);
            }
        }
        return list;
    }

    static synchronized List<SkuDetails> details(String type, List<String> skus) {
        List<SkuDetails> list = new ArrayList<>();
        for (SkuDetails d : catalogue.values()) {
            if (d.getType().equals(type) && skus != null && skus.contains(d.getSku())) {
                list.add(d);
            }
        }
        return list;
    }

    static synchronized boolean consume(String token) {
        for (Purchase p : owned) {
            if (p.getPurchaseToken().equals(token)) {
                owned.remove(p);
                return true;
            }
        }
        return false;
    }
}
