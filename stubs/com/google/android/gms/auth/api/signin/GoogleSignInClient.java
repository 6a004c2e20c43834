// Stand-in for Google Sign-In's GoogleSignInClient: gives the sign-in screen intent and
// completes sign-out and revoke at once.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public Task<Void> signOut() {
        return new Task<Void>(null, null);
    }

    public Task<Void> revokeAccess() {
        return new Task<Void>(null, null);
    }
}
