/*
 * Hosts a web-based match inside a WebView and hands control between it and the native app.
 * onCreate turns the launch extras into a page path and starts loading an interstitial ad. Each
 * onResume asks the socket for an access test and re-attaches listeners on the user's data, live
 * matches and chat. Two asynchronous answers gate entry, the ad being done with and the access
 * test. enterOnceAnswered joins them, then either builds the WebView at game domain plus path or
 * sends the user to the dashboard. The page calls back through the "Android" bridge to show
 * toasts, leave, or reload for the next game.
 */
package ca.rennevan.kickofflegends;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import ca.rennevan.kickofflegends.custom_views.ImageWithIndicatorView;
import ca.rennevan.kickofflegends.extensions.KolSocketIo;
import ca.rennevan.kickofflegends.fragments.dialogs.ChatDialog;
import ca.rennevan.kickofflegends.interfaces.TeamActionInterface;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.KolData.Me;
import ca.rennevan.kickofflegends.models.MatchResult;
import ca.rennevan.kickofflegends.models.Team;
import ca.rennevan.kickofflegends.tools.ChatMgr;
import ca.rennevan.kickofflegends.tools.DataMgr;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

import org.json.JSONException;

public class GameScene extends KolBaseActivity implements TeamActionInterface {
    /**
     * Extra keys and game-type values shared by the build*Params helpers and onCreate.
     */
    private static final String PARM_GAME_ID = "gid";
    private static final String PARM_GAME_TYPE = "gt";
    private static final String PARM_OPPONENT_ID = "op_id";
    private static final String GAME_TYPE_NORMAL = "n";
    private static final String GAME_TYPE_CHALLENGE = "challenge";
    private static final String GAME_TYPE_ACCEPT_CHALLENGE = "accept_challenge";
    private static final String GAME_TYPE_WATCH = "watch";
    private static final String GAME_TYPE_LEAGUE_GAME = "lg";
    String LD = "RenneVan";
    InterstitialAd mInterstitialAd;
    private WebView mGameSceneWeb;
    private boolean adShown, iAmAdmin, userIsPlaying;
    private KolData kolData;
    private KolSocketIo kolSocketIo;
    private String gameType;
    private String gamePath, userRole;
    private int gameId, opponentUserId, myUserId;
    /**
     * Filled in by the user-data listener in onResume; set to 0 when the stats lack
     * "games_played".
     */
    private Integer gamesPlayed;
    private Me me;
    /**
     * canEnter holds the access test verdict, accessAnswered says it has arrived, and adDone says
     * the ad step is finished.
     */
    private boolean canEnter, accessAnswered, adDone;
    private ChatMgr.Listener chatListener;
    /**
     * Collects listener handles so onPause can detach them all with one reset.
     */
    private final DataMgr.ListenerSet dataListeners = new DataMgr.ListenerSet();
    private ImageWithIndicatorView chatIndicatorView;
    private ChatDialog chatDialog;

    /**
     * Builds the launch extras for challenging a user. For user 42, onCreate builds the path
     * "/mobile-game/challenge/42".
     */
    static public Bundle buildChallengeParams(int userId) {
        Bundle retVal = new Bundle();
        retVal.putString(PARM_GAME_TYPE, GAME_TYPE_CHALLENGE);
        retVal.putInt(PARM_OPPONENT_ID, userId);
        return retVal;
    }

    /**
     * For game 7, onCreate builds "/mobile-game/7/watch".
     */
    static public Bundle buildWatchParams(int gameId) {
        Bundle retVal = new Bundle();
        retVal.putString(PARM_GAME_TYPE, GAME_TYPE_WATCH);
        retVal.putInt(PARM_GAME_ID, gameId);
        return retVal;
    }

    /**
     * For user 42, onCreate builds "/mobile-game/accept_challenge/42", since the type string
     * becomes a path segment.
     */
    static public Bundle buildAcceptChallengeParams(int userId) {
        Bundle retVal = new Bundle();
        retVal.putString(PARM_GAME_TYPE, GAME_TYPE_ACCEPT_CHALLENGE);
        retVal.putInt(PARM_OPPONENT_ID, userId);
        return retVal;
    }

