/*
 * These tests cover plugin 24, Google sign-in. installPlayServices makes the Play services package
 * appear installed. send issues a command and idles. signInAnswers takes the next activity started
 * for result, checks that it is the sign-in screen and returns the given result to it. answer
 * removes the oldest recorded line. Event 4 is used as login, and event 3 with init as the token
 * request.
 */
package com.velverel.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.velverel.plugin.PluginUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class PluginGooglePlusTest extends GameTest {

    private void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private void send(int requestCode, int eventId, String params) {
        PluginUtils.sendCommand(24, requestCode, eventId, params);
        idle();
    }

    /** The sign-in screen started for result answers with the given result. */
    private void signInAnswers(int resultCode, Intent data) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        idle();
    }

    private static String answer() {
        return Natives.calls.remove(0);
    }

    @Test
    public void loginAnswersWithTheAccount() {
        installPlayServices();
        controller.pause().resume();
        PluginUtils.changeConfigs(24, "{\"SenderId\":\"1234\"}");
        send(7, 4, null);
        signInAnswers(Activity.RESULT_OK, new Intent().putExtra("id", "g1").putExtra("displayName", "Ann"));
        // The extras "id" and "displayName" come back as the JSON keys "id" and "name".
        assertEquals("result 7 0 {\"id\":\"g1\",\"name\":\"Ann\"}", answer());
    }

    @Test
    public void busyFailedCancelledSignOutAndTokenRequests() {
        installPlayServices();
        controller.pause().resume();
        // Event 3 with no params answers code 1 with {"code":2}.
        send(1, 3, null);
        assertEquals("result 1 1 {\"code\":2}", answer());
        send(8, 3, "{\"init\":true}"); // no SenderId yet: no token and no sign-in client
        assertEquals("result 8 4 {\"code\":1}", answer());
        send(9, 4, null);
        assertEquals("result 9 4 {\"code\":1}", answer());
        PluginUtils.changeConfigs(24, "{\"SenderId\":\"1234\"}");
        send(2, 3, "{\"init\":true}");
        // Once a SenderId is configured, init answers 4 with null.
        assertEquals("result 2 4 null", answer());

        send(3, 4, null);
        // A second login (request 4) while the first still waits on the sign-in screen answers 2
        // at once.
        send(4, 4, null);
        assertEquals("result 4 2 null", answer());
        signInAnswers(Activity.RESULT_OK, new Intent());
        // The first login answers only after its screen returns. The OK result has no account
        // extras, so it answers 4 with code 2.
        assertEquals("result 3 4 {\"code\":2}", answer());
        send(5, 4, null);
        // A cancelled sign-in screen answers 2.
        signInAnswers(Activity.RESULT_CANCELED, null);
        assertEquals("result 5 2 null", answer());

        send(6, 4, "{\"logout\":true}");
        send(7, 4, "{\"signout\":true}");
        // Logout and signout each answer 0, in the order sent, with no sign-in screen.
        assertEquals("result 6 0 null", answer());
        assertEquals("result 7 0 null", answer());
    }

    @Test
    public void withoutPlayServicesOnlyAClickGetsTheDialogWhichRetries() {
        PluginUtils.changeConfigs(24, "{\"SenderId\":\"1234\"}");
        send(1, 4, null);
        // Without Play services, a plain login fails with code 1 and shows no dialog.
        assertEquals("result 1 4 {\"code\":1}", answer());

        send(8, 4, "{\"click\":true}");
        // With "click", a dialog appears instead, and cancelling it answers 2.
        ShadowAlertDialog.getLatestAlertDialog().cancel(); // back or a tap outside
        idle();
        assertEquals("result 8 2 null", answer());

        send(2, 4, "{\"click\":true}");
        send(3, 3, "{\"init\":true}"); // fails alone, the login waits on the dialog
        assertEquals("result 3 4 {\"code\":1}", answer());
        // The positive button opens the store page for Play services. Once the package is
        // installed and that screen returns, the login that was waiting (request 2) goes on to
        // sign-in and answers with the account.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult store = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("market://details?id=com.google.android.gms", store.intent.getDataString());
        installPlayServices();
        shadowOf(activity).receiveResult(store.intent, Activity.RESULT_OK, null);
        idle();
        signInAnswers(Activity.RESULT_OK, new Intent().putExtra("id", "g2").putExtra("displayName", "Bo"));
        assertEquals("result 2 0 {\"id\":\"g2\",\"name\":\"Bo\"}", answer());
    }
}
