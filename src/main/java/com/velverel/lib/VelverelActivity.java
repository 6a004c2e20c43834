/*
 * The Cocos2d-x activity that hosts the game and links it to the plugins. onCreate sets the static
 * activity reference, resets PluginUtils and registers the plugins, lays a full-screen splash
 * image over the game view, and only then sends the Create step to the plugins; Resume, Pause,
 * activity results and permission results are passed on the same way. The game reads device info
 * as one JSON text and calls hideSplash, which removes the splash on the UI thread.
 */
package com.velverel.lib;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velverel.plugin.ActivityLifeCycle;
import com.velverel.plugin.PluginApkObb;
import com.velverel.plugin.PluginGooglePlus;
import com.velverel.plugin.PluginTalkingData;
import com.velverel.plugin.PluginUtils;
import com.velverel.plugin.PluginWallet;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's main activity: creates the plugins and hands them the activity's life cycle and
 * results; shows the splash over the game view until the game hides it.
 */
public class VelverelActivity extends Cocos2dxActivity {

    /**
     * Static so the static hideSplash, called without an instance, can reach the current activity;
     * each onCreate replaces it.
     */
    private static VelverelActivity sActivity;
    // the device info that the game reads, one JSON object
    private static JSONObject sDeviceInfo = new JSONObject();
    /**
     * Null once hideSplash has removed the splash.
     */
    private ImageView mSplash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;
        // init must come before registerPlugin, since it clears the plugin list.
        PluginUtils.getInstance().init(this);
        PluginUtils.getInstance().registerPlugin(new PluginGooglePlus());
        PluginUtils.getInstance().registerPlugin(new PluginTalkingData());
        PluginUtils.getInstance().registerPlugin(new PluginWallet());
        // PluginApkObb is one shared instance, while the other three are new for each activity.
        PluginUtils.getInstance().registerPlugin(PluginApkObb.getInstance());
        ImagePicker.getInstance().init(this);

        // FCMMessagingService posts to channel "-1"
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("-1", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        mSplash = new ImageView(this);
        mSplash.setImageResource(R.drawable.splash);
        mSplash.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // addContentView adds the splash after the game view in the content root, so it draws on
        // top of it.
        addContentView(mSplash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Sent last, so plugins see the activity with its views and notification channel already
        // set up.
        PluginUtils.getInstance().onLifeCycle(ActivityLifeCycle.Create, savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PluginUtils.getInstance().onLifeCycle(ActivityLifeCycle.Resume, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PluginUtils.getInstance().onLifeCycle(ActivityLifeCycle.Pause, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the image picker first, then to the plugin that registered the
        // request code, if any.
        ImagePicker.getInstance().onActivityResult(requestCode, resultCode, data);
        PluginUtils.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        StaticUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void setDeviceInfo(String key, String value) {
        try {
            // put with an existing key overwrites it, so the latest value wins.
            sDeviceInfo.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Read by the game.
     */
    public static String getDeviceInfo() {
        return sDeviceInfo.toString();
    }

    /**
     * Immersive full screen: the system bars stay hidden until swiped in.
     */
    public void hideVirtualButtonPublic() {
        // The LAYOUT flags keep the game laid out as if the bars were absent, so the view does not
        // resize when they are swiped in.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void hideSplash() {
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The check makes a later call do nothing, since the first one has already cleared
                // mSplash.
                if (sActivity.mSplash != null) {
                    ((ViewGroup) sActivity.mSplash.getParent()).removeView(sActivity.mSplash);
                    sActivity.mSplash = null;
                }
            }
        });
    }

    // implemented in native code
    public static native void sendEvent(int type, int code, String msg);
}