    /**
     * For game 7, onCreate builds "/mobile-game/7".
     */
    static public Bundle buildLeagueGameParams(int gameId) {
        Bundle retVal = new Bundle();
        retVal.putString(PARM_GAME_TYPE, GAME_TYPE_LEAGUE_GAME);
        retVal.putInt(PARM_GAME_ID, gameId);
        return retVal;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Leaves before any field is set up; removeWebView in onDestroy tolerates the null
        // WebView.
        if (!ensureLoggedIn()) {
            finish();
            return;
        }
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            gameType = GAME_TYPE_NORMAL;
            gamePath = "/mobile-game";
        } else {
            // Any type other than league or watch takes the last branch, which covers challenge
            // and accept_challenge.
            gameType = extras.getString(PARM_GAME_TYPE);
            if (gameType.equals(GAME_TYPE_LEAGUE_GAME)) {
                gameId = extras.getInt(PARM_GAME_ID);
                getAppTracker().sendAction("GameScene", "PlayLeagueMatch", String.valueOf(gameId), 0);
                gamePath = "/mobile-game/" + gameId;
            } else if (gameType.equals(GAME_TYPE_WATCH)) {
                gameId = extras.getInt(PARM_GAME_ID);
                getAppTracker().sendAction("GameScene", "WatchMatch", String.valueOf(gameId), 0);
                gamePath = "/mobile-game/" + gameId + "/watch";
            } else {
                opponentUserId = extras.getInt(PARM_OPPONENT_ID);
                getAppTracker().sendAction("GameScene", "ChallengeFriend", gameType, opponentUserId);
                gamePath = "/mobile-game/" + gameType + "/" + opponentUserId;
            }
        }
        getAppTracker().sendScreenName("GameScene");
        kolData = KolData.get();
        kolSocketIo = KolSocketIo.getInstance();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_game_scene);

        adShown = false;
        // Loading starts at the end of onCreate; the listener drives what happens when it answers.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
        // onAdLoaded decides whether to show the ad. Closing it, or failing to load, ends in
        // startMatch or the dashboard depending on canEnter, once the access test has answered.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                adDone = true;
                enterOnceAnswered();
            }

            @Override
            public void onAdLoaded() {
                // Only the first load leads to gotoGame; once an ad has been shown, later loads
                // are ignored.
                if (adShown == false) {
                    gotoGame();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.i(LD, String.format("onAdFailedToLoad: %d", errorCode));
                // A failed load counts as a closed ad, so entry continues without one.
                onAdClosed();
            }
        });

        requestNewInterstitial();
    }

    @Override
    protected void onPause() {
        // Chat and the data listeners are detached, and the WebView paused, on every pause;
        // onResume undoes each. The WebView is destroyed with the screen.
        pauseChat();
        dataListeners.reset();
        if (mGameSceneWeb != null) {
            mGameSceneWeb.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        removeWebView();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mGameSceneWeb != null) {
            mGameSceneWeb.onResume();
        }
        // Sets canEnter, and goes on if the ad is already done with.
        KolSocketIo.TestGameSceneAccessListener accessListener = new KolSocketIo.TestGameSceneAccessListener() {
            @Override
            public void canEnter() {
                // Both answers set accessAnswered, so entry goes ahead as soon as the ad step is
                // also done.
                canEnter = true;
                accessAnswered = true;
                enterOnceAnswered();
            }

            @Override
            public void cantEnter(String reason) {
                canEnter = false;
                accessAnswered = true;
                enterOnceAnswered();
            }
        };

        // Normal, challenge and accept-challenge games share the generic access test; league and
        // watch games send their game id.
        if (gameType.equals(GAME_TYPE_LEAGUE_GAME)) {
            kolSocketIo.testLeagueGameSceneAccess(accessListener, gameId);
        } else if (gameType.equals(GAME_TYPE_WATCH)) {
            kolSocketIo.testWatchGameSceneAccess(accessListener, gameId);
        } else {
            kolSocketIo.testGameSceneAccess(accessListener);
        }
        dataListeners.add(kolData.me.addListener(new DataMgr.OnChanged<Me>() {
            @Override
            public void onDataChanged(Me me) {
                myUserId = me.getMyUserId();
                iAmAdmin = me.iAmAdmin();
                userRole = me.getMyRole();
                GameScene.this.me = me;
                // Reset here and recomputed by the live-matches listener below.
                userIsPlaying = false;
                try {
                    gamesPlayed = me.getMyStats().getInt("games_played");
                } catch (JSONException e) {
                    e.printStackTrace();
                    gamesPlayed = 0;
                }
            }
        }));
        dataListeners.add(kolData.liveMatchesNode.addListener(new DataMgr.OnChanged<ArrayList<MatchResult>>() {
            @Override
            public void onDataChanged(ArrayList<MatchResult> matchResults) {
                // Reads the me field, which the user-data listener above sets.
                userIsPlaying = me.amIplaying(matchResults);
            }
        }));
        // Paired with pauseChat in onPause, so the chat listener is attached only while the screen
        // is resumed.
        setupChat();
    }

    /**
     * Called from onAdLoaded and from reloadGameScene. Example: role "player", 12 games played,
     * not in a live match, ad loaded, so the ad shows. Its close later sets adDone through
     * onAdClosed.
     */
    private void gotoGame() {
        // The ad is skipped for backers, for users with fewer than 5 games played, for users
        // already in a live match, and when no ad is loaded (one already shown, or none came).
        if (userRole.equals("backer") || gamesPlayed < 5 || userIsPlaying == true || !mInterstitialAd.isLoaded()) {
            // Skipping the ad counts as the ad step being done.
            adDone = true;
            enterOnceAnswered();
        } else {
            mInterstitialAd.show();
            adShown = true;
        }
    }

    /**
     * The match starts, or the dashboard opens, once both the ad is done with and the access test
     * has answered; only once for each.
     */
    private void enterOnceAnswered() {
        if (adDone && accessAnswered) {
            // Clearing adDone stops the access test that reruns on each onResume from starting the
            // match again. accessAnswered stays true, so the next time the ad step finishes, entry
            // follows at once.
            adDone = false;
            if (canEnter) {
                startMatch();
            } else {
                gotoDashboard();
            }
        }
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();

        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Builds a new WebView for each match. Cookies are accepted app-wide before the page loads,
     * and JavaScript plus DOM storage are enabled for the page. The "Android" name exposes
     * WebAppInterface's annotated methods to page script. The URL is the game domain plus
     * gamePath, for example "/mobile-game/7/watch".
     */
    private void startMatch() {
        Log.i(LD, "Loading Match with path: " + gamePath);
        CookieManager.getInstance().setAcceptCookie(true);

        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.gamescene_layout);
        mGameSceneWeb = new WebView(this);
        mGameSceneWeb.getSettings().setJavaScriptEnabled(true);
        mGameSceneWeb.getSettings().setDomStorageEnabled(true);
        mGameSceneWeb.getSettings().setAllowFileAccess(true);
        mGameSceneWeb.getSettings().setAppCacheEnabled(true);
        mGameSceneWeb.getSettings().setSupportMultipleWindows(false);
        mGameSceneWeb.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mGameSceneWeb.getSettings().setAppCachePath(getCacheDir().getAbsolutePath());
        mGameSceneWeb.setPadding(0, 0, 0, 0);
        mGameSceneWeb.setVisibility(View.VISIBLE);
        mGameSceneWeb.setKeepScreenOn(true);
        mGameSceneWeb.setWebChromeClient(new MyChromeWebClient());
        mGameSceneWeb.addJavascriptInterface(new WebAppInterface(this), "Android");

        frameLayout.addView(mGameSceneWeb);
        mGameSceneWeb.loadUrl(KolData.getGameDomain() + gamePath);
    }

    /**
     * Detaches, empties and destroys the WebView, then nulls it so onPause and onResume skip it
     * and startMatch can make a new one.
     */
    private void removeWebView() {
        if (mGameSceneWeb != null) {
            ViewGroup vg = (ViewGroup) findViewById(R.id.gamescene_layout);
            vg.removeView(mGameSceneWeb);
            mGameSceneWeb.removeAllViews();
            mGameSceneWeb.destroy();
            mGameSceneWeb = null;
        }
    }

    /**
     * Resets to a normal game path and drops the current page before testing access again. On
     * success it goes through gotoGame, so an ad can show between games. Once the first ad has
     * been shown, none is loaded, so it is skipped.
     */
    private void reloadGameScene() {
        gamePath = "/mobile-game";
        removeWebView();
        KolSocketIo.TestGameSceneAccessListener accessListener = new KolSocketIo.TestGameSceneAccessListener() {
            @Override
            public void canEnter() {
                Log.d(LD, String.format("Entering game scene for path: %s", gamePath));
                gotoGame();
            }

            @Override
            public void cantEnter(String reason) {
                Log.d(LD, String.format("Bouncing out of game scene for path: %s", gamePath));
                gotoDashboard();
            }
        };

        Log.d(LD, String.format("Testing game access for path: %s", gamePath));
        kolSocketIo.testGameSceneAccess(accessListener);
    }

    private void gotoDashboard() {
        finish();
        canEnter = true;
        // Marks the cached user data stale before leaving for the main screen; onBackPressed does
        // the same.
        kolData.meDataNode.invalidate();
        startActivity(new Intent(this, KolMainActivity.class));
    }

    @Override
    public void teamActions(Team team) {
    }

    @Override
    public void onBackPressed() {
        kolData.meDataNode.invalidate();
        super.onBackPressed();
    }

    public class MyChromeWebClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Sends page console output to logcat under the tag LD plus "_JS". Returning false
            // leaves the WebView's default handling in place.
            Log.i(LD + "_JS", consoleMessage.message() + " -- " + consoleMessage.lineNumber() + " -- " + consoleMessage.sourceId());
            return false;
        }
    }

    /**
     * WebView calls these methods on a thread other than the UI thread, so the ones that change
     * screens post their work with runOnUiThread.
     */
    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void toggleDashboard() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(LD + "_JS", "WebAppInterface::toggleDashboard");
                    gotoDashboard();
                }
            });

        }

        @JavascriptInterface
        public void gotoNextGame() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reloadGameScene();
                }
            });

        }
    }

    // Chat //
    private void setupChat() {
        chatIndicatorView = (ImageWithIndicatorView) findViewById(R.id.chatRoomsIndicator);
        // Rooms whose id contains "game-" open the chat dialog on that room when they change, and
        // close it when deleted. Any room change updates the unread count.
        chatListener = new ChatMgr.Listener() {
            @Override
            public void onRoomChanged(ChatMgr.Room room) {
                updateChatIndicator();
                if (room.getRoomId().contains("game-")) {
                    openChatDialog(room.getRoomId());
                }
            }

            @Override
            public void onRoomDeleted(ChatMgr.Room room) {
                if (room.getRoomId().contains("game-")) {
                    closeChatDialog();
                }
            }
        };
        kolData.chatMgr.addListener(chatListener);
        updateChatIndicator();
        chatIndicatorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChatDialog();
            }
        });
    }

    /**
     * Nulls the handle and drops the click handler; setupChat recreates both on the next resume.
     */
    private void pauseChat() {
        kolData.chatMgr.removeListener(chatListener);
        chatListener = null;
        chatIndicatorView.setOnClickListener(null);
    }

    private void updateChatIndicator() {
        if (chatIndicatorView != null) {
            int msgCnt = kolData.chatMgr.getCntUnreadMessage();
            chatIndicatorView.setCount(msgCnt);
        }
    }

    private void openChatDialog() {
        // Opens a new dialog only when none is showing, so repeated clicks or room updates do not
        // stack dialogs.
        if (chatDialog == null || !chatDialog.isVisible()) {
            chatDialog = ChatDialog.newInstance(myUserId, iAmAdmin, null);
            chatDialog.show(getSupportFragmentManager(), null);
        }
    }

    private void openChatDialog(String roomId) {
        if (chatDialog == null || !chatDialog.isVisible()) {
            chatDialog = ChatDialog.newInstance(myUserId, iAmAdmin, roomId, null);
            chatDialog.show(getSupportFragmentManager(), null);
        }
    }

    private void closeChatDialog() {
        // Dismisses only a visible dialog and forgets it, so the next open creates a fresh one.
        if (chatDialog != null && chatDialog.isVisible()) {
            chatDialog.dismiss();
            chatDialog = null;
        }
    }
}
