// Stand-in for Google Play Billing: a product type and the skus to look up in the catalogue.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {

    private String type;
    private List<String> skus;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams p = new SkuDetailsParams();

        public Builder setType(String type) {
            p.type = type;
            return this;
        }

        public Builder setSkusList(List<String> skus) {
            p.skus = skus;
            return this;
        }

        public SkuDetailsParams build() {
            return p;
        }
    }

    String getType() {
        return type;
    }

    List<String> getSkusList() {
        return skus;
    }
}
