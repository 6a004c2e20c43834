// Stand-in for Google Play Billing: a product of the in-memory PlayStore catalogue.
package com.android.billingclient.api;

public class SkuDetails {

    private final String type;
    private final String sku;
    private final String price;

    SkuDetails(String type, String sku, String price) {
        this.type = type;
        this.sku = sku;
        this.price = price;
    }

    String getType() {
        return type;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
