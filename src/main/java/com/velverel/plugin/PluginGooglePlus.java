/*
 * Bridges Google sign-in to the plugin host through two independent request slots: event 4 runs
 * login, access revoke or sign-out, and event 3 answers token requests. `sendCommand` claims a
 * slot and, when Play services are available, dispatches through `doRequest`. When they are not,
 * it either fails the slot or, for a click-driven request with a resolvable error, shows the Play
 * services error dialog. Sign-in and dialog results come back through `onActivityResult`, matched
 * against the request codes registered with `PluginUtils`, and a successful recovery replays the
 * saved account request. Every reply goes out through `PluginUtils.onPluginResultAsync`, and the
 * slot is then reset to -1 so a new request can be accepted.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginGooglePlus implements InterfacePlugin {

	private static final String 	LOG_TAG = "GooglePlus";
	/**
	 * Both the activity and the Play services status are read when the plugin is constructed, so
	 * the main activity must already be registered with `PluginUtils` by then.
	 */
	private Activity 				mContext = PluginUtils.getInstance().getMainActivity();

	/**
	 * Command id of the pending event-4 request; -1 means the slot is free, and every reply path
	 * sets it back to -1.
	 */
	private int			curRequestCode = -1;
	/**
	 * Command id of the pending event-3 token request, with the same -1 rule as `curRequestCode`.
	 */
	private int			curRequestCode2 = -1;
	/**
	 * Request codes handed to `PluginUtils` so that `onActivityResult` can tell the sign-in result
	 * from the recovery dialog result; each is reset to -1 once its result has been handled.
	 */
	private int			signInRequestCode = -1;
	private int			recoverRequestCode = -1;
	/**
	 * Account action for the current event-4 request: 1 is login, 2 is revoke access, 3 is
	 * sign-out.
	 */
	private int			curRequestType = 0;
	private int			curRequestType2 = 0;

	private boolean		bDebug = true;
	private GoogleSignInClient mGoogleSignInClient;
	private String mGoogleSenderId = null;
	private String mGooglePushToken = null;
	/**
	 * Refreshed on resume and after a recovery dialog, so the check in `sendCommand` sees the
	 * current Play services state.
	 */
	private int 		googleAvaliable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
	private boolean      mIntentInProgress = false;


	@Override
	public int getPluginFunc() {
		return 24;
	}

	@Override
	public String getPluginInfo() {
		return String.format("Brief:Android Google+ Plugin; " +
						"PluginVersion:0.1; " +
						"Google Play Service SDK Version:7.5+; " +
						"Platform:Android; " +
						"Programmer:jdoe"
		);
	}

	@Override
	public void changeConfigs(JSONObject pJsonParams) {
		try {
			// Only the `SenderId` key is read; a config without it leaves the client and the
			// sender id unchanged.
			if (pJsonParams.has("SenderId")){
				mGoogleSenderId = pJsonParams.getString("SenderId");
				Log.e("PluginGooglePlus", "changeConfigs" + mGoogleSenderId);
				// The sign-in client exists only after a config carrying SenderId arrives; until
				// then login, signOut and revokeAccess fail the request.
				initGoogle();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a new sign-in client on each call, replacing any earlier one, and does nothing while
	 * no sender id is set.
	 */
	private void initGoogle() {
		if (mGoogleSenderId == null) {
			return;
		}
		// Configure sign-in to request the user's ID, email address, and basic
		// profile. ID and basic profile are included in DEFAULT_SIGN_IN.

		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.build();

		mGoogleSignInClient = GoogleSignIn.getClient(mContext, gso);
		LogD("initGoogle" + mGoogleSenderId);
	}

	private void LogE(String msg, Exception e) {
		Log.e(LOG_TAG, msg, e);
		e.printStackTrace();
	}

	private void LogD(String msg) {
		if (bDebug) {
			Log.d(LOG_TAG, msg);
		}
	}

	@Override
	public void setDebugMode(boolean pDebugMode) {
		bDebug = pDebugMode;
	}

	@Override
	public void sendCommand(final int pCommandId, final int pEventId, JSONObject pJsonParams) {
		LogD("params" + pJsonParams);
		boolean bClick = false;
		if (pEventId == 4) {
			// A second request while one is pending gets status 2 at once, and the pending request
			// is left untouched.
			if (curRequestCode >= 0) {
				PluginUtils.onPluginResultAsync(pCommandId, 2, null);
				return;
			}
			curRequestCode = pCommandId;
			curRequestType = 1;
			if (null != pJsonParams) {
				try {
					if (pJsonParams.has("click")) {
						bClick = pJsonParams.getBoolean("click");
					}
					// If both `logout` and `signout` are true, `logout` wins and the type is 2;
					// with neither flag, the type stays 1 (login).
					if (pJsonParams.has("logout") && pJsonParams.getBoolean("logout")) {
						curRequestType = 2;
					} else if (pJsonParams.has("signout") && pJsonParams.getBoolean("signout")) {
						curRequestType = 3;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else if (pEventId == 3) {
			if (curRequestCode2 >= 0) {
				PluginUtils.onPluginResultAsync(pCommandId, 2, null);
				return;
			}
			curRequestCode2 = pCommandId;
			// Type 6 is the default for event 3 and answers with {"code":2}; "init" gives 4 and
			// "delete" gives 5. Kept apart from curRequestType, which a recovery replays.
			curRequestType2 = 6;
			if(null != pJsonParams) {
				try {
					if (pJsonParams.has("init") && pJsonParams.getBoolean("init")) {
						curRequestType2 = 4;

					}else if (pJsonParams.has("delete") && pJsonParams.getBoolean("delete")) {
						curRequestType2 = 5;
					}
				} catch (JSONException e){
					LogE("JSON Error", e);
				}
			}
		}

		// `bClick` is only read for event 4, so a token request made while Play services are
		// unavailable always goes straight to `onNormalFail`.
		if (googleAvaliable != ConnectionResult.SUCCESS) {
			LogD("googleAvaliable != ConnectionResult.SUCCESS");
			if(bClick){
				mContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (GoogleApiAvailability.getInstance().isUserResolvableError(googleAvaliable)) {
							// The dialog result returns through onActivityResult under this code,
							// where a successful recovery replays doRequest with the saved
							// curRequestType. Back or a tap outside brings no result, so the
							// cancel is handed on as a cancelled result.
							recoverRequestCode = PluginUtils.getInstance().registerRequestCode(PluginGooglePlus.this, 10);
							Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(mContext, googleAvaliable, recoverRequestCode);
							dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface d) {
									onActivityResult(recoverRequestCode, Activity.RESULT_CANCELED, null);
								}
							});
							dialog.show();
							mIntentInProgress = true;
						} else {
							onNormalFail(pEventId);
						}
					}
				});
			}else{
				//login triggered automatically
				onNormalFail(pEventId);
			}
		}else {
			// Event 3 dispatches its own type, 4 to 6, and any other event uses the account type.
			doRequest(pEventId == 3 ? curRequestType2 : curRequestType);
		}
	}
	/**
	 * Maps the type to its action; type 6 answers the token slot at once with status 1, so nothing
	 * stays pending for it.
	 */
	private void doRequest(int requestType) {
		switch (requestType){
			case 1:
				login();
				break;
			case 2:
				revokeAccess();
				break;
			case 3:
				signOut();
				break;
			case 4:
				requestToken();
				break;
			case 5:
				deleteToken();
				break;
			case 6:
				PluginUtils.onPluginResultAsync(curRequestCode2, 1, "{\"code\":2}");
				curRequestCode2 = -1;
			default:
				break;
		}
	}

	/**
	 * Fails the slot of the given event only: 4 the account slot, 3 the token slot; the other
	 * slot's pending request stays open.
	 */
	private void onNormalFail(int pEventId) {
		if(pEventId == 4 && curRequestCode >= 0) {
			PluginUtils.onPluginResultAsync(curRequestCode, 4, "{\"code\":1}");
			curRequestCode = -1;
		} else if (pEventId == 3 && curRequestCode2 >= 0) {
			PluginUtils.onPluginResultAsync(curRequestCode2, 4, "{\"code\":1}");
			curRequestCode2 = -1;
		}
	}

	/**
	 * Without a client, only the account slot fails; otherwise a fresh request code is registered
	 * on the UI thread before the intent is started, and the outcome arrives in
	 * `onActivityResult`.
	 */
	private void login() {
		if (mGoogleSignInClient == null) {
			onNormalFail(4);
			return;
		}
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				signInRequestCode = PluginUtils.getInstance().registerRequestCode(PluginGooglePlus.this, 20);
				Intent signInIntent = mGoogleSignInClient.getSignInIntent();
				mContext.startActivityForResult(signInIntent, signInRequestCode);
			}
		});
	}

	private void signOut(){
		if (mGoogleSignInClient == null) {
			onNormalFail(4);
			return;
		}
		// The listener answers status 0 without reading the task, then frees the account slot.
		mGoogleSignInClient.signOut()
				.addOnCompleteListener(mContext, new OnCompleteListener<Void>() {
					@Override
					public void onComplete(Task<Void> task) {
						PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
						curRequestCode = -1;
						LogD("sign out success");
					}
				});
	}

	private void revokeAccess() {
		if (mGoogleSignInClient == null) {
			onNormalFail(4);
			return;
		}
		// Handled the same way as sign-out: status 0 and the account slot freed once the revoke
		// task completes.
		mGoogleSignInClient.revokeAccess()
				.addOnCompleteListener(mContext, new OnCompleteListener<Void>() {
					@Override
					public void onComplete(Task<Void> task) {
						PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
						curRequestCode = -1;
						LogD("revoke access success");
					}
				});
	}

	/**
	 * With a sender id set, this answers the pending token request with status 4, carrying the
	 * current `mGooglePushToken` value as its payload.
	 */
	private void requestToken() {
		if (mGoogleSenderId == null) {
			onNormalFail(3);
			return;
		}
			if(curRequestCode2 >= 0) {
				PluginUtils.onPluginResultAsync(curRequestCode2, 4, mGooglePushToken);
				curRequestCode2 = -1;
				LogD("request token fail");
			}
	}

	/**
	 * Gives the same reply as `requestToken`.
	 */
	private void deleteToken() {
		if (mGoogleSenderId == null) {
			onNormalFail(3);
			return;
		}
			if(curRequestCode2 >= 0) {
				PluginUtils.onPluginResultAsync(curRequestCode2, 4, mGooglePushToken);
				curRequestCode2 = -1;
				LogD("request token fail");
			}
	}


	@Override
	public void onActivityResult(int pRequestCode, int pResultCode, Intent pData) {
		LogD("onActivityResult" + pRequestCode + pResultCode + pData);
		// Only the sign-in code and the recovery code are handled here; other request codes are
		// ignored.
		if(pRequestCode == signInRequestCode || pRequestCode == recoverRequestCode) {
			mIntentInProgress = false;
			// With no account request pending, only the request code is cleared.
			if(curRequestCode >= 0 ) {
				if (pResultCode == Activity.RESULT_OK) {
					if(pRequestCode == signInRequestCode) {
						Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(pData);
						LogD("task:" + task);
						handleSignInResult(task);
					} else {
						// A recovery that succeeds reruns the saved account action, for example
						// type 3 runs sign-out again.
						doRequest(curRequestType);
					}
				} else {
					if (pResultCode == Activity.RESULT_CANCELED) {
						LogD("Cancel during resolving recoverable error.");
						PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
					} else {
						LogD("Error during resolving recoverable error.");
						PluginUtils.onPluginResultAsync(curRequestCode, 4, null);
					}
					curRequestCode = -1;
				}
			}
			if(pRequestCode == signInRequestCode) {
				signInRequestCode = -1;
			} else {
				recoverRequestCode = -1;
				// Re-reads the status after the dialog, so later requests reflect what the user
				// fixed.
				googleAvaliable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
			}
		}
	}

	private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
		try {
			// `getResult` throws `ApiException` when sign-in failed, which routes the request to
			// status 4 with `{"code":2}`.
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);
			// Name and id are quoted as JSON strings, so a quote in the display name stays valid.
			String result = String.format("{\"id\":%s,\"name\":%s}", JSONObject.quote(account.getId()), JSONObject.quote(account.getDisplayName()));
			PluginUtils.onPluginResultAsync(curRequestCode, 0, result);
			curRequestCode = -1;
			// Signed in successfully
			LogD("success:" + account.getId() + "-");
		} catch (ApiException e) {
			// Sign in was unsuccessful
			PluginUtils.onPluginResultAsync(curRequestCode, 4,"{\"code\":2}");
			curRequestCode = -1;
			LogE("signInResult:failed code=" + e.getStatusCode() + e.getMessage(),e);
		}
	}

	@Override
	public void onLifeCycle(ActivityLifeCycle pCycle, Bundle pExtra) {
		switch (pCycle) {
			case Resume:
				// Re-checks on resume so that an install or update made while the app was in the
				// background is picked up.
				googleAvaliable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
				break;
			default:
				break;
		}
	}

}
