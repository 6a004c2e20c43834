/*
 * Checks the state right after startup: the game surface inside the first content child with the
 * splash image as the second child over it, PluginUtils holding this activity and four plugins,
 * and exactly one recorded TalkingDataSDK init call.
 */
package com.velverel.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.tendcloud.tenddata.TalkingDataSDK;
import com.velverel.plugin.PluginUtils;

import org.cocos2dx.lib.ResizeLayout;
import org.junit.Test;

public class KozActivityTest extends GameTest {

    @Test
    public void startsWithGameViewUnderSplashAndCreatesPlugins() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        ResizeLayout root = (ResizeLayout) content.getChildAt(0);
        assertSame(activity.getGLSurfaceView(), root.getChildAt(0));
        assertTrue(content.getChildAt(1) instanceof ImageView);
        assertSame(activity, PluginUtils.getInstance().getMainActivity());
        assertEquals(4, PluginUtils.getInstance().getPlugins().size());
        // Counting matches, not just finding one, catches an init made twice.
        assertEquals(1, TalkingDataSDK.sent.stream().filter(s -> s.startsWith("init koz-app google-play")).count());
    }
}
