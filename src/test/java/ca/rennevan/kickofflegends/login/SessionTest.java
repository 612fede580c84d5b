/*
 * Covers what follows sign-in: the Login error screen's retry and disconnect buttons, logout from
 * the main menu for each provider, and the checks that send the main activity back to Login.
 * Failures come from the server settings "settings.fail_path" and "settings.fail_status". Each is
 * set before the step it affects and cleared with an empty path, after which count and the request
 * log show how often each call was made. start and main come from SignedInTest, and
 * logoutAGoogleUserFromTheMenu is shared by the two Google logout tests.
 */
package ca.rennevan.kickofflegends.login;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.CookieManager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.twitter.sdk.android.core.TwitterCore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import ca.rennevan.kickofflegends.KolMainActivity;
import ca.rennevan.kickofflegends.Login;
import ca.rennevan.kickofflegends.R;
import device.Device;
import device.PlayServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** L8 to L11: the error screen, logging out, and the session guard. */
public class SessionTest extends SignInProcessTest {
    @Test
    public void errorScreenRetrySignsInAgain() throws Exception {
        device = Device.signedIn();
        // Only the Google login path fails, so the stored token reaches the server but the answer
        // sends Login to its error screen.
        device.server.set("settings.fail_path", "/login/mobile/google_v2");
        Login login = (Login) device.launch();
        assertTrue(device.waitFor(() -> shown(login, R.id.error_content_layout), 10000));
        assertTrue(device.visibleTexts().contains("Could not connect to the game server."));

        device.server.set("settings.fail_path", "");
        login.findViewById(R.id.retry_button).performClick();
        assertTrue(device.next(10000) instanceof Login);
        assertTrue(device.next(10000) instanceof KolMainActivity);
        // Two POSTs: the one that failed at launch and the one the retry made.
        assertEquals(2, count("POST /login/mobile/google_v2"));
    }

