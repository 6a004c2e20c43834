// Stand-in for the Google Play expansion downloader library: starts the service and builds the
// client stub that binds to it and turns its messages into IDownloaderClient callbacks.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;
    /** Client message: arg1 is the new state. */
    public static final int MSG_STATE_CHANGED = 101;
    /** Client message: the Bundle carries KEY_TOTAL and KEY_PROGRESS. */
    public static final int MSG_PROGRESS = 102;
    public static final String KEY_TOTAL = "overallTotal";
    public static final String KEY_PROGRESS = "overallProgress";
    public static final String EXTRA_PENDING_INTENT = "notificationClient";

    /** No download database here, so a download is never known to be done: always start. */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(EXTRA_PENDING_INTENT, notificationClient);
        context.startService(intent);
        return LVL_CHECK_REQUIRED;
    }

    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
        final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_STATE_CHANGED) {
                    client.onDownloadStateChanged(msg.arg1);
                } else if (msg.what == MSG_PROGRESS) {
                    Bundle b = msg.getData();
                    // Only total and progress are carried; the library's DownloadProgressInfo also
                    // holds time remaining and current speed.
                    client.onDownloadProgress(new DownloadProgressInfo(
                            b.getLong(KEY_TOTAL), b.getLong(KEY_PROGRESS)));
                }
            }
        });
        final ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                client.onServiceConnected(new Messenger(service));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        return new IStub() {
            private boolean mBound;

            @Override
            public void connect(Context c) {
                mBound = c.bindService(new Intent(c, serviceClass), conn, Context.BIND_AUTO_CREATE);
            }

            @Override
            public void disconnect(Context c) {
                if (mBound) {
                    c.unbindService(conn);
                    mBound = false;
                }
            }

            @Override
            public Messenger getMessenger() {
                return messenger;
            }
        };
    }
}
