/*
 * These tests cover plugin 8, analytics. Each command is event 3 with a body of the form
 * {"ctype":…, "params":…}. The results are read from the strings that TalkingDataSDK records in
 * sent, and count counts those that start with a prefix.
 */
package com.velverel.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.tendcloud.tenddata.TalkingDataSDK;
import com.velverel.plugin.PluginUtils;

import org.junit.Test;

public class PluginTalkingDataTest extends GameTest {

    private static void send(String ctype, String params) {
        PluginUtils.sendCommand(8, 1, 3, "{\"ctype\":\"" + ctype + "\",\"params\":" + params + "}");
    }

    private static long count(String prefix) {
        return TalkingDataSDK.sent.stream().filter(s -> s.startsWith(prefix)).count();
    }

    @Test
    public void userinfoRegistersANewAccountOnceAndLogsInEachTime() {
        String user = "{\"uid\":\"u9\",\"sid\":\"a1\",\"uname\":\"Ann\",\"ltype\":\"facebook\",\"level\":3}";
        send("userinfo", user);
        // A file named "<sid>_<uid>.txt" marks the account as registered. The same userinfo sent
        // again logs in a second time but does not register again.
        assertTrue(activity.getFileStreamPath("a1_u9.txt").exists());
        send("userinfo", user);
        // In the profile line, sid appears as property1, level as property2, and "facebook" as
        // TYPE1.
        assertEquals(1, count("onRegister u9 Profile{name=Ann,property1=a1,property2=3,type=TYPE1}"));
        assertEquals(2, count("onLogin u9 Profile{name=Ann"));
    }

    @Test
    public void customEventIsSentOnceRegisterSendsNothing() {
        TalkingDataSDK.sent.clear();
        send("register", "{\"eventId\":\"reg\"}");
        send("levelUp", "{\"eventId\":\"lv\",\"n\":2}");
        send("levelUp", "{\"n\":3}");
        controller.pause().resume();
        // "register" sends nothing. The levelUp without an eventId is expected under its ctype
        // name, "levelUp".
        assertEquals(1, count("onEvent lv 0.0 {"));
        assertEquals(1, count("onEvent levelUp 0.0 {n=3}"));
        assertEquals(4, TalkingDataSDK.sent.size());
        // onResume is expected as the fourth and last line, after the pause/resume cycle.
        assertEquals("onResume", TalkingDataSDK.sent.get(3));
    }

    @Test
    public void hideLogoHidesTheSplashInsteadOfAnEvent() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(2, content.getChildCount());
        // "loading" with eventId hideLogo removes one of the two content children and records no
        // event.
        send("loading", "{\"eventId\":\"hideLogo\"}");
        idle();
        assertEquals(1, content.getChildCount());
        assertEquals(0, count("onEvent"));
    }
}
