// Stand-in for Google Play Billing: what to buy in a purchase flow, with the obfuscated ids.
package com.android.billingclient.api;

public class BillingFlowParams {

    private SkuDetails skuDetails;
    private String accountId;
    private String profileId;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams p = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            p.skuDetails = skuDetails;
            return this;
        }

        public Builder setObfuscatedAccountId(String accountId) {
            p.accountId = accountId;
            return this;
        }

        public Builder setObfuscatedProfileId(String profileId) {
            p.profileId = profileId;
            return this;
        }

        /**
         * Returns the same object on every call and checks nothing; Play Billing's build throws
         * when no SkuDetails was set.
         */
        public BillingFlowParams build() {
            return p;
        }
    }

    SkuDetails getSkuDetails() {
        return skuDetails;
    }

    String getObfuscatedAccountId() {
        return accountId;
    }

    String getObfuscatedProfileId() {
        return profileId;
    }
}
