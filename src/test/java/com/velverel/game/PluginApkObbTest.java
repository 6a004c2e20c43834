/*
 * These tests cover plugin 11, the expansion (obb) file check. obb() configures one main file and
 * returns its path, deleted, and write creates that file at the configured size. A command answers
 * 0 at once when the file is present. Otherwise a GpObbDialog opens, starts the downloader service
 * and shows progress. When the download completes, or when none is required, the file is checked
 * and the answer (0 or 4) arrives through Natives. awaitResult polls because that answer can come
 * after a plain idle() has returned.
 */
package com.velverel.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.velverel.gpobb.GpDownloaderService;
import com.velverel.lib.GpObbDialog;
import com.velverel.lib.R;
import com.velverel.plugin.PluginUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class PluginApkObbTest extends GameTest {

    private File obb() throws Exception {
        // The config names a main file with version 2 and size 300, so the file below is
        // "main.2.<package>.obb" in the obb directory.
        PluginUtils.changeConfigs(11, "{\"xapks\":[{\"main\":true,\"version\":2,\"size\":300}]}");
        ShadowEnvironment.addExternalDir("sdcard"); // the device's shared storage, where obb lives
        File f = new File(activity.getObbDir(), "main.2." + activity.getPackageName() + ".obb");
        // Deleting the file makes every test start with it absent, even one that does not write
        // it.
        f.delete();
        return f;
    }

    private static void write(File f) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            // 300 zero bytes, matching the "size" given in obb()'s config.
            out.write(new byte[300]);
        }
    }

    private static void awaitResult() throws Exception {
        // It tries up to 100 rounds of 20 ms, about 2 seconds, and stops at the first recorded
        // line.
        for (int i = 0; i < 100 && Natives.calls.isEmpty(); i++) {
            idle();
            Thread.sleep(20);
        }
    }

    /** The dialog binds the downloader service: Robolectric hands it this one. */
    private GpDownloaderService bindDownloader() {
        Application app = activity.getApplication();
        GpDownloaderService service = Robolectric.buildService(GpDownloaderService.class,
                new Intent(app, GpDownloaderService.class)).create().get();
        // The binder is registered under the service's component, so the dialog's bindService
        // connects to this instance and the test can call the service directly.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GpDownloaderService.class),
                service.onBind(new Intent(app, GpDownloaderService.class)));
        return service;
    }

    @Test
    public void presentFilesAnswerZeroAtOnce() throws Exception {
        write(obb());
        // Plugin 11, request code 7. With the file already present, the answer is expected before
        // any dialog appears.
        PluginUtils.sendCommand(11, 7, 0, "");
        idle();
        assertEquals("[result 7 0 null]", Natives.calls.toString());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void dialogDownloadsThroughRefusalAndValidates() throws Exception {
        File f = obb();
        Application app = activity.getApplication();
        GpDownloaderService service = bindDownloader();

        PluginUtils.sendCommand(11, 7, 0, "");
        idle();
        GpObbDialog dialog = (GpObbDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ProgressBar bar = dialog.findViewById(R.id.progressBar);
        // 0 is View.VISIBLE.
        assertEquals(0, bar.getVisibility());
        shadowOf(app).getNextStartedService(); // Robolectric records the dialog's bind here first
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GpDownloaderService.class.getName(), started.getComponent().getClassName());
        PendingIntent pi = started.getParcelableExtra("notificationClient");
        assertTrue((shadowOf(pi).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0); // Android 12+ demands it
        assertFalse((Boolean) ReflectionHelpers.getField(dialog, "mStatePaused"));

        // Running the service's start command is expected to leave the dialog in its paused state.
        service.onStartCommand(started, 0, 1);
        idle();
        assertTrue((Boolean) ReflectionHelpers.getField(dialog, "mStatePaused"));

        // The total is 2097152 bytes (2 MB) with 1048576 done. The bar is expected to scale both
        // down by 256 (2097152/256 = 8192, 1048576/256 = 4096), and the text shows megabytes with
        // two decimals.
        dialog.onDownloadProgress(new DownloadProgressInfo(2097152, 1048576));
        assertEquals(8192, bar.getMax());
        assertEquals(4096, bar.getProgress());
        assertEquals("1.00MB / 2.00MB", ((TextView) dialog.findViewById(R.id.progressAsFraction)).getText().toString());

        // The file is written before COMPLETED is reported, so the check finds it and answers 0.
        write(f);
        dialog.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        awaitResult();
        assertEquals("[result 7 0 null]", Natives.calls.toString());
        assertFalse(dialog.isShowing());

        // files missing at completion: the failed branch answers 4
        f.delete();
        Natives.calls.clear();
        PluginUtils.sendCommand(11, 8, 0, "");
        idle();
        GpObbDialog second = (GpObbDialog) ShadowDialog.getLatestDialog();
        // No file exists this time, so completion takes the failing path.
        second.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        awaitResult();
        assertEquals("[result 8 4 null]", Natives.calls.toString());
        assertFalse(second.isShowing());
    }

    /** The downloader as after an earlier finished download: nothing more to fetch. */
    @Implements(DownloaderClientMarshaller.class)
    public static class DownloadDone {
        /**
         * It reports NO_DOWNLOAD_REQUIRED without starting anything, whatever the arguments.
         */
        @Implementation
        protected static int startDownloadServiceIfRequired(Context c, PendingIntent pi, Class<?> s) {
            return DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED;
        }
    }

    @Test
    @Config(shadows = DownloadDone.class)
    public void noDownloadRequiredValidatesAtOnce() throws Exception {
        // obb() is called only for its config and its deletion, so the check that follows finds no
        // file and answers 4 with the dialog closed.
        obb();
        bindDownloader();
        PluginUtils.sendCommand(11, 9, 0, "");
        awaitResult();
        assertEquals("[result 9 4 null]", Natives.calls.toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
