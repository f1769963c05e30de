/*
 * Ties a Facebook session to the activity lifecycle and turns login progress into a single hook
 * for subclasses. onCreate builds a non-cancelable progress dialog. When Facebook is supported, it
 * also builds a UiLifecycleHelper whose status callback forwards to onSessionStateChange only
 * while the global "facebook_login_progress" pref is above zero. Each lifecycle method passes its
 * event on to that helper. onSessionStateChange records the OPENING step, reports a rejected
 * login, or fetches the signed-in user, and then runs call(), which subclasses override to react
 * once login has settled.
 */
package com.fendelix.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.fendelix.free.R;
import com.fendelix.free.Utilities;

import java.util.concurrent.Callable;

public class FacebookActivity extends Activity implements Callable<String> {
    
	protected ProgressDialog progressBar = null;
	/**
	 * Stays null when Facebook is unsupported, which is why every lifecycle method checks it
	 * before forwarding.
	 */
	private UiLifecycleHelper uiHelper = null; 
	/**
	 * Set after the first completed user request, so call() runs after only the first OPENED or
	 * OPENED_TOKEN_UPDATED completion in this instance's life.
	 */
	private boolean fbSessionOpened = false;

	@Override
    protected void onPause() {
		super.onPause();
	    if (uiHelper != null) {
	        uiHelper.onPause();
	    }
	}

	@Override
	protected void onDestroy() {
		// Dismissing a showing dialog before the activity is destroyed keeps Android from
		// reporting a leaked window.
		if (progressBar != null && progressBar.isShowing()) {
			progressBar.dismiss();
		}
		super.onDestroy();
	    if (uiHelper != null) {
	        uiHelper.onDestroy();
	    }
	}

	@Override
	protected void onResume() {
		super.onResume();
	    if (uiHelper != null) {
	        uiHelper.onResume();
	    }
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("FendeLix", "FACEBOOK FamiliesActivity::onActivityResult requestCode=" + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
	    if (uiHelper != null) {
	        uiHelper.onActivityResult(requestCode, resultCode, data);
	    }
    }
    
	@Override
    protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	    if (uiHelper != null) {
	        uiHelper.onSaveInstanceState(outState);
	    }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		progressBar = new ProgressDialog(this);
		progressBar.setCancelable(false);
		progressBar.setMessage(getString(R.string.fb_authentication));
		progressBar.setIndeterminate(true);
		
	    if (Utilities.isFacebookSupported()) {
			uiHelper = new UiLifecycleHelper(this, new Session.StatusCallback() {
				@Override
				public void call(Session session,
						SessionState state, Exception exception) {
					Log.e("FendeLix", "FACEBOOK SESSION state=" + state.toString() + 
							", exception=" + (exception != null ? exception.toString() : "none"
									) + " [FacebookActivity::onCreate]");
					// A zero pref means no login flow is being tracked, so the state change is
					// logged but not acted on.
					if (Utilities.getGlobalPref(FacebookActivity.this, 
							"facebook_login_progress", 0) > 0) {
						onSessionStateChange(FacebookActivity.this, session, state, progressBar);
					}
				}
			});
	    }

	    if (uiHelper != null) {
	        uiHelper.onCreate(savedInstanceState);
	    }
	    
	}
	
	/**
	 * Hook run after a login attempt settles, both on a rejected login and on the first user
	 * fetch; subclasses override it to continue their own work.
	 */
	@Override
	public String call() throws Exception {
		// Empty.
		return null;
	}

	public void onSessionStateChange(
			final Context context,
			final Session session, 
			final SessionState state,
			final ProgressDialog progressBar) {

		Log.e("FendeLix", "FACEBOOK SESSION state=" + state.toString() + " [Utilities::onSessionStateChange]");
		switch (state) {
		// The value 2 is what CLOSED_LOGIN_FAILED checks to tell that this flow reached OPENING
		// and was then cancelled or rejected.
		case OPENING:
			Utilities.putGlobalPref(context, "facebook_login_progress", 2);
			break;
		case CLOSED_LOGIN_FAILED:
			if (progressBar != null) {
				progressBar.dismiss();
			}
			// The pref is reset to 0 before the toast, so the status callback ignores later state
			// changes until a new flow sets it again.
			if (Utilities.getGlobalPref(context, "facebook_login_progress", 
					0) == 2) {
				// This means that login was cancelled/rejected.
				Utilities.putGlobalPref(context, "facebook_login_progress", 0);
				Toast.makeText(context, context.getString(R.string.fb_login_failed), Toast.LENGTH_LONG).show();
				try {
					FacebookActivity.this.call();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case OPENED_TOKEN_UPDATED:
		case OPENED:
			if (progressBar != null) {
				progressBar.show();
			}
	        // The user is fetched asynchronously. On completion the user is stored, the device id
	        // is registered when the trial check returns true, and the progress pref is cleared.
	        // The dialog is dismissed before call() runs.
	        Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
	            @Override
	            public void onCompleted(GraphUser user, Response response) {
	        		Log.e("FendeLix", "FACEBOOK GraphUserCallback::onCompleted");
	                Utilities.retrieveFacebookUser(context, user, response);
	                if (Utilities.registerDeviceIdTrial(FacebookActivity.this, false)) {
	                	Utilities.registerDeviceId(FacebookActivity.this);
	                }
					Utilities.putGlobalPref(context, "facebook_login_progress", 0);
	                if (progressBar != null) {
	    				progressBar.dismiss();
	                }
	                if (!fbSessionOpened) {
	                	// Invoke only when the session is established.
		                try {
							FacebookActivity.this.call();
						} catch (Exception e) {
							e.printStackTrace();
						}
	                }
	                fbSessionOpened = true;
	            }
	        });
	        request.executeAsync();
			break;
		default:
			break;
		}
	}

}
