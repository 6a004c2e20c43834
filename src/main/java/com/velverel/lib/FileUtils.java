/*
 * Keeps the app folder on external storage and has the camera write its shot into a given file.
 * init must run before getFileDir, which reads the folder init set; startActionCapture passes the
 * file as a FileProvider content URI and grants the camera app write access to it.
 */
package com.velverel.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

public class FileUtils {

    // the folder on external storage where camera shots go
    private static File sFileDir;

    public static void init() {
        sFileDir = new File(Environment.getExternalStorageDirectory(), "velverel");
        sFileDir.mkdirs();
    }

    public static String getFileDir() {
        return sFileDir.getAbsolutePath();
    }

    public static void startActionCapture(Activity activity, File file, int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getUriForFile(activity, file));
        // Without this grant the camera app could not write to the content URI it was handed.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * A content URI through the app's FileProvider (authority: the package name + ".fileprovider").
     */
    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
