/*
 * Forwards game analytics to the TalkingData SDK. The `Create`, `Resume` and `Pause` lifecycle
 * events start the SDK once and report session timing. Commands with event id 3 carry a `ctype`
 * and a `params` object: `userinfo` builds the player profile and reports registration and login,
 * `register` is accepted but sends nothing, and any other `ctype` is reported as a custom event. A
 * per-account marker file, kept through `StaticUtil`, makes sure registration is reported only the
 * first time that account and session pair is seen on the device.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.velverel.lib.VelverelActivity;
import com.velverel.lib.StaticUtil;
import com.velverel.plugin.helper.MoYuLog;
import com.synero.soh.R;
import com.tendcloud.tenddata.TalkingDataProfile;
import com.tendcloud.tenddata.TalkingDataProfileType;
import com.tendcloud.tenddata.TalkingDataSDK;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginTalkingData implements InterfacePlugin {

    private static final String TAG_TALKING_DATA = "PluginTalkingData";

    /**
     * Guards `PluginTalkingDataInit` so that repeated `Create` events start the SDK only once.
     */
    private boolean inited = false;
    /**
     * Built on the first `setUserInfos` call and reused by every later call, so later calls keep
     * the first call's name, properties and type.
     */
    private TalkingDataProfile mAccount = null;
    private int curRequestCode = -1;
    private Activity mContext = PluginUtils.getInstance().getMainActivity();
    /**
     * Resources are read at construction, so the main activity must already be set in
     * `PluginUtils`.
     */
    private String appId = mContext.getResources().getString(R.string.talking_data_app_id);
    private String channelId = mContext.getResources().getString(R.string.talking_data_channel_id);
    private Handler _handler;

    public PluginTalkingData() {
        // Bound to the main looper, so delayed tasks posted here run on the UI thread.
        _handler = new Handler(PluginUtils.getInstance().getMainActivity().getMainLooper());
    }

    @Override
    public void onLifeCycle(ActivityLifeCycle pCycle, Bundle pExtra) {
        switch (pCycle) {
            case Create:
                PluginTalkingDataInit();
                MoYuLog.i("PluginTalkingDataInit");
                break;
            case Resume:
                TalkingDataSDK.onResume(mContext);
                MoYuLog.i("TalkingDataSDK.onResume(mContext);");
                break;
            case Pause:
                TalkingDataSDK.onPause(mContext);
                MoYuLog.i("TalkingDataSDK.onPause(mContext);");
                break;
            default:
                break;
        }
    }

    public void PluginTalkingDataInit() {
        if (inited) return;
        inited = true;
        TalkingDataSDK.init(mContext, appId, channelId, "");
        TalkingDataSDK.setReportUncaughtExceptions(true);
        // The OAID lookup runs 30000 ms, or 30 seconds, after init rather than during startup.
        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TalkingDataSDK.getOAID(mContext);
            }
        },30000);
    }

    @Override
    public void changeConfigs(JSONObject pJsonParams) {

    }

    @Override
    public void setDebugMode(boolean pDebugMode) {
    }

    @Override
    public void sendCommand(int pCommandId, int pEventId, JSONObject pJsonParams) {
        int SET_USER = 3;
        if (pEventId == SET_USER) {
            try {
                String ctype = pJsonParams.getString("ctype");
                String[] str = new String[]{"register", "userinfo"};
                // Index 0 (`register`) falls through both branches and sends nothing; index 1 goes
                // to `setUserInfos`; index -1, any other `ctype`, becomes a custom event.
                int index = StaticUtil.indexOfObject(str, ctype);
                // A missing `params` object throws here, which is caught and logged, so nothing is
                // reported.
                JSONObject params = pJsonParams.getJSONObject("params");
                if (index == -1) {
                    onEvent(params, ctype);
                } else {
                    if (index == 1) {
                        setUserInfos(params);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the player fields with `opt` getters, so missing keys fall back to empty text or 0
     * instead of throwing.
     */
    public void setUserInfos(JSONObject info) {
        //talkingData 需要保存的在本地的数据
        String session_id = info.optString("uid");
        String account_id = info.optString("sid");
        String name = info.optString("uname");
        String login_type = info.optString("ltype");
        int level = info.optInt("level");
        boolean isNewAccount = false;        //是否为新账号
        if (mAccount == null) {
            mAccount = TalkingDataProfile.createProfile();
            mAccount.setName(name);
            mAccount.setProperty1(account_id);
            mAccount.setProperty2(level);
            // A login type outside these cases leaves the profile type unset.
            switch (login_type) {
                case "Anonymous":
                    mAccount.setType(TalkingDataProfileType.ANONYMOUS);
                    break;
                case "gamecenter":
                    mAccount.setType(TalkingDataProfileType.TYPE2);
                    break;
                case "facebook":
                    mAccount.setType(TalkingDataProfileType.TYPE1);
                    break;
                case "c47":
                    mAccount.setType(TalkingDataProfileType.TYPE4);
                    break;
                case "type4":
                    mAccount.setType(TalkingDataProfileType.TYPE5);
                    break;
                case "type5":
                    mAccount.setType(TalkingDataProfileType.TYPE6);
                    break;
                case "type7":
                    mAccount.setType(TalkingDataProfileType.TYPE7);
                    break;
            }
        }
        // For example, `sid` "a1" and `uid` "u9" give the file "a1_u9.txt", which holds "a1_u9"
        // once written.
        String sessionName = account_id + "_" + session_id + ".txt";
        String path = Cocos2dxHelper.getCocos2dxWritablePath() + File.separator;
        String sessionData = StaticUtil.readFileData(mContext, sessionName);
        // An empty read-back means this pair has not been registered on this device yet.
        if (!sessionData.equals("")) {
            isNewAccount = false;
        } else {
            isNewAccount = true;
        }
        //注册
        if (isNewAccount)                            //如果是第一次自动创建玩家
        {
            // Registration is reported once, then the marker is written so later calls skip this
            // step.
            TalkingDataSDK.onRegister(session_id, mAccount, "");
            sessionData = account_id + "_" + session_id;
            StaticUtil.writeFileData(mContext, sessionName, sessionData);
        }
        //自动登录
        TalkingDataSDK.onLogin(session_id, mAccount);        //登录
    }


    /**
     * Copies every key of the `params` object into the event map and reports it under the fixed
     * name `onReward` with value 0.00.
     */
    public void onReward(JSONObject param) {
        try {
            Map<String, Object> map = new HashMap<String, Object>();
            JSONObject data = param.getJSONObject("params");
            Iterator it = data.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                map.put(key, data.get(key));
            }
            TalkingDataSDK.onEvent(mContext, "onReward", 0.00, map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onPurchase(JSONObject param) {
        try {
            Map<String, Object> map = new HashMap<String, Object>();
            JSONObject data = param.getJSONObject("params");
            Iterator it = data.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                map.put(key, data.get(key));
            }
            // Builds the map the same way as `onReward`, under the name `onPurchase`.
            TalkingDataSDK.onEvent(mContext, "onPurchase", 0.00, map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onUse(JSONObject param) {
        try {
            Map<String, Object> map = new HashMap<String, Object>();
            JSONObject data = param.getJSONObject("params");
            Iterator it = data.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                map.put(key, data.get(key));
            }
            // Builds the map the same way as `onReward`, under the name `onUse`.
            TalkingDataSDK.onEvent(mContext, "onUse", 0.00, map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onGameTask(JSONObject param) {
        try {
            Map map = new HashMap<String, String>();
            JSONObject data = param.getJSONObject("params");
            Iterator it = data.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                map.put(key, data.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onEvent(JSONObject param, String ctype) {
        String eventId = ctype;
        try {
            // The `eventId` key takes precedence; when it is missing, the `ctype` from
            // `sendCommand` is used as the event name.
            eventId = param.getString("eventId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map map = null;
        try {
            map = new HashMap<String, Object>();
            // Every key is copied, including `eventId` itself, so the event name is also sent as a
            // property.
            Iterator it = param.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                map.put(key, param.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // `hideLogo` is not reported; it only hides the splash screen.
        if (eventId.equals("hideLogo")) {
            VelverelActivity.hideSplash();
        } else if (eventId != null) {
            TalkingDataSDK.onEvent(mContext, eventId, 0.00, map);

        }
    }

    @Override
    public void onActivityResult(int pRequestCode, int pResultCode, Intent pData) {
    }

    @Override
    public int getPluginFunc() {
        return 8;
    }

    @Override
    public String getPluginInfo() {
        return TAG_TALKING_DATA;
    }

}
