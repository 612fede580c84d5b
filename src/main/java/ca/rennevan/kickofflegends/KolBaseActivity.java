/*
 * Base activity that applies the saved language on creation and reports each start and stop to the
 * application, which uses them to track the current activity and foreground state.
 */
package ca.rennevan.kickofflegends;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ca.rennevan.kickofflegends.extensions.LocaleHelper;
import ca.rennevan.kickofflegends.tools.KolAnalyticsTrackers;

public class KolBaseActivity extends AppCompatActivity {
    String LD = "Northwind Labs";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LocaleHelper.initLang(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        KolApplication.getInstance().onStartActivity(this);
    }

    @Override
    protected void onStop() {
        // Reported before the superclass stop, as the mirror of onStart, which reports after the
        // superclass start.
        KolApplication.getInstance().onStopActivity(this);
        super.onStop();
    }

    public KolAnalyticsTrackers.KolTracker getAppTracker() {
        return KolApplication.getInstance().getDefaultTracker();
    }

    /**
     * Returns false when the login screen was opened instead of starting communication.
     */
    public boolean ensureLoggedIn() {
        KolApplication app = (KolApplication) getApplication();
        return app.ensureLoggedIn();
    }
}
