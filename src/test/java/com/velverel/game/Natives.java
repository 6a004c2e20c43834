/*
 * Robolectric shadows replace the native entry points of four classes, and each call becomes one
 * line in the shared calls list. Tests assert on the list's content and order. Nothing in this
 * file empties the list; tests clear it or remove lines as they read them.
 */
package com.velverel.game;

import com.velverel.lib.ImagePicker;
import com.velverel.lib.NativeEditbox;
import com.velverel.lib.VelverelActivity;
import com.velverel.plugin.PluginUtils;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Shadows of the native methods (the game's C++ side): each call that reaches the game is kept as
 * one line.
 */
public class Natives {

    /**
     * Each line is a kind word followed by the arguments, joined by single spaces, so a null
     * string shows as "null", as in "result 7 0 null".
     */
    public static final List<String> calls = new ArrayList<>();

    @Implements(PluginUtils.class)
    public static class PluginUtilsShadow {
        @Implementation
        protected static void onPluginResult(int requestCode, int code, String result) {
            calls.add("result " + requestCode + " " + code + " " + result);
        }
    }

    /**
     * It extends ShadowActivity because it stands in for the shadow of an Activity subclass, so
     * shadowOf(activity) still gives the activity features the tests use.
     */
    @Implements(VelverelActivity.class)
    public static class VelverelActivityShadow extends ShadowActivity {
        @Implementation
        protected static void sendEvent(int type, int code, String msg) {
            calls.add("event " + type + " " + code + " " + msg);
        }
    }

    @Implements(ImagePicker.class)
    public static class ImagePickerShadow {
        @Implementation
        protected static void onImageSaved(String url) {
            calls.add("saved " + url);
        }
    }

    /**
     * The edit box tests compare these three kinds of line in the order begin, changed…, end.
     */
    @Implements(NativeEditbox.class)
    public static class NativeEditboxShadow {
        @Implementation
        protected static void editBoxEditingChanged(int idx, String text) {
            calls.add("changed " + idx + " " + text);
        }

        @Implementation
        protected static void editBoxEditingDidBegin(int idx) {
            calls.add("begin " + idx);
        }

        @Implementation
        protected static void editBoxEditingDidEnd(int idx, String text) {
            calls.add("end " + idx + " " + text);
        }
    }
}
