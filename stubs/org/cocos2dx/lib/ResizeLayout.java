// Stand-in for the cocos2d-x engine's root layout: a FrameLayout that, while forced, lays out again
// whenever its size changes (the soft keyboard shows or hides).
package org.cocos2dx.lib;

import android.content.Context;
import android.widget.FrameLayout;

public class ResizeLayout extends FrameLayout {

    private boolean mEnableForceDoLayout = false;

    public ResizeLayout(Context context) {
        super(context);
    }

    public void setEnableForceDoLayout(boolean flag) {
        mEnableForceDoLayout = flag;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mEnableForceDoLayout) {
            requestLayout();
        }
    }
}
