/*
 * Base for the game's Robolectric tests: before each test it clears the recorded native calls and
 * other recorded state, then starts KozActivity through its full startup, so each test begins with
 * a freshly created and resumed activity.
 */
package com.velverel.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.PlayStore;
import com.tendcloud.tenddata.TalkingDataSDK;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Starts KozActivity as Android starts it, with the game's native side shadowed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Natives.PluginUtilsShadow.class, Natives.VelverelActivityShadow.class,
        Natives.ImagePickerShadow.class, Natives.NativeEditboxShadow.class})
public abstract class GameTest {

    protected ActivityController<KozActivity> controller;
    protected KozActivity activity;

    @Before
    public void startGame() {
        // Cleared first, since these shared lists would otherwise carry entries from the previous
        // test.
        Natives.calls.clear();
        TalkingDataSDK.sent.clear();
        PlayStore.reset();
        controller = Robolectric.buildActivity(KozActivity.class).setup();
        activity = controller.get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
