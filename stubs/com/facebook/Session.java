// Stand-in for the Facebook Android SDK 3.x: a login session without any login UI. Opening a session
// opens it at once (OPENING, then OPENED; callbacks run on the main looper); the Graph stand-in server
// decides which user "me" is. The open state is kept in the SharedPreferences "facebook_stand_in",
// so a later new Session(Context) starts in CREATED_TOKEN_LOADED, as the SDK's token cache does.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static final String PREFS = "facebook_stand_in";
    private static final List<String> DEFAULT_PERMISSIONS =
            Arrays.asList("email", "user_relationships", "user_friends");

    private static final Object LOCK = new Object();
    private static Session activeSession;
    /** Callbacks of UiLifecycleHelpers; they hear the state changes of whichever session is active. */
    private static final List<StatusCallback> activeSessionCallbacks = new ArrayList<StatusCallback>();

    private final Context context;
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private SessionState state;
    private List<String> permissions = Collections.emptyList();

    public Session(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        SharedPreferences prefs = prefs();
        if (prefs.getString("token", null) != null) {
            state = SessionState.CREATED_TOKEN_LOADED;
            permissions = splitPermissions(prefs.getString("permissions", ""));
        } else {
            state = SessionState.CREATED;
        }
    }

    public static Session getActiveSession() {
        synchronized (LOCK) {
            return activeSession;
        }
    }

    public static void setActiveSession(Session session) {
        synchronized (LOCK) {
            activeSession = session;
        }
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI,
            List<String> permissions, StatusCallback callback) {
        Session session = new Session(activity);
        if (!allowLoginUI && session.getState() != SessionState.CREATED_TOKEN_LOADED) {
            return null;
        }
        setActiveSession(session);
        session.open(permissions, callback);
        return session;
    }

    public final boolean isOpened() {
        return getState().isOpened();
    }

    public final boolean isClosed() {
        return getState().isClosed();
    }

    public final SessionState getState() {
        synchronized (LOCK) {
            return state;
        }
    }

    public final List<String> getPermissions() {
        synchronized (LOCK) {
            return permissions;
        }
    }

    public final void closeAndClearTokenInformation() {
        prefs().edit().clear().commit();
        SessionState old = getState();
        if (old == SessionState.CREATED || old == SessionState.OPENING) {
            setState(SessionState.CLOSED_LOGIN_FAILED, null);
        } else if (!old.isClosed()) {
            setState(SessionState.CLOSED, null);
        }
        synchronized (LOCK) {
            permissions = Collections.emptyList();
        }
    }

    /** Opens the session for the permissions asked (or the app's usual three); used by openActiveSession and UiLifecycleHelper. */
    void open(List<String> asked, StatusCallback callback) {
        if (callback != null) {
            addCallback(callback);
        }
        List<String> granted;
        if (asked != null && !asked.isEmpty()) {
            granted = Collections.unmodifiableList(new ArrayList<String>(asked));
        } else if (getState() == SessionState.CREATED_TOKEN_LOADED && !getPermissions().isEmpty()) {
            granted = getPermissions();
        } else {
            granted = DEFAULT_PERMISSIONS;
        }
        setState(SessionState.OPENING, null);
        prefs().edit()
                .putString("token", UUID.randomUUID().toString())
                .putString("permissions", TextUtils.join(",", granted))
                .commit();
        synchronized (LOCK) {
            permissions = granted;
        }
        setState(SessionState.OPENED, null);
    }

    void addCallback(StatusCallback callback) {
        synchronized (LOCK) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
    }

    static void addActiveSessionCallback(StatusCallback callback) {
        synchronized (LOCK) {
            if (!activeSessionCallbacks.contains(callback)) {
                activeSessionCallbacks.add(callback);
            }
        }
    }

    static void removeActiveSessionCallback(StatusCallback callback) {
        synchronized (LOCK) {
            activeSessionCallbacks.remove(callback);
        }
    }

    /** Sets the new state now and tells the callbacks on the main looper, in order (as the SDK does). */
    private void setState(final SessionState newState, final Exception exception) {
        synchronized (LOCK) {
            state = newState;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                List<StatusCallback> targets;
                synchronized (LOCK) {
                    targets = new ArrayList<StatusCallback>(callbacks);
                    if (activeSession == Session.this) {
                        for (StatusCallback c : activeSessionCallbacks) {
                            if (!targets.contains(c)) {
                                targets.add(c);
                            }
                        }
                    }
                }
                for (StatusCallback c : targets) {
                    c.call(Session.this, newState, exception);
                }
            }
        });
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static List<String> splitPermissions(String joined) {
        List<String> list = new ArrayList<String>();
        for (String p : joined.split(",")) {
            if (p.length() > 0) {
                list.add(p);
            }
        }
        return Collections.unmodifiableList(list);
    }

    @Override
    public String toString() {
        return "{Session state:" + getState() + ", permissions:" + getPermissions() + "}";
    }
}
