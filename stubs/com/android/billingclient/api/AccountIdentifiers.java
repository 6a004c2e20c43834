// Stand-in for Google Play Billing: the obfuscated account and profile ids of a purchase.
package com.android.billingclient.api;

public class AccountIdentifiers {

    private final String accountId;
    private final String profileId;

    AccountIdentifiers(String accountId, String profileId) {
        this.accountId = accountId;
        this.profileId = profileId;
    }

    public String getObfuscatedAccountId() {
        return accountId;
    }

    public String getObfuscatedProfileId() {
        return profileId;
    }
}
