// Stand-in for the TalkingData analytics SDK: nothing is sent anywhere. Each call is kept in
// `sent` as one line "<method> <args...>" (empty string args left out) and logged.
package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TalkingDataSDK {

    public static final List<String> sent = new ArrayList<>();

    private static void send(String method, Object... args) {
        StringBuilder line = new StringBuilder(method);
        for (Object a : args) {
            if (!"".equals(a)) {
                line.append(' ').append(a);
            }
        }
        sent.add(line.toString());
        Log.i("TalkingData", line.toString());
    }

    public static void init(Context context, String appId, String channelId, String custom) {
        send("init", appId, channelId, custom);
    }

    public static void setReportUncaughtExceptions(boolean report) {
        send("setReportUncaughtExceptions", report);
    }

    /** No real OAID here: records the call and returns an empty string. */
    public static String getOAID(Context context) {
        send("getOAID");
        return "";
    }

    public static void onResume(Context context) {
        send("onResume");
    }

    public static void onPause(Context context) {
        send("onPause");
    }

    public static void onRegister(String uid, TalkingDataProfile profile, String invitationCode) {
        send("onRegister", uid, profile, invitationCode);
    }

    public static void onLogin(String uid, TalkingDataProfile profile) {
        send("onLogin", uid, profile);
    }

    public static void onEvent(Context context, String eventId, double value, Map map) {
        send("onEvent", eventId, value, map);
    }

    public static void onPlaceOrder(TalkingDataOrder order, String uid) {
        send("onPlaceOrder", order, uid);
    }

    public static void onOrderPaySucc(TalkingDataOrder order, String payType, String uid) {
        send("onOrderPaySucc", order, payType, uid);
    }

    public static void onCancelOrder(TalkingDataOrder order) {
        send("onCancelOrder", order);
    }
}
