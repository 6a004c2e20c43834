package com.velverel.game;

import android.view.View;
import android.view.ViewGroup;

import com.velverel.plugin.InterfacePlugin;
import com.velverel.plugin.PluginUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start example (not part of the test run): launches KozActivity as Android does and
 * prints the view tree it shows and the plugins that PluginUtils holds.
 */
@RunWith(RobolectricTestRunner.class)
public class StartKoz {

    @Test
    public void start() {
        // setup() drives the activity through create, start, resume and visible, as a launch does.
        KozActivity activity = Robolectric.buildActivity(KozActivity.class).setup().get();
        print(activity.findViewById(android.R.id.content), "");
        // Lists each plugin PluginUtils holds, with its function and info.
        for (InterfacePlugin plugin : PluginUtils.getInstance().getPlugins()) {
            System.out.println("plugin " + plugin.getPluginFunc() + ": " + plugin.getPluginInfo());
        }
    }

    /**
     * Depth first, indented two spaces per level.
     */
    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
