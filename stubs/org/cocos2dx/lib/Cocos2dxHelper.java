// Stand-in for the cocos2d-x engine's helper: the writable path is the app's files folder and the GL
// thread is the game view's event queue.
package org.cocos2dx.lib;

public class Cocos2dxHelper {

    private static Cocos2dxActivity sActivity;

    static void init(Cocos2dxActivity activity) {
        sActivity = activity;
    }

    public static String getCocos2dxWritablePath() {
        return sActivity.getFilesDir().getAbsolutePath();
    }

    public static void runOnGLInnerThread(Runnable r, boolean sync) {
        sActivity.getGLSurfaceView().queueEvent(r);
    }
}
