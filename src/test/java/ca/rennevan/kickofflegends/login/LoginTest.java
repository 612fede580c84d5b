/*
 * Signs in through each provider against the Device's server and checks the POST bodies it
 * received, the stored Google token and the arrival on the dashboard. Start-up tests seed SDK
 * state before launching: Facebook's current token, Twitter's active session, or the signed-in
 * Device's stored Google token. Together they fix the order Google, then Facebook, then Twitter.
 * Button tests first wait for the sign-in form through signInForm, then act on one provider.
 * assertOnDashboard is the shared end point, and request builds the WebView requests that finish
 * the Steam flow.
 */
package ca.rennevan.kickofflegends.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Map;

import ca.rennevan.kickofflegends.KolMainActivity;
import ca.rennevan.kickofflegends.Login;
import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.fragments.maincontents.DashboardFragment;
import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** L2 to L6: signing in at start from a stored credential, and with each provider's button. */
public class LoginTest extends SignInProcessTest {
    @Test
    public void storedGoogleTokenComesBeforeFacebookAndTwitter() throws Exception {
        device = Device.signedIn();
        // All three credentials are present, but only the Google POST may be sent, so lastBody
        // must be null for the other two paths.
        AccessToken.setCurrentAccessToken(facebookToken());
        twitterSession();
        device.launch();
        assertOnDashboard((KolMainActivity) device.next(10000));
        assertEquals("{\"id_token\":\"stored-google-token\"}", device.server.lastBody("POST /login/mobile/google_v2"));
        assertNull(device.server.lastBody("POST /login/mobile/facebook_v2"));
        assertNull(device.server.lastBody("POST /login/mobile/twitter"));
    }

    @Test
    public void currentFacebookTokenComesBeforeTwitter() throws Exception {
        device = new Device(0);
        AccessToken.setCurrentAccessToken(facebookToken());
        twitterSession();
        device.launch();
        assertOnDashboard((KolMainActivity) device.next(10000));
        assertEquals("{\"access_token\":\"fb-token\"}", device.server.lastBody("POST /login/mobile/facebook_v2"));
        assertNull(device.server.lastBody("POST /login/mobile/twitter"));
    }

    @Test
    public void activeTwitterSessionSignsIn() throws Exception {
        device = new Device(0);
        twitterSession();
        device.launch();
        assertOnDashboard((KolMainActivity) device.next(10000));
        assertEquals("{\"access_token\":\"tw-token\",\"access_secret\":\"tw-secret\"}",
                device.server.lastBody("POST /login/mobile/twitter"));
    }

    @Test
    public void withoutCredentialTheButtonsShow() throws Exception {
        device = new Device(0);
        Login login = signInForm();
        assertTrue(login.findViewById(R.id.google_sign_in_button).isShown());
        assertTrue(login.findViewById(R.id.login_button_facebook).isShown());
        assertTrue(login.findViewById(R.id.login_button_twitter).isShown());
        assertTrue(login.findViewById(R.id.login_steam).isShown());
        // Showing the form takes no server call, so the request log must stay empty.
        assertTrue(device.server.requests().isEmpty());
    }

    @Test
    public void googleButtonSignsInOrShowsLoginFailed() throws Exception {
        device = new Device(0);
        Login login = signInForm();
        ShadowActivity shadow = shadowOf(login);

        // The Google sign-in button is a ViewGroup whose first child is the view that takes the
        // click.
        View googleButton = ((ViewGroup) login.findViewById(R.id.google_sign_in_button)).getChildAt(0);
        googleButton.performClick();
        // The click starts Google's sign-in activity for a result; answering it as canceled with
        // an error status must toast "Login Failed" and leave the button in place for another try.
        ShadowActivity.IntentForResult failed = shadow.getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", failed.intent.getAction());
        shadow.receiveResult(failed.intent, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(12501)));
        assertEquals("Login Failed", ShadowToast.getTextOfLatestToast());
        assertTrue(login.findViewById(R.id.google_sign_in_button).isShown());

