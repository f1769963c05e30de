// Stand-in for the Facebook Android SDK 3.x: ties an activity's lifecycle to the active Session.
// onCreate makes sure there is an active session; while resumed, the callback hears the active
// session's state changes; a session restored from the stand-in token cache is opened on resume.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
    private final Activity activity;
    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (Session.getActiveSession() == null) {
            Session.setActiveSession(new Session(activity));
        }
    }

    public void onResume() {
        if (callback != null) {
            Session.addActiveSessionCallback(callback);
        }
        Session session = Session.getActiveSession();
        if (session != null && session.getState() == SessionState.CREATED_TOKEN_LOADED) {
            session.open(null, null);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No login activity is ever started, so there is no result to hand on.
    }

    public void onSaveInstanceState(Bundle outState) {
        // The session lives in a static field and the stand-in token cache; nothing to save.
    }

    public void onPause() {
        if (callback != null) {
            Session.removeActiveSessionCallback(callback);
        }
    }

    public void onDestroy() {
        if (callback != null) {
            Session.removeActiveSessionCallback(callback);
        }
    }
}
