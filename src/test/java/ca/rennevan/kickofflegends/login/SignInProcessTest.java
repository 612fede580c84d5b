package ca.rennevan.kickofflegends.login;

import com.facebook.AccessToken;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import ca.rennevan.kickofflegends.SignedInTest;

/** The sign-in tests, with the sign-in SDKs' sessions they start from. */
public abstract class SignInProcessTest extends SignedInTest {
    /** A signed-in Facebook user's token. */
    static AccessToken facebookToken() {
        return new AccessToken("fb-token", "fb-app", "fb-user", null, null, null, null, null, null);
    }

    /** Signs a Twitter user in, as an earlier start would have. */
    static void twitterSession() {
        TwitterCore.getInstance().getSessionManager()
                .setActiveSession(new TwitterSession(new TwitterAuthToken("tw-token", "tw-secret")));
    }
}
