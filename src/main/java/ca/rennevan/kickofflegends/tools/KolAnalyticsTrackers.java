package ca.rennevan.kickofflegends.tools;

import android.content.Context;
import android.util.Log;

/**
 * The app's analytics: screen views and actions (category, action, label, value), logged with the
 * user id and league id set last. No analytics service is linked in, so hits go to the log.
 */
public class KolAnalyticsTrackers {
    private final KolTracker appTracker = new KolTracker();

    public static KolAnalyticsTrackers initialize(Context context) {
        return new KolAnalyticsTrackers();
    }

    public KolTracker getAppTracker() {
        return appTracker;
    }

    public static class KolTracker {
        private static final String TAG = "KolAnalytics";
        private int userId;
        private int leagueId;

        public void setUserId(int userId) {
            this.userId = userId;
        }

        public void setLeagueId(int leagueId) {
            this.leagueId = leagueId;
        }

        public void sendScreenName(String screenName) {
            Log.i(TAG, "screen=" + screenName + " user=" + userId + " league=" + leagueId);
        }

        /** label may be null. */
        public void sendAction(String category, String action, String label, long value) {
            Log.i(TAG, "category=" + category + " action=" + action + " label=" + label + " value=" + value
                    + " user=" + userId + " league=" + leagueId);
        }
    }
}
