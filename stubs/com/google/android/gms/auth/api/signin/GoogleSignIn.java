// Stand-in for Google Sign-In's GoogleSignIn: makes clients and reads the sign-in screen's result.
// The sign-in screen's result intent puts the String extras "id" and "displayName"; with both
// present the task succeeds with that account, otherwise it fails with ApiException(12500).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        // The activity and options are ignored in this stub, unlike the library, so requested
        // scopes such as email have no effect.
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data != null) {
            String id = data.getStringExtra("id");
            String displayName = data.getStringExtra("displayName");
            if (id != null && displayName != null) {
                return new Task<GoogleSignInAccount>(new GoogleSignInAccount(id, displayName), null);
            }
        }
        return new Task<GoogleSignInAccount>(null, new ApiException(12500));
    }
}
