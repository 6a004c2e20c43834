package com.synero.soh;

import android.app.Activity;

import com.velverel.lib.VelverelActivity;
import com.velverel.plugin.PluginUtils;
import com.velverel.plugin.helper.MoYuLog;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

// 内部处理FCM令牌，真正的推送接收是在FCMMessagingService中

public class FCMInstanceService extends FirebaseInstanceIdService {

    private static final String TAG = "FCMInstanceService";

    private Activity mContext;

    @Override
    public void onTokenRefresh() {

        // 获取更新的令牌
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // The refreshed token is written to the log in full, prefixed without a separator between
        // the tag text and the message.
        MoYuLog.i("FCMInstanceService" + "Refreshed token: " + refreshedToken);

        // Runs on every refresh, so the main activity's stored token always tracks the latest
        // value.
        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Stores the token in the device info of the main activity.
     */
    private void sendRegistrationToServer(String token) {
        // Assumes the main activity exists and is a VelverelActivity; if it is null or of another
        // type, the cast or the call throws and the token is not stored.
        mContext = PluginUtils.getInstance().getMainActivity();
        VelverelActivity soh3d = (VelverelActivity) mContext;
        soh3d.setDeviceInfo("fireBaseToken", token);
    }
}
