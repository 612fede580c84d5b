package ca.rennevan.kickofflegends.login;

import com.facebook.AccessToken;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import org.junit.After;

import java.lang.reflect.Field;

import ca.rennevan.kickofflegends.SignedInTest;

/** The sign-in tests, which also end the sign-in SDKs' process-wide state after each test. */
public abstract class SignInProcessTest extends SignedInTest {
    @After
    @Override
    public void close() throws Exception {
        super.close();
        endProcess();
    }

    /** A signed-in Facebook user's token. */
    static AccessToken facebookToken() {
        return new AccessToken("fb-token", "fb-app", "fb-user", null, null, null, null, null, null);
    }

    /** Signs a Twitter user in, as an earlier start would have. */
    static void twitterSession() {
        TwitterCore.getInstance().getSessionManager()
                .setActiveSession(new TwitterSession(new TwitterAuthToken("tw-token", "tw-secret")));
    }

    /**
     * Robolectric gives each test a new app but keeps the statics of libraries: the SDKs' sessions, and the
     * broadcast manager that holds every earlier Login's Facebook token tracker. Drops them, as a new process would.
     */
    static void endProcess() throws Exception {
        AccessToken.setCurrentAccessToken(null);
        TwitterCore.getInstance().getSessionManager().setActiveSession(null);
        for (String[] single : new String[][] {{"android.support.v4.content.LocalBroadcastManager", "mInstance"},
                {"com.facebook.AccessTokenManager", "instance"}}) {
            Field field = Class.forName(single[0]).getDeclaredField(single[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
