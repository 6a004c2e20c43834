package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the main activity and its plugins; the game reaches a plugin by its plugin func number,
 * and each plugin answers the game through onPluginResultAsync.
 */
public class PluginUtils {

    /**
     * Outlives activities, so each new activity must call init.
     */
    private static PluginUtils sInstance;

    private Activity mMainActivity;
    private final List<InterfacePlugin> mPlugins = new ArrayList<>();
    // request code -> the plugin that registered it, so the activity's result reaches that plugin
    private final Map<Integer, InterfacePlugin> mRequestCodes = new HashMap<>();

    public static PluginUtils getInstance() {
        if (sInstance == null) {
            sInstance = new PluginUtils();
        }
        return sInstance;
    }

    /**
     * A new main activity starts with no plugins and no request codes.
     */
    public void init(Activity activity) {
        // Without clearing, plugins of an earlier activity would still get events and results.
        mMainActivity = activity;
        mPlugins.clear();
        mRequestCodes.clear();
    }

    public Activity getMainActivity() {
        return mMainActivity;
    }

    /**
     * Duplicates are not checked. A later plugin with an existing func is never found by
     * findPlugin.
     */
    public void registerPlugin(InterfacePlugin plugin) {
        mPlugins.add(plugin);
    }

    public List<InterfacePlugin> getPlugins() {
        return mPlugins;
    }

    /**
     * The code is unique to the plugin's func number and the given number (below 100).
     */
    public int registerRequestCode(InterfacePlugin plugin, int code) {
        // E.g. func 11 and code 3 give 1103. A code of 100 or more runs into the next func's
        // range, and a repeat replaces the earlier plugin.
        int requestCode = plugin.getPluginFunc() * 100 + code;
        mRequestCodes.put(requestCode, plugin);
        return requestCode;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        InterfacePlugin plugin = mRequestCodes.get(requestCode);
        if (plugin != null) {
            plugin.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onLifeCycle(ActivityLifeCycle cycle, Bundle extra) {
        for (InterfacePlugin plugin : mPlugins) {
            plugin.onLifeCycle(cycle, extra);
        }
    }

    /**
     * The main activity must be a Cocos2dxActivity. Native code is entered only on its GL thread.
     */
    public void runOnGLThread(Runnable runnable) {
        ((Cocos2dxActivity) mMainActivity).getGLSurfaceView().queueEvent(runnable);
    }

    public static void onPluginResultAsync(final int requestCode, final int code, final String result) {
        // Plugins may answer from any thread; the native call always waits for the GL thread.
        getInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                onPluginResult(requestCode, code, result);
            }
        });
    }

    // implemented in native code
    private static native void onPluginResult(int requestCode, int code, String result);

    // called by the game

    public static void sendCommand(int pluginFunc, int requestCode, int eventId, String params) {
        // An unknown func is ignored, and the game gets no answer.
        InterfacePlugin plugin = getInstance().findPlugin(pluginFunc);
        if (plugin != null) {
            plugin.sendCommand(requestCode, eventId, toJson(params));
        }
    }

    public static void changeConfigs(int pluginFunc, String params) {
        InterfacePlugin plugin = getInstance().findPlugin(pluginFunc);
        if (plugin != null) {
            plugin.changeConfigs(toJson(params));
        }
    }

    private InterfacePlugin findPlugin(int pluginFunc) {
        for (InterfacePlugin plugin : mPlugins) {
            if (plugin.getPluginFunc() == pluginFunc) {
                return plugin;
            }
        }
        return null;
    }

    /**
     * The game's params text as JSON; null when it is empty or not JSON.
     */
    private static JSONObject toJson(String params) {
        // Plugins get null for empty or malformed text, so each must accept null params.
        if (params == null || params.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(params);
        } catch (JSONException e) {
            return null;
        }
    }
}
