package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velverel.lib.GpObbDialog;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the expansion files (obb) that the game expects; when one is missing or of another size,
 * GpObbDialog starts the download and answers the game once the files are validated.
 */
public class PluginApkObb implements InterfacePlugin {

    private static final String TAG_APK_OBB = "PluginApkObb";

    /**
     * An expected expansion file: main or patch, its version and its size in bytes.
     */
    public static class XAPKFile {
        public final boolean mIsMain;
        public final int mFileVersion;
        public final long mFileSize;

        XAPKFile(boolean isMain, int fileVersion, long fileSize) {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }
    }

    /**
     * Created once and kept across activities. Each onCreate registers this same instance.
     */
    private static PluginApkObb sInstance;
    /**
     * Empty until changeConfigs supplies a list, so with nothing configured fileIsOk is true.
     */
    private static XAPKFile[] sXapks = new XAPKFile[0];

    public static PluginApkObb getInstance() {
        if (sInstance == null) {
            sInstance = new PluginApkObb();
        }
        return sInstance;
    }

    public static XAPKFile[] getXapks() {
        return sXapks;
    }

    /**
     * Every expected file is in the app's obb folder under Android's name,
     * main|patch.<version>.<package>.obb, with the expected size.
     */
    public boolean fileIsOk() {
        Activity activity = PluginUtils.getInstance().getMainActivity();
        for (XAPKFile xf : sXapks) {
            // E.g. main, version 2, package com.velverel.game gives main.2.com.velverel.game.obb.
            String name = (xf.mIsMain ? "main" : "patch") + "." + xf.mFileVersion + "." + activity.getPackageName() + ".obb";
            File file = new File(activity.getObbDir(), name);
            // A wrong size counts as missing, so a partial file leads to a new download.
            if (!file.exists() || file.length() != xf.mFileSize) {
                return false;
            }
        }
        return true;
    }

    /**
     * Configs: {"xapks":[{"main":true,"version":2,"size":1024}, ...]}.
     */
    @Override
    public void changeConfigs(JSONObject pJsonParams) {
        try {
            if (pJsonParams != null && pJsonParams.has("xapks")) {
                JSONArray files = pJsonParams.getJSONArray("xapks");
                // Built apart and assigned only when every entry parses. A bad entry keeps the
                // previous list.
                XAPKFile[] xapks = new XAPKFile[files.length()];
                for (int i = 0; i < files.length(); i++) {
                    JSONObject f = files.getJSONObject(i);
                    xapks[i] = new XAPKFile(f.getBoolean("main"), f.getInt("version"), f.getLong("size"));
                }
                sXapks = xapks;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any command is the check: 0 at once when the files are there; else the dialog downloads
     * them and answers 0 when they validate, 4 when they do not; quitting ends the activity.
     */
    @Override
    public void sendCommand(final int pCommandId, int pEventId, JSONObject pJsonParams) {
        if (fileIsOk()) {
            // Even this direct answer goes through the GL thread.
            PluginUtils.onPluginResultAsync(pCommandId, 0, null);
            return;
        }
        final Activity activity = PluginUtils.getInstance().getMainActivity();
        // The dialog is UI, so it is built and shown on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // pCommandId is the game's request code. The game gets 0 on success and 4 on
                // failure.
                GpObbDialog dialog = new GpObbDialog(activity, answer(pCommandId, 0), answer(pCommandId, 4), new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                    }
                });
                dialog.show();
                dialog.realStartDownload();
            }
        });
    }

    /**
     * Holds the answer back until the dialog runs the returned Runnable.
     */
    private Runnable answer(final int pCommandId, final int code) {
        return new Runnable() {
            @Override
            public void run() {
                PluginUtils.onPluginResultAsync(pCommandId, code, null);
            }
        };
    }

    @Override
    public void setDebugMode(boolean pDebugMode) {
    }

    @Override
    public void onActivityResult(int pRequestCode, int pResultCode, Intent pData) {
    }

    @Override
    public void onLifeCycle(ActivityLifeCycle pCycle, Bundle pExtra) {
    }

    @Override
    public int getPluginFunc() {
        // The game reaches this plugin as func 11, so its request codes would begin at 1100.
        return 11;
    }

    @Override
    public String getPluginInfo() {
        return TAG_APK_OBB;
    }
}