        googleButton.performClick();
        // What Google's sign-in activity answers: the signed-in account, with its id token.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"g1\",\"tokenId\":\"new-google-token\","
                + "\"expirationTime\":4102444800,\"obfuscatedIdentifier\":\"g1\",\"grantedScopes\":[]}");
        // The second click started a new request for a result; answering it with RESULT_OK and the
        // account sends that account's token to the server.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account));
        assertOnDashboard((KolMainActivity) device.next(10000));
        assertEquals("{\"id_token\":\"new-google-token\"}", device.server.lastBody("POST /login/mobile/google_v2"));
        // The token is kept in preferences as an "id_token=" pair, not as the JSON sent in the
        // request body.
        assertEquals("id_token=new-google-token", device.app.getSharedPreferences("KoL", 0).getString("GoogleToken", null));
    }

    @Test
    public void facebookTokenSignsInThroughTheTracker() throws Exception {
        device = new Device(0);
        signInForm();
        // The SDK's login button ends its flow by setting the current token, as here.
        AccessToken.setCurrentAccessToken(facebookToken());
        // No click is needed: Login reacts to the change of current token on its own.
        assertOnDashboard((KolMainActivity) device.next(10000));
        assertEquals("{\"access_token\":\"fb-token\"}", device.server.lastBody("POST /login/mobile/facebook_v2"));
    }

    @Test
    public void twitterButtonCallbackSignsIn() throws Exception {
        device = new Device(0);
        Login login = signInForm();
        TwitterLoginButton button = login.findViewById(R.id.login_button_twitter);
        // Calling the button's callback directly skips the Twitter SDK's web flow; a session with
        // the same token and secret as twitterSession gives the same request body.
        button.getCallback().success(new Result<>(new TwitterSession(new TwitterAuthToken("tw-token", "tw-secret"))));
        assertOnDashboard((KolMainActivity) device.next(10000));
        assertEquals("{\"access_token\":\"tw-token\",\"access_secret\":\"tw-secret\"}",
                device.server.lastBody("POST /login/mobile/twitter"));
    }

    /** A Twitter sign-in that fails (as when the user cancels it) says so, and the buttons stay. */
    @Test
    public void twitterButtonFailureShowsLoginFailed() throws Exception {
        device = new Device(0);
        Login login = signInForm();
        TwitterLoginButton button = login.findViewById(R.id.login_button_twitter);
        button.getCallback().failure(new TwitterException("Authorize failed."));
        assertEquals("Login Failed", ShadowToast.getTextOfLatestToast());
        assertTrue(button.isShown());
    }

    @Test
    public void steamOpensItsPageInAWebViewThenTheDashboard() throws Exception {
        device = new Device(0);
        Login login = signInForm();
        String origin = device.server.origin();
        ViewGroup frame = login.findViewById(R.id.steamWebViewFrame);

        login.findViewById(R.id.login_steam).performClick();
        // The frame must hold exactly one WebView; it is created after the GET checked next, which
        // starts the openid flow from the app.
        assertTrue(device.waitFor(() -> frame.isShown() && frame.getChildCount() == 1, 10000));
        assertTrue(device.server.requests().contains("GET /login/openid/steam?from_mobile=1"));
        WebView web = (WebView) frame.getChildAt(0);
        assertEquals(origin + "/openid/steam/provider", shadowOf(web).getLastLoadedUrl());
        // The session cookie for the server's origin must carry the openid- prefix, so the
        // provider page runs inside that session.
        assertTrue(CookieManager.getInstance().getCookie(origin).startsWith("kolsid=openid-"));

        // Back while the WebView is open closes the frame and returns to the buttons instead of
        // leaving the activity.
        login.onBackPressed();
        assertTrue(!frame.isShown() && login.findViewById(R.id.loginll_child).isShown());

        WebView closed = web;
        login.findViewById(R.id.login_steam).performClick();
        // A second click must build a new WebView rather than show the closed one again.
        assertTrue(device.waitFor(() -> frame.isShown() && frame.getChildCount() == 1 && frame.getChildAt(0) != closed, 10000));
        web = (WebView) frame.getChildAt(0);
        // The provider's page sends the WebView back to the game domain, as Steam does once signed in.
        String back = origin + "/login/openid/steam/return?openid.mode=id_res";
        // Returning true means the WebView does not load the URL itself; the app requests it on
        // its own, as the request log confirms below.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(back)));
        assertOnDashboard((KolMainActivity) device.next(10000));
        assertTrue(device.server.requests().contains("GET /login/openid/steam/return?openid.mode=id_res"));
    }

    /** The Steam page's return to the game domain, when the game server can't be reached: redirects are followed again. */
    @Test
    public void steamReturnWithoutConnectionFollowsRedirectsAgain() throws Exception {
        device = new Device(0);
        Login login = signInForm();
        ViewGroup frame = login.findViewById(R.id.steamWebViewFrame);
        login.findViewById(R.id.login_steam).performClick();
        assertTrue(device.waitFor(() -> frame.getChildCount() == 1, 10000));
        WebView web = (WebView) frame.getChildAt(0);
        String back = device.server.origin() + "/login/openid/steam/return?openid.mode=id_res";
        // Stopping the server makes the app's own request for the return URL fail.
        device.server.stop();
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(back)));
        // getFollowRedirects is a static, process-wide HttpURLConnection setting, so if it stayed
        // false, new connections anywhere in the app would stop following redirects.
        assertTrue(device.waitFor(HttpURLConnection::getFollowRedirects, 10000));
    }

    /** Launches the app without a stored credential and waits for the sign-in buttons. */
    private Login signInForm() {
        Login login = (Login) device.launch();
        assertTrue(device.waitFor(() -> login.findViewById(R.id.fullscreen_content_layout).isShown(), 10000));
        return login;
    }

    private void assertOnDashboard(KolMainActivity main) {
        // The wait ends only when the main container holds a DashboardFragment that has reached
        // onResume and the server has received GET /api/me; any other fragment, or one not yet
        // resumed, keeps it waiting.
        assertTrue(device.waitFor(() -> {
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
            return shown instanceof DashboardFragment && shown.isResumed()
                    && device.server.requests().contains("GET /api/me");
        }, 10000));
    }

    private static WebResourceRequest request(String url) {
        // A main-frame GET with a user gesture, not a redirect and with no headers: the plain form
        // of a link followed inside the Steam page.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
