/*
 * These tests cover plugin 9, in-app payments, against a local PaymentServer that is started
 * before each test and stopped after it. The PlayStore catalogue holds one in-app product and one
 * subscription. configure points the verify and generate URLs at that server and pairs product ids
 * with display names. buy sends event 0 for one product and returns the next recorded line.
 */
package com.velverel.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.velverel.plugin.PluginUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import payserver.PaymentServer;

public class PluginWalletTest extends GameTest {

    private PaymentServer server;

    @Before
    public void startServer() throws Exception {
        server = PaymentServer.start();
        PlayStore.setCatalogue("inapp", "gems", "$0.99");
        PlayStore.setCatalogue("subs", "vip_subscription", "$4.99");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void configure() {
        PluginUtils.changeConfigs(9, "{\"secret\":\"k\",\"verifyUrl\":\"" + server.url("verify")
                + "\",\"generateUrl\":\"" + server.url("generate") + "\",\"clientId\":7,"
                + "\"products\":[\"gems\",\"vip_subscription\"],\"productNames\":[\"Gems\",\"VIP\"]}");
        idle();
    }

    /** Waits (bounded) for the next line that reaches the game, and takes it. */
    private static String next() throws InterruptedException {
        // It tries up to 500 rounds of 10 ms, about 5 seconds. If nothing arrives, the test fails
        // with a message instead of an index error.
        for (int i = 0; i < 500 && Natives.calls.isEmpty(); i++) {
            idle();
            Thread.sleep(10);
        }
        if (Natives.calls.isEmpty()) fail("no answer");
        return Natives.calls.remove(0);
    }

    private static String buy(int requestCode, String product) throws InterruptedException {
        PluginUtils.sendCommand(9, requestCode, 0, "{\"product\":\"" + product + "\"}");
        return next();
    }

    @Test
    public void paidPurchaseIsVerifiedAnsweredAndConsumed() throws Exception {
        configure();
        // payNextFlow makes the next billing flow succeed. Afterwards no in-app purchase is
        // expected to remain owned, which shows the purchase was consumed.
        PlayStore.payNextFlow();
        assertEquals("result 5 0 null", buy(5, "gems"));
        List<Purchase> owned = new ArrayList<>();
        BillingClient.newBuilder(activity).build()
                .queryPurchasesAsync(BillingClient.SkuType.INAPP, (r, p) -> owned.addAll(p));
        idle();
        assertTrue(owned.isEmpty());
    }

    @Test
    public void itemListUnpaidMissingBusyAndResume() throws Exception {
        PluginUtils.sendCommand(9, 1, 3, null);
        // Before configure, the item list request (event 3) answers 1.
        assertEquals("result 1 1 null", next());
        configure();
        PluginUtils.sendCommand(9, 2, 3, null);
        // Prices are keyed by productNames, in the order of products.
        assertEquals("result 2 0 {\"Gems\":\"$0.99\",\"VIP\":\"$4.99\"}", next());

        assertEquals("result 3 4 null", buy(3, "gems"));
        // With no payNextFlow, the flow is unpaid and answers 4. The unknown product "coins"
        // answers 4 with the reason ItemNotExist.
        assertEquals("result 4 4 {\"reason\":\"ItemNotExist\"}", buy(4, "coins"));
        PluginUtils.sendCommand(9, 5, 0, "{\"product\":\"gems\"}");
        // Request 5 is sent without waiting for its answer. Request 6, made while 5 is still open,
        // answers 2, and that answer comes ahead of request 5's own answer of 4.
        assertEquals("result 6 2 null", buy(6, "gems"));
        assertEquals("result 5 4 null", next());

        // This runs main-looper tasks that fall due within the next 31 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        HttpURLConnection c = (HttpURLConnection) new URL(server.url("generate")).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(new byte[0]);
        }
        String invoice = new String(c.getInputStream().readAllBytes());
        // The invoice comes straight from the server's generate endpoint through an empty POST.
        // The purchase is then recorded in PlayStore outside the plugin's own flow, and on resume
        // it is expected to surface as the PayRefresh event.
        PlayStore.buy("gems", invoice);
        controller.pause().resume();
        assertEquals("event 5 2 PayRefresh", next());
    }
}
