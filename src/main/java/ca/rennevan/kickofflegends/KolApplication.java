/*
 * Application-wide state for the app: on startup it initializes the analytics, Facebook and
 * Twitter SDKs and creates the shared data layer with an HTTP error handler that sends the user to
 * the login screen when needed. Activities report their start and stop here, which gives the
 * current activity and a foreground flag that pauses or starts the notification service. A stack
 * of status strings is mirrored to the socket whenever one exists. Login state is checked through
 * the session cookie before communication starts, and the intro screens already viewed are kept in
 * shared preferences.
 */
package ca.rennevan.kickofflegends;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;

import ca.rennevan.kickofflegends.extensions.KolSocketIo;
import ca.rennevan.kickofflegends.extensions.SharedPrefHelper;
import ca.rennevan.kickofflegends.extensions.notifications.NotificationService;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.tools.HttpRequestHelper;
import ca.rennevan.kickofflegends.tools.KolAnalyticsTrackers;

import com.android.volley.VolleyError;
import com.facebook.FacebookSdk;
import com.twitter.sdk.android.core.Twitter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class KolApplication extends Application {
    public static final String TAG = KolApplication.class.getSimpleName();
    private static final String ALL_INTRO_VIEWED_KEY = "AllIntroViewed";

    private KolAnalyticsTrackers kolAnalyticsTrackers;
    private static KolApplication mInstance;
    private Activity currentActivity;
    private ForegroundStatus foregroundStatus;
    /**
     * The last element is the current status; pushes add on top and a pop restores and resends the
     * previous entry.
     */
    private static ArrayList<String> statusStack = null;
    /**
     * Loaded lazily from preferences; null means not loaded yet.
     */
    private static Set<String> introViewed = null;

    @Override
    public void onCreate() {
        super.onCreate();

        foregroundStatus = new ForegroundStatus();

        statusStack = new ArrayList<>();

        // Init analytics trackers
        kolAnalyticsTrackers = KolAnalyticsTrackers.initialize(this);

        // Resetting to null makes the next intro query reload the set from preferences.
        introViewed = null;
        // Init Facebook SDK
        FacebookSdk.sdkInitialize(getApplicationContext());

        // Init Twitter SDK
        Twitter.initialize(getApplicationContext());


        mInstance = this;

        try {
            // A 400 reinitializes all data nodes and a 404 is ignored. A 403 or any other error
            // cancels pending requests and opens the login screen (login intent for 403, error
            // intent otherwise); if Login is already showing, it handles the error itself.
            KolData.create(this, new HttpRequestHelper.ErrorHandler() {
                @Override
                public void on400(HttpRequestHelper requestHelper, VolleyError error) {
                    KolData.get().reinitAllNodes();
                }

                @Override
                public void on403(HttpRequestHelper requestHelper, VolleyError error) {
                    // With no started activity, such as while the app is in the background, the
                    // error is ignored and requests are not cancelled.
                    if (currentActivity != null) {
                        requestHelper.cancelAllRequest();
                        if (currentActivity instanceof Login) {
                            ((Login)currentActivity).onRequestError();
                        } else {
                            currentActivity.startActivity(Login.buildLoginIntent(currentActivity));
                        }
                    }
                }

                @Override
                public void on404(HttpRequestHelper requestHelper, VolleyError error) {
                }

                @Override
                public void onError(HttpRequestHelper requestHelper, VolleyError error) {
                    if (currentActivity != null) {
                        requestHelper.cancelAllRequest();
                        if (currentActivity instanceof Login) {
                            ((Login)currentActivity).onRequestError();
                        } else {
                            currentActivity.startActivity(Login.buildErrorIntent(currentActivity));
                        }
                    }
                }
            });
        } catch (Exception e) {
            // A failed creation is only printed, and startup goes on.
            e.printStackTrace();
        }
    }

    /**
     * Returns null until onCreate has run.
     */
    public static synchronized KolApplication getInstance() {
        return mInstance;
    }

    public KolAnalyticsTrackers.KolTracker getDefaultTracker() {
        return kolAnalyticsTrackers.getAppTracker();
    }

    public void setAnalyticsVars(int userId, int leagueId) {
        KolAnalyticsTrackers.KolTracker kolTracker = getDefaultTracker();

        kolTracker.setUserId(userId);
        kolTracker.setLeagueId(leagueId);
    }

    public void onStartActivity(Activity activity) {
        currentActivity = activity;
        foregroundStatus.setInForeground();
    }

    public void onStopActivity(Activity activity) {
        // On a normal switch the new activity starts before the old one stops, so the identity
        // check keeps the old one's stop from clearing the new activity or marking the app as
        // backgrounded.
        if (currentActivity != null && currentActivity == activity) {
            currentActivity = null;
            foregroundStatus.exitedForeground();
        }
    }

    public boolean isInForeground() {
        return foregroundStatus.isInForeground();
    }

    public void setStatus(String status) {
        statusStack.clear();
        statusStack.add(status);
        sendStatusIfConnected(status);
    }

    public void pushStatus(String status) {
        statusStack.add(status);
        sendStatusIfConnected(status);
    }

    /**
     * For example, [home, match] becomes [home] and "home" is sent again; with one entry or none
     * the stack is just cleared and nothing is sent.
     */
    public void popStatus() {
        if (statusStack.size() > 1) {
            statusStack.remove(statusStack.size() - 1);
            String status = statusStack.get(statusStack.size() - 1);

            sendStatusIfConnected(status);
        } else {
            statusStack.clear();
        }
    }

    /**
     * Without a socket the status is still recorded in the stack but not sent.
     */
    private void sendStatusIfConnected(String status) {
        KolSocketIo socket = KolSocketIo.getInstance();

        if (socket != null) {
            socket.sendStatus(status);
        }
    }

    /**
     * The cookie is deleted through the request helper of the freshly recreated data layer, then
     * the socket is dropped and the Login screen opens.
     */
    public void disconnect() {
        try {
            KolData.recreate();
        } catch (Exception e) {
            e.printStackTrace();
        }

        KolData.get().requestHelper.deleteSessionCookie();
        statusStack.clear();

        KolSocketIo.destroyInstance();
        startActivity(Login.buildDisconnectIntent(this));
    }

    private void initCommunication() {
        KolData data = KolData.get();
        // The guard keeps repeated login checks from creating another socket once communication
        // has started.
        if (!data.isStarted()) {
            KolSocketIo.initInstance();
            data.startIt();
        }
    }

    public boolean ensureLoggedIn() {
        KolData data = KolData.get();
        // Without a session cookie the login screen opens and the caller gets false, so it should
        // not go on.
        if (!data.requestHelper.hasSessionCookie()) {
            startActivity(Login.buildLoginIntent(this));
            return false;
        }

        initCommunication();
        return true;
    }

    /**
     * The data layer is rebuilt and the old socket discarded, so later calls work with fresh
     * instances.
     */
    public void afterAuthenticate() {
        try {
            KolData.recreate();

        } catch (Exception e) {
            e.printStackTrace();
        }
        KolSocketIo.destroyInstance();
    }

    public boolean wasIntroViewed(Class c) {
        if (introViewed == null) {
            loadIntroViewed();
        }

        // Entries are fully qualified class names.
        return introViewed.contains(c.getName());
    }

    public void setIntroViewed(Class c) {
        if (introViewed == null) {
            loadIntroViewed();
        }

        // add returns false for a duplicate, so preferences are written only when the set changes.
        if (introViewed.add(c.getName())) {
            saveIntroViewed();
        }
    }

    public void resetIntroViewed() {
        introViewed = new HashSet<>();
        saveIntroViewed();
    }

    private void loadIntroViewed() {
        SharedPrefHelper sp = new SharedPrefHelper(this);

        introViewed = new HashSet<>(sp.getArray(ALL_INTRO_VIEWED_KEY));
    }

    private void saveIntroViewed() {
        if (introViewed == null) {
            return;
        }

        SharedPrefHelper sp = new SharedPrefHelper(this);

        sp.saveArray(ALL_INTRO_VIEWED_KEY, new ArrayList<>(introViewed));
    }

    private enum ForegroundState {
        running,
        floating,
        notrunning
    }

    /**
     * The state starts as null, so the first setInForeground always pauses notifications, and
     * isInForeground is already true before any activity starts.
     */
    class ForegroundStatus {
        private Handler timerHandler;
        private final Object lock = new Object();
        private ForegroundState state;
        private Runnable delayedSetNotRunning;

        ForegroundStatus() {
            timerHandler = new Handler();
        }

        public synchronized void setInForeground() {
            synchronized (lock) {
                delayedSetNotRunning = null;

                if (state != ForegroundState.running) {
                    delayedSetNotRunning = null;
                    state = ForegroundState.running;
                    NotificationService.pauseIt(KolApplication.this);
                }
            }
        }

        /**
         * Starts the notification service only on the change into notrunning, not again on
         * repeated calls.
         */
        public void exitedForeground() {
            synchronized (lock) {
                if (state != ForegroundState.notrunning) {
                    state = ForegroundState.notrunning;
                    NotificationService.startIt(KolApplication.this);
                }
            }
        }

        public boolean isInForeground() {
            return state != ForegroundState.notrunning;
        }
    }
}
