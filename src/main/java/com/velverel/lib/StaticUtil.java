/*
 * Small helpers shared by the app: a permission request that pairs each request code with a
 * callback, an array search, and UTF-8 reads and writes of app-private files. requestPermission
 * stores the callback before asking Android; the activity must pass its permission result to
 * onRequestPermissionsResult, which takes that callback out and calls exactly one of its two
 * methods.
 */
package com.velverel.lib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class StaticUtil {

    public interface ZbPermissionCallback {
        void permissionSuccess(int requestCode);

        void permissionFail(int requestCode);
    }

    // request code -> the callback waiting for the activity's permission result
    private static Map<Integer, ZbPermissionCallback> sPermissionCallbacks = new HashMap<>();

    public static void requestPermission(Activity activity, String[] permissions, int requestCode, ZbPermissionCallback callback) {
        // A second request with the same code replaces the earlier callback, which then never
        // hears back.
        sPermissionCallbacks.put(requestCode, callback);
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * Success only when every permission asked for is granted; an interrupted request (no
     * results) fails.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // remove makes each callback fire at most once; a result for an unknown or already
        // answered code is ignored.
        ZbPermissionCallback callback = sPermissionCallbacks.remove(requestCode);
        if (callback == null) return;
        // Example: results {GRANTED, DENIED} start true, the second turns it false, so
        // permissionFail runs.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) granted = false;
        }
        if (granted) {
            callback.permissionSuccess(requestCode);
        } else {
            callback.permissionFail(requestCode);
        }
    }

    public static int indexOfObject(Object[] array, Object obj) {
        for (int i = 0; i < array.length; i++) {
            // Compares from the element's side with equals; -1 when no element matches.
            if (array[i].equals(obj)) return i;
        }
        return -1;
    }

    /**
     * The text of the app file, "" when it is absent.
     */
    public static String readFileData(Context context, String fileName) {
        try {
            return readStream(context.openFileInput(fileName));
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Reads the stream to its end as UTF-8 text and closes it.
     */
    public static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        // Bytes are gathered first and decoded once, so a multi-byte character split across two
        // 1024-byte reads still decodes.
        return out.toString("UTF-8");
    }

    public static void writeFileData(Context context, String fileName, String data) {
        try {
            // MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
            FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            out.write(data.getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
