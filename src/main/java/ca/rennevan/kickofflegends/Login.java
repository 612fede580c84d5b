/*
 * Runs the login screen and picks its path from the command in the launching intent. Error and
 * logout commands run as given, a dev login goes straight to the server, and a plain login first
 * reuses a stored Google token, the current Facebook token or the active Twitter session before
 * showing the login form. Each provider's credential is sent to the game server, and the
 * Set-Cookie value from the reply goes into the WebView CookieManager for the game domain; then
 * the application's afterAuthenticate runs and the dashboard opens. Steam instead runs a web
 * sign-in in a WebView whose game-domain navigations are fetched through the request helper to
 * capture that cookie. Logout waits on two flags, server logout and Google sign-out, before it
 * clears the sessions.
 */
package ca.rennevan.kickofflegends;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import ca.rennevan.kickofflegends.extensions.SharedPrefHelper;
import ca.rennevan.kickofflegends.fragments.dialogs.DebugOptionsDialog;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.tools.DataMgr;
import ca.rennevan.kickofflegends.tools.HttpRequestHelper;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the Google and Steam buttons and its own connection
 * listener for the Google API client, so onClick, onConnected and onConnectionFailed all work on
 * this instance's fields.
 */
public class Login extends KolBaseActivity
        implements  View.OnClickListener,
                    GoogleApiClient.OnConnectionFailedListener,
                    GoogleApiClient.ConnectionCallbacks {

    /**
     * Extra keys read in onCreate; USER_ID is read only when the command is CMD_LOGIN_DEV.
     */
    private static final String PARAM_CMD_TYPE = "CMD_TYPE";
    private static final String PARAM_USER_ID = "USER_ID";

    /**
     * Command codes handled in onStart. Bundle.getInt returns 0 for a missing key, and 0 matches
     * none of them, so such an intent takes the plain login path.
     */
    private static final int CMD_ERROR = 1;
    private static final int CMD_LOGIN = 2;
    private static final int CMD_DISCONNECT = 3;
    private static final int CMD_LOGIN_DEV = 4;
    /**
     * Log tag.
     */
    String LD = "RenneVan";

    /**
     * Request code for the Google Sign-In activity.
     */
    private int RC_SIGN_IN = 100;

    /**
     * Matched in onActivityResult; results with neither this code nor RC_SIGN_IN go to the
     * Facebook callback manager.
     */
    private int TWITTER_SIGN_IN = 140;

    /**
     * Emptied in onStop.
     */
    private DataMgr.ListenerSet dataListeners;

    /**
     * Google
     */
    private SignInButton signInButton;
    /**
     * The same options set the Google button's scopes and configure the sign-in API on the client.
     */
    private GoogleSignInOptions gso;

    /**
     * Facebook
     */
    private AccessTokenTracker accessTokenTracker;
    /**
     * Holds the Facebook token found in onStart; its string goes into urlParameters.
     */
    private AccessToken accessToken;
    /**
     * Created in onCreate, before any activity result can arrive.
     */
    private CallbackManager facebookCallbackManager;

    /**
     * A "key=value" credential string, for example "id_token=abc". authenticateGoogle and
     * authenticateFacebook split it on "=" and send index 1, here "abc".
     */
    private String urlParameters;

    /**
     * Its "GoogleToken" entry keeps the Google credential string; while the entry is present,
     * onStart logs in with Google and logout also signs out of Google.
     */
    private SharedPrefHelper prefHelper;

    /**
     * Steam
     */
    private ImageButton steamLoginButton;
    /**
     * Created anew by each openSteamWebView call and added to steamWebViewFrame, in place of the
     * one before.
     */
    private WebView wvSteamLogin;

    /**
     * Twitter
     */
    private TwitterLoginButton twitterLoginButton;

    /**
     * Dev
     */
    private int devLoginUserId;

    /**
     * Cookie manager
     */
    private CookieManager cookieManager;

    /**
     * Command passed to Login
     */
    private int initialCmd;

    /**
     * Disconnect flags;
     */
    private boolean disconnectedFromKOL;
    /**
     * Both flags start false in onCreate. finalizeLogout runs once the server logout has answered
     * and either Google sign-out is done or no Google token is stored.
     */
    private boolean disconnectedFromGoogle;

    /**
     * Google API client for sign-in and app indexing.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * NEW_TASK together with CLEAR_TASK starts Login in a fresh task and removes the task's other
     * activities, and NEW_TASK also lets a non-activity Context start it. The command goes in as
     * an int extra.
     */
    private static Intent buildIntent(Context context, int cmdType) {
        Intent intent = new Intent();
        intent.setClass(context, Login.class);
        intent.setAction(Login.class.getName());
        intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                Intent.FLAG_ACTIVITY_CLEAR_TASK
        );
        intent.putExtra(PARAM_CMD_TYPE, cmdType);
        return intent;
    }

    public static Intent buildLoginIntent(Context context) {
        return buildIntent(context, CMD_LOGIN);
    }

    public static Intent buildErrorIntent(Context context) {
        return buildIntent(context, CMD_ERROR);
    }

    public static Intent buildDisconnectIntent(Context context) {
        return buildIntent(context, CMD_DISCONNECT);
    }

    /**
     * The user id goes in the path of the dev login request that onStart makes.
     */
    public static Intent buildLoginDevIntent(Context context, int userId) {
        Intent intent = buildIntent(context, CMD_LOGIN_DEV);
        intent.putExtra(PARAM_USER_ID, userId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getExtras returns null when the intent has no extras, hence the guard below.
        Bundle params = getIntent().getExtras();
        // Without extras (the launcher's start) the activity starts as a login, like extras that
        // lack CMD_TYPE: onStart falls through to the stored-token logins.
        initialCmd = CMD_LOGIN;
        if (params != null) {
            initialCmd = params.getInt(PARAM_CMD_TYPE);
        }

        // Reaching this branch needs CMD_LOGIN_DEV from the extras, so params is not null here.
        if (initialCmd == CMD_LOGIN_DEV) {
            devLoginUserId = params.getInt(PARAM_USER_ID);
        }

        dataListeners = new DataMgr.ListenerSet();

        cookieManager = CookieManager.getInstance();
        // WebViews in this process, including the Steam sign-in, keep cookies set by pages and by
        // setCookie.
        cookieManager.setAcceptCookie(true);

        disconnectedFromKOL = false;
        disconnectedFromGoogle = false;

        prefHelper = new SharedPrefHelper(this);
        facebookCallbackManager = CallbackManager.Factory.create();

        // Android requires window features to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_fullscreen);

        // [START configure_signin]
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.google_client_id_prod))
                .requestEmail()
                .build();
        // [END configure_signin]

        // [START customize_button]
        // Set the dimensions of the sign-in button.
        signInButton = (SignInButton) findViewById(R.id.google_sign_in_button);
        // The button takes the scopes of gso, which asks for an ID token and the email.
        signInButton.setSize(SignInButton.SIZE_STANDARD);
        signInButton.setScopes(gso.getScopeArray());
        signInButton.setOnClickListener(this);
        // [END customize_button]

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addConnectionCallbacks(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addApi(AppIndex.API).build();

        steamLoginButton = (ImageButton) findViewById(R.id.login_steam);
        steamLoginButton.setOnClickListener(this);

        Button debugOptionsButton = (Button) findViewById(R.id.debug_options);

        // Hidden, so the debug dialog below stays unreachable while this line stays.
        debugOptionsButton.setVisibility(View.GONE);
        debugOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DebugOptionsDialog.newInstance().show(getSupportFragmentManager(), null);
            }
        });

        twitterLoginButton = (TwitterLoginButton) findViewById(R.id.login_button_twitter);
        // On success a non-null token shows the loading screen and posts the token and secret;
        // with a null token the screen is left as it is.
        twitterLoginButton.setCallback(new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                // Do something with result, which provides a TwitterSession for making API calls
                TwitterAuthToken authToken = result.data.getAuthToken();
                String token = authToken.token;
                String secret = authToken.secret;

                if (token != null) {
                    showLoadingScreen();
                    authenticateTwitter(token, secret);
                }
            }

            @Override
            public void failure(TwitterException exception) {
                Log.e(LD, exception.toString());
                Toast.makeText(Login.this, "Login Failed", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Once connected, onConnected runs, and that starts the Google sign-out when the command
        // is CMD_DISCONNECT.
        mGoogleApiClient.connect();

        Action viewAction = Action.newAction(
                Action.TYPE_VIEW, // TODO: choose an action type.
                "Login Page", // TODO: Define a title for the content shown.
                // TODO: If you have web page content that matches this app activity's content,
                // make sure this auto-generated web page URL is correct.
                // Otherwise, set the URL to null.
                Uri.parse("http://host/path"),
                // TODO: Make sure this auto-generated app URL is correct.
                Uri.parse("android-app://ca.rennevan.kickofflegends/http/host/path")
        );
        // Started here and ended in onStop with the same kind of action, both before the client
        // disconnects.
        AppIndex.AppIndexApi.start(mGoogleApiClient, viewAction);

        // Order decides the provider. Explicit commands come first, then a stored Google token,
        // the current Facebook token and an active Twitter session. With both a Google entry and a
        // Facebook token present, Google is used and the Facebook branch is never checked.
        if (initialCmd == CMD_ERROR) {
            onRequestError();
        } else if (initialCmd == CMD_DISCONNECT) {
            disconnect();
        } else if (initialCmd == CMD_LOGIN_DEV) {
            authenticateDev(devLoginUserId);
        } else if ((urlParameters =
                prefHelper.getString("GoogleToken", null)) != null) {
            // Already logged in with Google
            showLoadingScreen();
            getAppTracker().sendScreenName("Google Login");
            authenticateGoogle(urlParameters);
        } else if ((accessToken = AccessToken.getCurrentAccessToken()) != null) {
            // Already logged in with Facebook
            showLoadingScreen();
            urlParameters = "access_token=" + accessToken.getToken();
            // Removing the Google entry makes later starts and finalizeLogout treat Facebook, not
            // Google, as the provider.
            prefHelper.remove("GoogleToken");
            getAppTracker().sendScreenName("Facebook Login");
            authenticateFacebook(urlParameters);
        } else {
            // Reached only when no Google entry and no Facebook token exist; without a Twitter
            // session, or with one whose token is null, the login form is shown.
            TwitterSession session = TwitterCore.getInstance().getSessionManager()
                    .getActiveSession();
            if (session != null) {
                // already logged in with Twitter
                TwitterAuthToken authToken = session.getAuthToken();
                String token = authToken.token;
                String secret = authToken.secret;

                if (token != null) {
                    showLoadingScreen();
                    getAppTracker().sendScreenName("Twitter Login");
                    authenticateTwitter(token, secret);
                } else {
                    showLoginScreen();
                }
            } else {
                showLoginScreen();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the listeners, matching the screen that stops here.
        dataListeners.reset();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW, // TODO: choose an action type.
                "Login Page", // TODO: Define a title for the content shown.
                // TODO: If you have web page content that matches this app activity's content,
                // make sure this auto-generated web page URL is correct.
                // Otherwise, set the URL to null.
                Uri.parse("http://host/path"),
                // TODO: Make sure this auto-generated app URL is correct.
                Uri.parse("android-app://ca.rennevan.kickofflegends/http/host/path")
        );
        AppIndex.AppIndexApi.end(mGoogleApiClient, viewAction);
        // The app-indexing end call above uses the client, so the disconnect comes after it.
        mGoogleApiClient.disconnect();
    }

    @Override
    protected void onDestroy() {
        // The tracker exists only once showLoadingScreen or showLoginScreen has run.
        if (accessTokenTracker != null) {
            accessTokenTracker.stopTracking();
        }
        super.onDestroy();
    }

    private void googleSignIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        // The result comes back in onActivityResult under RC_SIGN_IN.
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private void handleGoogleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            // For example a token "abc" is stored as "id_token=abc" before the request, so a later
            // onStart skips the button and reuses it.
            urlParameters = "id_token=" + acct.getIdToken();

            getAppTracker().sendScreenName("Google Login");
            prefHelper.saveString("GoogleToken", urlParameters);

            authenticateGoogle(urlParameters);
        } else {
            // Sign-in failed, show unauthenticated UI.
            showLoginScreen();
            Toast.makeText(this, "Login Failed", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View view) {
        // Compared by reference against the two buttons found in onCreate; other views are
        // ignored.
        if (view == signInButton) {
            googleSignIn();
        } else if (view == steamLoginButton) {
            Log.i(LD, "Steam Login Button clicked");
            openSteamSession();
        }
    }

    /**
     * Lets the WebView load the Steam pages itself, but fetches any game-domain navigation through
     * the request helper so the response headers can be read for the session cookie.
     */
    private class SteamWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // Returning false lets the WebView load this non-game URL itself.
            if (!isGameDomainUrl(request.getUrl()))
                return false;

            request.getRequestHeaders();

            HttpRequestHelper.ExtendedResponseListener<String> responseListener =
                    new HttpRequestHelper.ExtendedResponseListener<String>() {
                        @Override
                        public void onResponse(String response, Map<String, String> headers) {
                            // Turns redirect following back on for HttpURLConnection, since the
                            // setting is process-wide.
                            HttpURLConnection.setFollowRedirects(true);
                            if (headers != null) {
                                String cookie = headers.get("Set-Cookie");

                                // Without a cookie nothing more happens, and the WebView stays on
                                // its page because this load was taken over.
                                if (cookie != null) {
                                    CookieManager.getInstance().setCookie(
                                            KolData.getGameDomain(), cookie);

                                    ((KolApplication) getApplication()).afterAuthenticate();
                                    gotoDashboard();
                                }
                            }
                        }
                    };

            Response.ErrorListener errListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Redirects are not followed, so a redirect arrives here as an error.
                    HttpURLConnection.setFollowRedirects(true);
                    if (error.networkResponse != null) {
                        Map<String, String> headers = error.networkResponse.headers;
                        if (headers != null) {
                            String cookie = headers.get("Set-Cookie");

                            if (cookie != null) {
                                CookieManager.getInstance().setCookie(
                                        KolData.getGameDomain(), cookie);

                                ((KolApplication) getApplication()).afterAuthenticate();
                                gotoDashboard();
                            }
                        }
                    }
                }
            };

            // setFollowRedirects is a static HttpURLConnection setting, so a 3xx reply with its
            // Set-Cookie header is not followed; both listeners above switch it back on.
            HttpURLConnection.setFollowRedirects(false);

            KolData.get().requestHelper.makeStringRequest(Request.Method.GET, url,
                    responseListener, errListener, null);
            // True tells the WebView not to load the URL, since the request helper fetches it
            // instead.
            return true;
        }
    }

    /**
     * Matches host case-insensitively and port exactly, and checks the scheme only when the game
     * domain has one. For example a game domain with no explicit port gives -1, so a URL with port
     * 8080 does not match; a game domain without a host never matches.
     */
    private static boolean isGameDomainUrl(Uri uri) {
        Uri game = Uri.parse(KolData.getGameDomain());
        String gameHost = game.getHost();
        return gameHost != null
                && gameHost.equalsIgnoreCase(uri.getHost())
                && (game.getScheme() == null || game.getScheme().equalsIgnoreCase(uri.getScheme()))
                && game.getPort() == uri.getPort();
    }

    /**
     * Puts the cookie on the game domain before loading so the WebView carries the session started
     * by openSteamSession, then shows the frame over the hidden login form.
     */
    public void openSteamWebView(String url, String cookie) {
        FrameLayout wvFrame = (FrameLayout) findViewById(R.id.steamWebViewFrame);
        CookieManager.getInstance().setCookie(KolData.getGameDomain(), cookie);
        // Only one sign-in WebView stays attached; the previous one is detached and destroyed
        // before a new one is made.
        if (wvSteamLogin != null) {
            wvFrame.removeView(wvSteamLogin);
            wvSteamLogin.destroy();
        }
        wvSteamLogin = new WebView(this);
        wvSteamLogin.getSettings().setJavaScriptEnabled(true);
        wvSteamLogin.getSettings().setDomStorageEnabled(true);
        wvSteamLogin.getSettings().setAppCacheEnabled(true);
        wvSteamLogin.getSettings().setSupportMultipleWindows(false);
        wvSteamLogin.getSettings().setAppCachePath(getCacheDir().getAbsolutePath());
        wvSteamLogin.setPadding(0, 0, 0, 0);
        wvSteamLogin.setVisibility(View.VISIBLE);
        wvSteamLogin.setKeepScreenOn(true);
        wvSteamLogin.loadUrl(url);

        wvSteamLogin.setWebViewClient(new SteamWebViewClient());

        wvFrame.addView(wvSteamLogin);
        // onBackPressed checks this visibility to decide whether back closes the web sign-in or
        // the activity.
        wvFrame.setVisibility(View.VISIBLE);
        ((LinearLayout)findViewById(R.id.loginll_child)).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Any failed Google client connection falls back to the login form, whatever command
        // started the activity.
        getAppTracker().sendScreenName("Google Login Failed");
        showLoginScreen();
    }

    @Override
    public void onBackPressed() {
        FrameLayout wvFrame = (FrameLayout) findViewById(R.id.steamWebViewFrame);
        // Hides the frame and restores the form but keeps the WebView attached; the next
        // openSteamWebView replaces it.
        if (wvFrame.getVisibility() == View.VISIBLE) {
            wvFrame.setVisibility(View.GONE);
            ((LinearLayout)findViewById(R.id.loginll_child)).setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // Turns the returned intent into a result that handleGoogleSignInResult checks for
            // success.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleGoogleSignInResult(result);
        } else if (requestCode == TWITTER_SIGN_IN) {
            twitterLoginButton.onActivityResult(requestCode, resultCode, data);
        } else {
            // Any other request code is given to the Facebook SDK's callback manager.
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Created once and started lazily, and stopped in onDestroy. It fires when the Facebook token
     * changes: a new token authenticates with the game server, and a null token shows the login
     * form.
     */
    private void ensureAccessTokenTrackerInitialize() {
        // Repeated calls do nothing once the tracker exists, so at most one tracker starts for
        // each activity instance.
        if (accessTokenTracker == null) {
            accessTokenTracker = new AccessTokenTracker() {
                @Override
                protected void onCurrentAccessTokenChanged(
                        AccessToken oldAccessToken, AccessToken newAccessToken) {
                    if (newAccessToken != null) {
                        urlParameters = "access_token=" + newAccessToken.getToken();
                        Log.i(LD, "Received new FB token");
                        getAppTracker().sendScreenName("Facebook Login");
                        prefHelper.remove("GoogleToken");
                        authenticateFacebook(urlParameters);
                    } else {
                        showLoginScreen();
                    }
                }
            };
            accessTokenTracker.startTracking();
        }
    }

    private void showLoadingScreen() {
        ensureAccessTokenTrackerInitialize();

        // Exactly one of the three layouts is visible after each show method.
        findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.fullscreen_content_layout).setVisibility(View.INVISIBLE);
        findViewById(R.id.error_content_layout).setVisibility(View.INVISIBLE);
    }

    private void showLoginScreen() {
        // Starting the tracker here means a Facebook token that appears while the form is shown
        // leads to authentication.
        ensureAccessTokenTrackerInitialize();

        findViewById(R.id.loading_layout).setVisibility(View.INVISIBLE);
        findViewById(R.id.fullscreen_content_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.error_content_layout).setVisibility(View.INVISIBLE);
    }

    /**
     * Unlike the other two show methods, this one does not start the Facebook tracker.
     */
    private void showErrorScreen() {
        findViewById(R.id.loading_layout).setVisibility(View.INVISIBLE);
        findViewById(R.id.fullscreen_content_layout).setVisibility(View.INVISIBLE);
        findViewById(R.id.error_content_layout).setVisibility(View.VISIBLE);

        findViewById(R.id.retry_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Because buildIntent clears the task, this replaces the current Login with a new
                // one that runs the plain login path.
                startActivity(buildLoginIntent(Login.this));
            }
        });

        findViewById(R.id.disconnect_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts a fresh Login in disconnect mode, which logs out of the server and of
                // Google.
                startActivity(buildDisconnectIntent(Login.this));
            }
        });
    }

    /**
     * The return value is always true. Clearing the task removes Login, so back from the dashboard
     * does not return here.
     */
    private boolean gotoDashboard() {
        Intent intent = new Intent(this, KolMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        return true;
    }

    private void authenticateFacebook(String credential) {
        JSONObject authParams = new JSONObject();
        try {
            // For example "access_token=XYZ" sends {"access_token":"XYZ"}; if put throws, the
            // request goes out without that key.
            authParams.put("access_token", credential.split("=")[1]);
        } catch (JSONException e) {
            // ignored
        }

        authenticate(Request.Method.POST, KolData.getGameDomain() + "/login/mobile/facebook_v2", authParams);
    }

    private void authenticateTwitter(String token, String secret) {
        JSONObject authParams = new JSONObject();
        try {
            authParams.put("access_token", token);
            authParams.put("access_secret", secret);
        } catch (JSONException e) {
            // ignored
        }
        // Token and secret go in one JSON body, and both come from the same TwitterAuthToken.
        authenticate(Request.Method.POST, KolData.getGameDomain() + "/login/mobile/twitter", authParams);
    }

    private void authenticateGoogle(String credential) {
        JSONObject authParams = new JSONObject();
        try {
            Log.i(LD, "Google auth parameters received");
            // Sends the value after "id_token=", for example "abc".
            authParams.put("id_token", credential.split("=")[1]);
        } catch (JSONException e) {
            // ignored
        }

        authenticate(Request.Method.POST, KolData.getGameDomain() + "/login/mobile/google_v2", authParams);
    }

    private void authenticateDev(int uid) {
        // For example uid 7 builds "<game domain>/login/dev/7", requested with GET and no body.
        String urlAuthenticate = String.format("%s/login/dev/%d", KolData.getGameDomain(), uid);
        authenticate(Request.Method.GET, urlAuthenticate, null);
    }

    /**
     * Shows loading, sends the request, then branches on the reply. A reply with a Set-Cookie
     * header stores the cookie and opens the dashboard, a reply without headers or cookie shows
     * the login form, and any Volley error shows the error screen.
     */
    private void authenticate(int method, String urlAuthenticate, JSONObject params) {
        showLoadingScreen();

        // Read once so the cookie is set on the same domain the request went to.
        final String domain = KolData.getGameDomain();

        HttpRequestHelper.ExtendedResponseListener<JSONObject> responseListener =
                new HttpRequestHelper.ExtendedResponseListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response, Map<String, String> headers) {
                        if (headers != null) {
                            String cookie = headers.get("Set-Cookie");
                            if (cookie != null) {
                                CookieManager.getInstance().setCookie(domain, cookie);
                                ((KolApplication) getApplication()).afterAuthenticate();

                                gotoDashboard();
                            } else {
                                Log.i(LD, "No session cookie in loginDev");
                                showLoginScreen();
                            }
                        } else {
                            Log.i(LD, "No headers in loginDev");
                            showLoginScreen();
                        }
                    }
                };

        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showErrorScreen();
            }
        };

        KolData.get().requestHelper.makeJsonObjRequest(method, urlAuthenticate, params,
                responseListener, errListener);
    }

    private void openSteamSession() {
        // With redirects off, a 2xx reply's body is loaded as the sign-in URL, and a redirect
        // arrives as an error whose Location header gives the URL.
        final String url = KolData.getGameDomain() + "/login/openid/steam?from_mobile=1";
        HttpRequestHelper.ExtendedResponseListener<String> responseListener =
                new HttpRequestHelper.ExtendedResponseListener<String>() {
                    @Override
                    public void onResponse(String response, Map<String, String> headers) {
                        String cookie = headers.get("Set-Cookie");

                        if (cookie != null) {
                            openSteamWebView(response, cookie);
                        }
                        // Redirect following is turned back on after the 2xx branch as well as the
                        // error branch.
                        HttpURLConnection.setFollowRedirects(true);
                    }
                };

        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    Map<String, String> headers = error.networkResponse.headers;
                    String cookie = headers.get("Set-Cookie");

                    if (cookie != null) {
                        // The redirect target, used as the first page of the Steam sign-in
                        // WebView.
                        String urlIdentity = headers.get("Location");
                        openSteamWebView(urlIdentity, cookie);
                    }
                }

                HttpURLConnection.setFollowRedirects(true);
            }
        };

        // Switched off just before the request so the redirect and its cookie reach the listeners
        // above.
        HttpURLConnection.setFollowRedirects(false);

        KolData.get().requestHelper.makeStringRequest(Request.Method.GET, url,
                responseListener, errListener, null);
    }

    /**
     * Called by onStart for CMD_ERROR, and it only shows the error screen with retry and
     * disconnect buttons.
     */
    public void onRequestError() {
        showErrorScreen();
    }

    private void disconnect() {
        String url = KolData.getGameDomain() + "/logout";
        HttpRequestHelper.ExtendedResponseListener<JSONObject> responseListener =
                new HttpRequestHelper.ExtendedResponseListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response, Map<String, String> headers) {
                        // Set on success and on error alike, so a failed server logout still lets
                        // the local logout go ahead.
                        disconnectedFromKOL = true;
                        // With no stored Google token this finalizes right after the server
                        // answers; with one it waits for the sign-out callback in onConnected to
                        // set disconnectedFromGoogle.
                        if (disconnectedFromGoogle || !prefHelper.contains("GoogleToken")) {
                            finalizeLogout();
                        }
                    }
                };

        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                disconnectedFromKOL = true;
                if (disconnectedFromGoogle || !prefHelper.contains("GoogleToken")) {
                    finalizeLogout();
                }
            }
        };

        KolData.get().requestHelper.makeJsonObjRequest(Request.Method.GET, url, null,
                responseListener, errListener);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Runs only in disconnect mode. The callback finalizes only if the server logout has
        // already answered; otherwise disconnect's listeners do it.
        if (initialCmd == CMD_DISCONNECT) {
            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            disconnectedFromGoogle = true;
                            if (disconnectedFromKOL) {
                                finalizeLogout();
                            }
                        }
                    });
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    private void finalizeLogout() {
        // Logged out once: a later start of this screen (back from Google's sign-in or from the
        // background) acts as a login, not as another logout.
        initialCmd = CMD_LOGIN;
        CookieManager.getInstance().removeAllCookies(null);
        // A stored Google token marks Google as the last provider used. Otherwise the Facebook
        // and Twitter sessions are ended instead. All WebView cookies, including the game session,
        // are removed first.
        if (prefHelper.contains("GoogleToken")) {
            showLoadingScreen();

            prefHelper.remove("GoogleToken");
        } else {
            // The Facebook SDK logout clears the current token and the Twitter call clears the
            // active session, so a later onStart finds neither one.
            LoginManager.getInstance().logOut();
            TwitterCore.getInstance().getSessionManager().clearActiveSession();
        }
        // Whichever provider was used, the screen ends on the login form.
        showLoginScreen();
    }
}
