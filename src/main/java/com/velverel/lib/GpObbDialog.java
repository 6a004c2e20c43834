/*
 * Shows a full-screen dialog that checks the app's expansion files and, if they are missing,
 * downloads them through GpDownloaderService before handing control back through callbacks.
 * onCreate builds the views and starts a spinning image while the check runs. realStartDownload
 * then either validates the files at once or switches to a progress bar and waits for the service.
 * The service reports through onDownloadStateChanged and onDownloadProgress, and validation starts
 * when it reports STATE_COMPLETED. Validation runs PluginApkObb.fileIsOk off the main thread, then
 * runs continueGame or showDialog and dismisses the dialog. realStartDownload touches views found
 * in onCreate, so it needs the dialog to have been created first.
 */
package com.velverel.lib;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velverel.gpobb.GpDownloaderService;
import com.velverel.plugin.PluginApkObb;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

/**
 * Implements IDownloaderClient so the service's messages, delivered through mDownloaderClientStub,
 * arrive at onServiceConnected, onDownloadStateChanged and onDownloadProgress.
 */
public class GpObbDialog extends Dialog implements IDownloaderClient {

    private static final String LOG_TAG = "LVLDownloader";
    private static final float SMOOTHING_FACTOR = 0.005F;
    private ProgressBar mPB;
    private TextView mLoading;
    private TextView mProgressFraction;
    /**
     * Last state reported by the service; it is written by setState but read nowhere in this
     * class.
     */
    private int mState;
    private IDownloaderService mRemoteService;
    private IStub mDownloaderClientStub;
    private boolean mCancelValidation;
    /**
     * True after any reported state other than idle, fetching, connecting or downloading;
     * STATE_COMPLETED returns before this is set.
     */
    private boolean mStatePaused;
    /**
     * Runs after validation passes, while showDialog runs after it fails; both run before the
     * dialog is dismissed.
     */
    private Runnable continueGame;
    private Runnable showDialog;
    private Runnable quitGame;

    private PluginApkObb.XAPKFile[] xAPKS;
    private ImageView imgRotation;

    private ImageView img_back;
    /**
     * Set once the service start call returns, so later calls to realStartDownload return at once
     * and the service is asked to start at most once per dialog.
     */
    private boolean started;
    private  Activity mContext;
    private PluginApkObb obbManager;
    public  IDownloaderService getmRemoteService() {
        return mRemoteService;
    }
    private void setState(int newState) {
        if (mState != newState) {
            mState = newState;
        }
    }

