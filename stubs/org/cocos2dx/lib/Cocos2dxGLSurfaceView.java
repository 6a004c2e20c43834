// Stand-in for the cocos2d-x engine's GL view: no renderer runs here, so the main looper serves as
// the GL thread for queued events.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {

    private final Handler mGLHandler = new Handler(Looper.getMainLooper());
    private boolean mSoftKeyboardShown = false;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        setFocusableInTouchMode(true);
    }

    @Override
    public void queueEvent(Runnable r) {
        // Runs r on the main thread in this stub, unlike GLSurfaceView, which uses its GL thread.
        mGLHandler.post(r);
    }

    public void setSoftKeyboardShown(boolean softKeyboardShown) {
        mSoftKeyboardShown = softKeyboardShown;
    }
}