    @Test
    public void errorScreenDisconnectLogsOutOfFacebook() throws Exception {
        device = new Device(0);
        AccessToken.setCurrentAccessToken(facebookToken());
        device.server.set("settings.fail_path", "/login/mobile/facebook_v2");
        Login login = (Login) device.launch();
        assertTrue(device.waitFor(() -> shown(login, R.id.error_content_layout), 10000));

        // Disconnect clears the Facebook token and calls the server's logout before showing a
        // fresh Login with the buttons.
        login.findViewById(R.id.disconnect_button).performClick();
        Login out = (Login) device.next(10000);
        assertTrue(device.waitFor(() -> shown(out, R.id.fullscreen_content_layout), 10000));
        assertTrue(device.server.requests().contains("GET /logout"));
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void logoutFromTheMenu() throws Exception {
        device = new Device(0);
        AccessToken.setCurrentAccessToken(facebookToken());
        // start waits for the dashboard's first GET /api/me, so the logout runs on a fully
        // signed-in session.
        start(() -> device.server.requests().contains("GET /api/me"));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.logoutBt));
        Login login = (Login) device.next(10000);
        assertTrue(device.waitFor(() -> shown(login, R.id.fullscreen_content_layout)
                && AccessToken.getCurrentAccessToken() == null, 10000));
        assertTrue(device.server.requests().contains("GET /logout"));
        // No cookie is left for the server's origin, so the old session cannot sign the next start
        // in.
        assertNull(CookieManager.getInstance().getCookie(device.server.origin()));
    }

    @Test
    public void logoutFromTheMenuSignsOutOfGoogle() throws Exception {
        logoutAGoogleUserFromTheMenu();
        // The Google client is signed out exactly once and the stored token is removed, so the
        // next launch cannot sign in with it.
        assertEquals(1, PlayServices.signOuts());
        assertTrue(device.server.requests().contains("GET /logout"));
        assertFalse(device.app.getSharedPreferences("KoL", 0).contains("GoogleToken"));
        assertNull(CookieManager.getInstance().getCookie(device.server.origin()));
    }

    @Test
    public void googleSignInAfterLogoutKeepsTheNewSession() throws Exception {
        Login login = logoutAGoogleUserFromTheMenu();
        ((ViewGroup) login.findViewById(R.id.google_sign_in_button)).getChildAt(0).performClick();
        // Google's sign-in screen covers the app, then the app comes back with the signed-in account.
        device.leaveAndReturn();
        // Coming back to the app must not repeat the logout: the counts below stay at one logout
        // request and one Google sign-out while the new session opens the dashboard.
        ShadowActivity shadow = shadowOf(login);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount",
                GoogleSignInAccount.zaa("{\"id\":\"g1\",\"tokenId\":\"new-token\",\"expirationTime\":4102444800,\"obfuscatedIdentifier\":\"g1\",\"grantedScopes\":[]}")));
        assertTrue(device.next(10000) instanceof KolMainActivity);
        assertEquals(1, count("GET /logout"));
        assertEquals(1, PlayServices.signOuts());
    }

    @Test
    public void logoutFromTheMenuEndsTheTwitterSession() throws Exception {
        device = new Device(0);
        twitterSession();
        start(() -> device.server.requests().contains("GET /api/me"));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.logoutBt));
        Login login = (Login) device.next(10000);
        assertTrue(device.waitFor(() -> shown(login, R.id.fullscreen_content_layout), 10000));
        // No active Twitter session remains, so the next launch finds no credential and shows the
        // form; the single Twitter POST is still the one from the first start.
        assertNull(TwitterCore.getInstance().getSessionManager().getActiveSession());
        // The next start shows the sign-in form again.
        Login next = (Login) device.launch();
        assertTrue(device.waitFor(() -> shown(next, R.id.fullscreen_content_layout), 10000));
        assertEquals(1, count("POST /login/mobile/twitter"));
    }

    @Test
    public void anEndedLoginNoLongerSignsIn() throws Exception {
        device = Device.signedIn();
        Login first = (Login) device.launch();
        main = (KolMainActivity) device.next(10000);
        assertTrue(device.waitFor(() -> device.server.requests().contains("GET /api/me"), 10000));
        // Android ends that Login when the dashboard clears its task; the phone stand-in leaves it to the test.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(first);

        main.onOptionsItemSelected(new RoboMenuItem(R.id.logoutBt));
        Login login = (Login) device.next(10000);
        assertTrue(device.waitFor(() -> shown(login, R.id.fullscreen_content_layout), 10000));
        // Records the /api/me calls so far, so the wait below only passes on a call made by the
        // new session.
        int meCalls = count("GET /api/me");
        AccessToken.setCurrentAccessToken(facebookToken());
        assertTrue(device.next(10000) instanceof KolMainActivity);
        assertTrue(device.waitFor(() -> count("GET /api/me") > meCalls, 10000));
        // A single Facebook POST means only the live Login reacted to the token; the destroyed one
        // must not sign in as well.
        assertEquals(1, count("POST /login/mobile/facebook_v2"));
    }

    @Test
    public void screenWithoutSessionCookieOpensLogin() throws Exception {
        device = new Device(0);
        // Android starts no later step of an activity that finishes in onCreate.
        assertTrue(Robolectric.buildActivity(KolMainActivity.class).create().get().isFinishing());
        Login login = (Login) device.next(10000);
        assertTrue(device.waitFor(() -> shown(login, R.id.fullscreen_content_layout), 10000));
    }

    @Test
    public void forbiddenAnswerSendsToLogin() throws Exception {
        device = Device.signedIn();
        device.server.set("settings.fail_path", "/api/me");
        // A 403 on /api/me sends the main activity back to Login, which signs in again with the
        // stored Google token once the failure is cleared.
        device.server.set("settings.fail_status", 403);
        device.launch();
        assertTrue(device.next(10000) instanceof KolMainActivity);
        assertTrue(device.next(10000) instanceof Login);
        device.server.set("settings.fail_path", "");
        // The stored Google token signs in again.
        assertTrue(device.next(10000) instanceof KolMainActivity);
    }

    @Test
    public void otherErrorShowsLoginsErrorScreen() throws Exception {
        device = Device.signedIn();
        // No status is set, so the server's default failure for the path applies; unlike the 403
        // case, this ends on Login's error screen rather than a new sign-in.
        device.server.set("settings.fail_path", "/api/me");
        device.launch();
        assertTrue(device.next(10000) instanceof KolMainActivity);
        Activity login = device.next(10000);
        assertTrue(device.waitFor(() -> shown(login, R.id.error_content_layout), 10000));
    }

    @Test
    public void badRequestFetchesEverythingAgain() throws Exception {
        device = Device.signedIn();
        device.server.set("settings.fail_path", "/api/wall");
        // A 400 on the wall makes the app fetch everything again: once the failure is cleared,
        // both /api/me and /api/wall must have been requested more than once.
        device.server.set("settings.fail_status", 400);
        device.launch();
        device.next(10000);
        assertTrue(device.waitFor(() -> count("GET /api/wall") > 0, 10000));
        device.server.set("settings.fail_path", "");
        assertTrue(device.waitFor(() -> count("GET /api/me") > 1 && count("GET /api/wall") > 1, 10000));
    }

    /**
     * The view must exist; a missing id throws NullPointerException instead of returning false.
     */
    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).isShown();
    }

    /** A Google user (the signed-in phone's) logs out from the menu; returns the sign-in screen that then shows. */
    private Login logoutAGoogleUserFromTheMenu() throws Exception {
        device = Device.signedIn();
        start(() -> device.server.requests().contains("GET /api/me"));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.logoutBt));
        Login login = (Login) device.next(10000);
        assertTrue(device.waitFor(() -> shown(login, R.id.fullscreen_content_layout), 10000));
        return login;
    }
}