    private void setButtonPausedState(boolean paused) {
        mStatePaused = paused;
        int stringResourceID = paused ? R.string.text_button_resume :
                R.string.text_button_pause;
    }
    public void setmRemoteService(IDownloaderService mRemoteService) {
        this.mRemoteService = mRemoteService;
    }
    /**
     * Uses a translucent, full-screen theme with no title bar and only stores the callbacks; the
     * views are made later, in onCreate.
     */
    public GpObbDialog(Activity context,Runnable continueGame,Runnable showDialog,Runnable quitGame) {
        super(context,android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        mContext = context;
        obbManager = PluginApkObb.getInstance();
        this.continueGame = continueGame;
        this.showDialog = showDialog;
        this.quitGame = quitGame;
        started = false;
    }
    private void onClose() {
        this.dismiss();
    }
    private void onBack() {
        onClose();
    }

    /**
     * Builds a pending intent that reopens the host activity with its launching action and
     * categories, so the download notification leads back to it.
     */
    public void realStartDownload(){
        if(started){
            return;
        }
        try {
            Intent launchingIntent = mContext.getIntent();
            Intent intentToLaunchThisActivityFromNotification = new Intent(mContext, mContext.getClass());
            intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentToLaunchThisActivityFromNotification.setAction(launchingIntent.getAction());

            if (launchingIntent.getCategories() != null) {
                for (String category : launchingIntent.getCategories()) {
                    intentToLaunchThisActivityFromNotification.addCategory(category);
                }
            }

            // FLAG_UPDATE_CURRENT with request code 0 replaces the extras of any earlier pending
            // intent for this activity instead of keeping stale ones. From API 31 a mutability flag
            // is required, so FLAG_IMMUTABLE is added there.
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0,
                    intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT
                    | (android.os.Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_IMMUTABLE : 0));
            // Asks the downloader library to start GpDownloaderService if the expansion files are
            // not already present; it returns NO_DOWNLOAD_REQUIRED otherwise.
            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(mContext,
                    pendingIntent, GpDownloaderService.class);
            // Not reached when the package lookup throws, so started stays false and a later call
            // tries again.
            started = true;
            // When no download is needed no state arrives, so the files are validated at once;
            // else validation starts when the service reports STATE_COMPLETED.
            if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                initializeDownloadUI();
            } else {
                validateXAPKZipFiles();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The failure is only logged; the dialog keeps showing the spinning check view.
            Log.e(LOG_TAG, "Cannot find own package! MAYDAY!");
            e.printStackTrace();
        }
    }
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The expected expansion files are read again from the plugin each time the dialog is
        // created.
        xAPKS = PluginApkObb.getXapks();
        initializeUI();
        // Must follow initializeUI, because it uses the views that initializeUI finds.
        initializeCheckUI();
    }


    /**
     * Runs fileIsOk on a background thread so the check does not block the UI, then handles the
     * result on the main thread in onPostExecute.
     */
    void validateXAPKZipFiles() {
        AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                return obbManager.fileIsOk();
            }

            @Override
            protected void onProgressUpdate(DownloadProgressInfo... values) {
                onDownloadProgress(values[0]);
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Maps the check result to the codes used by validationFinish: true gives 1 and
                // false gives 2.
                if (result) {
                    validationFinish(1);
                } else
                    validationFinish(2);

                super.onPostExecute(result);
            }
        };
        validationTask.execute(new Object());
    }

    /**
     * Code 1 runs continueGame and any other code runs showDialog; the dialog is dismissed in both
     * cases.
     */
    private void validationFinish(int what){
        if(what==1){
            continueGame.run();
        }else{
            showDialog.run();
        }
        onClose();
    }
    /**
     * The check view hides the progress widgets and spins the image until a download begins.
     */
    private void initializeCheckUI() {
        mPB.setVisibility(View.INVISIBLE);
        mProgressFraction.setVisibility(View.INVISIBLE);
        mLoading.setVisibility(View.INVISIBLE);
        startRotate();
    }

    /**
     * Swaps the spinner for the progress bar and fraction text once the service reports that a
     * download is under way.
     */
    private void initializeDownloadUI() {
        mPB.setVisibility(View.VISIBLE);
        mProgressFraction.setVisibility(View.VISIBLE);
        mLoading.setVisibility(View.INVISIBLE);

        stopRotate();
    }

    /**
     * The stub is created before the content view. requestWindowFeature has to be called before
     * setContentView, because Android rejects window features requested after content is added.
     */
    private void initializeUI() {
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this,
                GpDownloaderService.class);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        mPB = findViewById(R.id.progressBar);
        mLoading = findViewById(R.id.loading);
        mProgressFraction = findViewById(R.id.progressAsFraction);

        imgRotation = findViewById(R.id.update_image);
        img_back = findViewById(R.id.img_back);

    }

    /**
     * Does nothing once stopRotate has cleared imgRotation, so the spinner cannot come back within
     * the same dialog.
     */
    private void startRotate(){
        if(imgRotation!=null){
            Animation rotate_animation = AnimationUtils.loadAnimation(mContext, R.anim.img_animation);
            rotate_animation.setInterpolator(new LinearInterpolator());
            imgRotation.startAnimation(rotate_animation);
        }
    }
    private void stopRotate(){
        if(imgRotation!=null){
            imgRotation.setVisibility(View.INVISIBLE);
            img_back.setVisibility(View.INVISIBLE);
            imgRotation.clearAnimation();
            // Clearing the field makes stopRotate run only once and turns later startRotate calls
            // into no-ops.
            imgRotation = null;
        }
    }
    @Override
    protected void onStart() {
        if (null != mDownloaderClientStub) {
            // Connecting the stub lets the service bind and then call onServiceConnected.
            mDownloaderClientStub.connect(mContext);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (null != mDownloaderClientStub) {
            // Disconnects on stop so the stub is not left bound to the service while the dialog is
            // hidden.
            mDownloaderClientStub.disconnect(mContext);
        }
        super.onStop();
    }

    @Override
    public void onServiceConnected(Messenger m) {
        // Wraps the service messenger in a proxy, then sends our own messenger so the service
        // knows where to send state and progress updates.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(final int newState){
        setState(newState);
        Log.e("down","wo");
        boolean paused = false;
        switch (newState) {
            case IDownloaderClient.STATE_IDLE:
            case IDownloaderClient.STATE_FETCHING_URL:
            case IDownloaderClient.STATE_CONNECTING:
            case IDownloaderClient.STATE_DOWNLOADING:
                break;
            // Completion starts validation and returns without changing the paused flag.
            case IDownloaderClient.STATE_COMPLETED:
                Log.w("com","completed");
                validateXAPKZipFiles();
                return;
            default:
                // Any other state, such as a paused or failed download, marks the download as
                // paused.
                paused = true;
        }
        setButtonPausedState(paused);
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // Byte counts are longs, so both are shifted right by 8 (divided by 256) to fit
        // ProgressBar's int range; for example, 1,000,000,000 bytes becomes a maximum of
        // 3,906,250.
        mPB.setMax((int) (progress.mOverallTotal >> 8));
        mPB.setProgress((int) (progress.mOverallProgress >> 8));
        mProgressFraction.setText(Helpers.getDownloadProgressString
                (progress.mOverallProgress, progress.mOverallTotal));
    }

}
