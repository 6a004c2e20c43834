// Stand-in for Google Play Billing: BillingClient talks to the in-memory PlayStore instead of
// Google Play. Every listener callback is posted to the main looper, never called synchronously.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
    }

    public static class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * The context is ignored here. The real Billing library builds its client around the given
     * context.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /**
     * This stub always reports OK without binding anything. The real client connects to the Play
     * service and can report setup failures or disconnects.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            public void run() {
                stateListener.onBillingSetupFinished(ok());
            }
        });
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener responseListener) {
        final List<Purchase> found = PlayStore.owned(skuType);
        handler.post(new Runnable() {
            public void run() {
                responseListener.onQueryPurchasesResponse(ok(), found);
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> found = PlayStore.details(params.getType(), params.getSkusList());
        handler.post(new Runnable() {
            public void run() {
                responseListener.onSkuDetailsResponse(ok(), found);
            }
        });
    }

    /**
     * No purchase screen is shown. The outcome is settled at once from PlayStore's paid flag, and
     * an unpaid flow always comes back as USER_CANCELED.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final BillingResult result;
        final List<Purchase> purchases;
        if (PlayStore.takePaidFlag()) {
            result = ok();
            purchases = new ArrayList<>();
            purchases.add(PlayStore.buy(params.getSkuDetails().getSku(),
                    params.getObfuscatedAccountId(), params.getObfuscatedProfileId()));
        } else {
            result = new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled");
            purchases = null;
        }
        handler.post(new Runnable() {
            public void run() {
                listener.onPurchasesUpdated(result, purchases);
            }
        });
        return ok();
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener responseListener) {
        final String token = params.getPurchaseToken();
        final BillingResult result = PlayStore.consume(token) ? ok()
                : new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Not owned");
        handler.post(new Runnable() {
            public void run() {
                responseListener.onConsumeResponse(result, token);
            }
        });
    }
}
