/*
 * Runs the match jobs end to end under Robolectric. Each test signs in with device, sometimes
 * after changing device.server's data with set, waits for the main screen, then reaches GameScene
 * from the footer, the wall, a league list, a friend's dialog or a notification. GameScene hosts a
 * WebView. The tests read the page it loaded from its shadow's last loaded URL, and they call its
 * JavaScript bridge, named Android, by reflection, as the page's script would. device.server
 * records every request as text such as GET /api/me. count and bodies on those records show what
 * the app sent and how often.
 */
package ca.rennevan.kickofflegends.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import ca.rennevan.kickofflegends.SignedInTest;
import ca.rennevan.kickofflegends.GameScene;
import ca.rennevan.kickofflegends.KolMainActivity;
import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.custom_views.ImageWithIndicatorView;
import ca.rennevan.kickofflegends.fragments.components.ChatRoomsMessagesFragment;
import ca.rennevan.kickofflegends.fragments.dialogs.ChatDialog;
import ca.rennevan.kickofflegends.fragments.maincontents.TeamFragment;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.tools.DataMgr;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import device.Device;

/** The match jobs (G1 to G12), from the app's start against the game server stand-in. */
public class MatchTest extends SignedInTest {
    /**
     * The socket event the app sends before entering a match. Its body names the kind of entry
     * (normal, watch or league), and a rise in its count marks a new entry.
     */
    private static final String ACCESS = "SOCKET lobby:test_game_scene_access";

    /** G1, G5, G12: Play once the access test allows it; the ad fails to load, the match page opens; Back leaves. */
    @Test
    public void playFromTheFooterOpensTheMatchAndBackLeavesIt() throws Exception {
        open();
        GameScene scene = play();
        // A plain Play sends the normal type with no game id.
        assertTrue(device.server.bodies(ACCESS).contains("{\"type\":\"normal\"}"));
        // The WebView's cookie store must hold a kolsid cookie for device.server's origin by the
        // time the page has loaded.
        assertTrue(CookieManager.getInstance().getCookie(device.server.origin()).contains("kolsid="));
        // The count is taken before Back, so the later check needs a new GET /api/me made after
        // leaving the match.
        int meCalls = count("GET /api/me");
        scene.onBackPressed();
        assertTrue(scene.isFinishing());
        assertTrue(device.waitFor(() -> count("GET /api/me") > meCalls, 10000));
    }

    /** G1: leaving the app during the match and coming back finds the same match page, and no more data listeners. */
    @Test
    public void leavingTheAppDuringTheMatchKeepsItsPage() throws Exception {
        open();
        GameScene scene = play();
        WebView web = webView(scene);
        // The listener count on the user node is taken before leaving. Equality afterwards shows
        // that returning added no listener without removing one.
        int listeners = listeners(KolData.get().me);
        int tests = count(ACCESS);
        device.leaveAndReturn();
        assertTrue(device.waitFor(() -> count(ACCESS) > tests, 10000));
        // Returning must run a new access test yet keep the same WebView instance and the same
        // page address.
        assertTrue(webView(scene) == web && url(scene).equals(device.server.origin() + "/mobile-game"));
        assertEquals(listeners, listeners(KolData.get().me));
    }

    /** G10: the page's next game, for a team whose stats lack the games played. */
    @Test
    public void nextGameWithoutGamesPlayedInTheStats() throws Exception {
        device = Device.signedIn();
        // The team's stats hold wins, goals and losses but no games-played field, and gotoNextGame
        // must still lead to a new entry.
        device.server.set("teams.10.team_stats", "{\"nb_wins\":7,\"goals_scored\":21,\"nb_losses\":3}");
        open();
        GameScene scene = play();
        int tests = count(ACCESS);
        call(webBridge(scene), "gotoNextGame");
        assertTrue(device.waitFor(() -> count(ACCESS) > tests && url(scene).endsWith("/mobile-game"), 10000));
    }

    /** G2: unspent training points: the alert's No goes on to the match. */
    @Test
    public void trainingPointsAlertNoGoesOnToTheMatch() throws Exception {
        device = Device.signedIn();
        // A positive point_accum on player 100 makes Play show the training alert before the
        // match.
        device.server.set("players.100.technical_attributes.point_accum", 3);
        open();
        clickPlay();
        Dialog alert = dialogWith(R.id.noBt);
        alert.findViewById(R.id.noBt).performClick();
        // After No, device.next must return the match screen started next; the cast fails
        // otherwise.
        GameScene scene = (GameScene) device.next(10000);
        assertTrue(device.waitFor(() -> url(scene).endsWith("/mobile-game"), 10000));
    }

    /** G3: a payroll above 50: the alert's Go opens the team. */
    @Test
    public void payrollAlertGoOpensTheTeam() throws Exception {
        device = Device.signedIn();
        // 60.5 is above the 50 limit, so Play shows the payroll alert, whose Go opens
        // TeamFragment.
        device.server.set("teams.10.global_payroll", 60.5);
        open();
        clickPlay();
        Dialog alert = dialogWith(R.id.goBt);
        alert.findViewById(R.id.goBt).performClick();
        assertTrue(device.waitFor(() -> shown() instanceof TeamFragment, 10000));
    }

    /** G4: no game left: the footer button refills, Yes posts the refill, and the pushed count shows. */
    @Test
    public void refillGamesWithNoneLeft() throws Exception {
        device = Device.signedIn();
        // With games_count at 0, the footer button turns to Buy more games instead of Play.
        device.server.set("me.games_count", 0);
        open();
        Button play = (Button) main.findViewById(R.id.playGameBt);
        assertTrue(device.waitFor(() -> play.isEnabled() && play.getText().toString().equals("Buy more games"), 10000));
        // The condition never holds, so this only waits one second and lets the access test finish
        // before the label is checked again.
        device.waitFor(() -> false, 1000); // the live matches' access test must leave the button as it is
        assertEquals("Buy more games", play.getText().toString());
        play.performClick();
        dialogWith(R.id.goBt).findViewById(R.id.goBt).performClick();
        // Yes in the refill dialog must post replenish; the count pushed afterwards reads 10/10
        // and Play comes back.
        assertTrue(device.waitFor(() -> device.server.requests().contains("POST /api/me/replenish"), 10000));
        assertTrue(device.waitFor(() -> device.visibleTexts().toString().contains("10/10")
                && play.getText().toString().equals("Play"), 10000));
    }

    /** G6, G5: Watch on a live game of the wall; when the user may not enter, back to the dashboard. */
    @Test
    public void watchFromTheWall() throws Exception {
        device = Device.signedIn();
        // Reads the server's misc.json from the working directory. It marks the first wall item's
        // first tagged game as playing with no end date, so the wall offers Watch on it.
        ObjectNode misc = (ObjectNode) new ObjectMapper().readTree(new File("stubs/server/data/misc.json"));
        ((ObjectNode) misc.get("wall").get(0).get("tagged_objects").get(0)).put("status", "playing").putNull("date_ended");
        device.server.set("misc.wall", misc.get("wall"));
        open();
        GameScene scene = watchFromWall();
        // Watching sends its own access body, which carries the game id 1000.
        assertTrue(device.waitFor(() -> device.server.bodies(ACCESS).contains("{\"type\":\"watch\",\"game_id\":1000}"), 10000));
        assertTrue(device.waitFor(() -> url(scene).endsWith("/mobile-game/1000/watch"), 10000));

        // Entry is refused from here on. After Back, the main screen is started again with its old
        // intent, and main is re-read from device.activity().
        device.server.set("settings.can_enter", false);
        scene.onBackPressed();
        device.start(main.getIntent());
        main = (KolMainActivity) device.activity();
        GameScene refused = watchFromWall();
        // A refused watch must return to KolMainActivity, finish the scene and reload the user
        // with a new GET /api/me.
        int meCalls = count("GET /api/me");
        assertTrue(device.next(10000) instanceof KolMainActivity);
        assertTrue(refused.isFinishing());
        assertTrue(device.waitFor(() -> count("GET /api/me") > meCalls, 10000));
    }

    /** G7, G10: Play on the next game of a league's list; the page's bridge: toast, next game, dashboard. */
    @Test
    public void leagueGameFromTheLeagueListAndThePageBridge() throws Exception {
        open();
        openDrawerItem(R.id.leagueBt);
        assertTrue(device.waitFor(() -> {
            ListView list = (ListView) main.findViewById(R.id.leaguelist);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
        }, 10000));
        ListView leagues = (ListView) main.findViewById(R.id.leaguelist);
        // Clicks the first league row, built through getView, to open that league's match list.
        leagues.performItemClick(leagues.getAdapter().getView(0, null, leagues), 0, 0);
        // playButton returns null until some row shows a visible play button, which makes it
        // usable as a poll condition.
        assertTrue(device.waitFor(() -> playButton(main.findViewById(R.id.matchlist)) != null, 10000));
        playButton(main.findViewById(R.id.matchlist)).performClick();
        GameScene scene = (GameScene) device.next(10000);
        // The league page's address ends in the game's numeric id.
        assertTrue(device.waitFor(() -> url(scene).matches(".*/mobile-game/\\d+"), 10000));
        // The league access body begins with its type and game_id; only that prefix is checked,
        // because the id depends on the league's data.
        assertTrue(device.waitFor(() -> device.server.bodies(ACCESS).stream().anyMatch(body -> body.startsWith("{\"type\":\"league\",\"game_id\":")), 10000));

        Object bridge = shadowOf(webView(scene)).getJavascriptInterface("Android");
        call(bridge, "showToast", "Goal!");
        // The bridge's showToast shows its argument as a toast.
        assertEquals("Goal!", ShadowToast.getTextOfLatestToast());
        int tests = count(ACCESS);
        call(bridge, "gotoNextGame");
        assertTrue(device.waitFor(() -> count(ACCESS) > tests && url(scene).endsWith("/mobile-game"), 10000));
        // toggleDashboard must bring back KolMainActivity and finish the scene.
        call(webBridge(scene), "toggleDashboard");
        assertTrue(device.next(10000) instanceof KolMainActivity);
        assertTrue(scene.isFinishing());
    }

    /** G8: Challenge in a friend's team dialog (the friends drawer). */
    @Test
    public void challengeAFriendFromTheTeamDialog() throws Exception {
        open();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.friendIndicator));
        assertTrue(device.waitFor(() -> {
            ListView friends = (ListView) main.findViewById(R.id.rightDrawer).findViewById(R.id.firendList);
            return friends != null && friends.getAdapter() != null && friends.getAdapter().getCount() > 0;
        }, 10000));
        ListView friends = (ListView) main.findViewById(R.id.rightDrawer).findViewById(R.id.firendList);
        // Clicks the first friend's row, built fresh through getView, which opens the team dialog
        // holding Challenge.
        friends.getAdapter().getView(0, null, friends).performClick();
        dialogWith(R.id.challengeBt).findViewById(R.id.challengeBt).performClick();
        GameScene scene = (GameScene) device.next(10000);
        assertTrue(device.waitFor(() -> url(scene).endsWith("/mobile-game/challenge/2"), 10000));
    }

    /** G9: the accept button of a friend's challenge in the notifications. */
    @Test
    public void acceptAChallengeFromTheNotifications() throws Exception {
        device = Device.signedIn();
        // The friend_challenge carries friend_id 2, which appears at the end of the accept page's
        // address.
        device.server.set("misc.notifications", "[{\"id\":510,\"user_id\":1,\"created_at\":\"2024-05-01T10:00:00.000Z\",\"type\":\"friend_challenge\",\"params\":"
                + "{\"friend_id\":2,\"friend_first_name\":\"Bea\",\"friend_last_name\":\"Rival\",\"friend_avatar\":\"u2.png\"}}]");
        open();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.notificationIndicator));
        assertTrue(device.waitFor(() -> {
            ListView list = (ListView) main.findViewById(R.id.rightDrawer).findViewById(R.id.notification_list);
            // The wait includes the row's goButton being visible, so the click below lands on a
            // shown button.
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0
                    && list.getAdapter().getView(0, null, list).findViewById(R.id.goButton).getVisibility() == View.VISIBLE;
        }, 10000));
        ListView list = (ListView) main.findViewById(R.id.rightDrawer).findViewById(R.id.notification_list);
        list.getAdapter().getView(0, null, list).findViewById(R.id.goButton).performClick();
        GameScene scene = (GameScene) device.next(10000);
        assertTrue(device.waitFor(() -> url(scene).endsWith("/mobile-game/accept_challenge/2"), 10000));
    }

    /** G11: the badge counts unread messages and opens the chat; a game- room opens it and its removal closes it. */
    @Test
    public void chatDuringTheMatch() throws Exception {
        open();
        GameScene scene = play();
        ImageWithIndicatorView badge = (ImageWithIndicatorView) scene.findViewById(R.id.chatRoomsIndicator);
        // A message from another user in room-7 must raise the badge's unread count to 1.
        device.server.push("chat:message", "{\"room_id\":\"room-7\",\"from_user_id\":2,\"message\":\"hi\"}");
        assertTrue(device.waitFor(() -> badge.getCount() == 1, 10000));
        badge.performClick();
        assertTrue(device.waitFor(() -> chatDialog(scene) != null, 10000));
        chatDialog(scene).dismiss();
        assertTrue(device.waitFor(() -> chatDialog(scene) == null, 10000));

        // A room whose id starts with game- opens the chat without a click, and removing that room
        // closes it.
        device.server.push("chat:room_created", "{\"room_id\":\"game-1000\",\"participants\":[],\"messages\":[]}");
        assertTrue(device.waitFor(() -> chatDialog(scene) != null, 10000));
        device.server.push("chat:room_removed", "{\"room_id\":\"game-1000\"}");
        assertTrue(device.waitFor(() -> chatDialog(scene) == null, 10000));
    }

    /** G11: the chat open on a game- room stays on that room when the phone rotates. */
    @Test
    public void chatKeepsItsRoomWhenThePhoneRotates() throws Exception {
        open();
        GameScene scene = play();
        device.server.push("chat:room_created", "{\"room_id\":\"game-1000\",\"participants\":[],\"messages\":[]}");
        assertTrue(device.waitFor(() -> chatDialog(scene) != null, 10000));
        // device.rotate returns the recreated GameScene; chatDialog is then read from the new
        // instance.
        GameScene rotated = (GameScene) device.rotate();
        // The condition never holds, so this only lets half a second pass while the recreated
        // fragments restore.
        device.waitFor(() -> false, 500);
        // The room's messages fragment sits two levels down, inside the dialog's container
        // fragment.
        Fragment chat = chatDialog(rotated).getChildFragmentManager().findFragmentById(R.id.in_game_chat_dialog_fragment_container);
        assertTrue(chat.getChildFragmentManager().findFragmentById(R.id.content) instanceof ChatRoomsMessagesFragment);
    }

    // ---- helpers

    private void open() throws Exception {
        start(() -> main.findViewById(R.id.playGameBt).isEnabled()); // me has arrived
    }

    private void clickPlay() {
        Button play = (Button) main.findViewById(R.id.playGameBt);
        // Requires the label Play, so it fails when the games have run out and the button reads
        // Buy more games.
        assertTrue(device.waitFor(() -> play.isEnabled() && play.getText().toString().equals("Play"), 10000));
        play.performClick();
    }

    private GameScene play() {
        clickPlay();
        GameScene scene = (GameScene) device.next(10000);
        // The first page load must be exactly the origin plus /mobile-game, with nothing after it.
        assertTrue(device.waitFor(() -> url(scene).equals(device.server.origin() + "/mobile-game"), 10000));
        return scene;
    }

    private GameScene watchFromWall() {
        ListView wall = (ListView) main.findViewById(R.id.wallList);
        assertTrue(device.waitFor(() -> wall.getAdapter() != null && wall.getAdapter().getCount() > 0, 10000));
        // The wall item is clicked with no view, then the first entry of the actions dialog it
        // opens is taken to lead into the game.
        wall.performItemClick(null, 0, 0);
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        actions.getListView().performItemClick(null, 0, 0);
        return (GameScene) device.next(10000);
    }

    /** The latest dialog, once it shows a view with this id. */
    private Dialog dialogWith(int id) {
        // The latest dialog can be an earlier one, so it must be showing and must contain the id.
        assertTrue(device.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(id) != null, 10000));
        return ShadowDialog.getLatestDialog();
    }

    private static View playButton(View list) {
        ListView matches = (ListView) list;
        // Returns null while the list or its adapter is missing, so the caller can poll before the
        // list is built.
        if (matches == null || matches.getAdapter() == null) {
            return null;
        }
        for (int i = 0; i < matches.getAdapter().getCount(); i++) {
            // Rows are built with getView rather than read from the list's attached children, so
            // rows the list has not laid out are checked too.
            View bt = matches.getAdapter().getView(i, null, matches).findViewById(R.id.playBt);
            if (bt != null && bt.getVisibility() == View.VISIBLE) {
                return bt;
            }
        }
        return null;
    }

    private static ChatDialog chatDialog(GameScene scene) {
        for (Fragment f : scene.getSupportFragmentManager().getFragments()) {
            // A ChatDialog fragment can remain in the manager after it is dismissed; only one
            // whose dialog is showing counts.
            if (f instanceof ChatDialog && ((ChatDialog) f).getDialog() != null && ((ChatDialog) f).getDialog().isShowing()) {
                return (ChatDialog) f;
            }
        }
        return null;
    }

    private static WebView webView(GameScene scene) {
        FrameLayout layout = (FrameLayout) scene.findViewById(R.id.gamescene_layout);
        // The WebView is the layout's first child and is added later, so this is null until then.
        return layout.getChildCount() > 0 ? (WebView) layout.getChildAt(0) : null;
    }

    private static Object webBridge(GameScene scene) {
        return shadowOf(webView(scene)).getJavascriptInterface("Android");
    }

    /** The page address the match WebView loaded, with the session cookie; "" before it exists. */
    private static String url(GameScene scene) {
        WebView web = webView(scene);
        // Returns an empty string before the WebView exists or has loaded, so the polling checks
        // with equals and endsWith never meet null.
        return web == null || shadowOf(web).getLastLoadedUrl() == null ? "" : shadowOf(web).getLastLoadedUrl();
    }

    /** How many listeners the data node has (DataMgr.Node keeps them in a private list). */
    private static int listeners(DataMgr.Node<?> node) throws Exception {
        // Reads a private field by name, so the field must keep exactly this name.
        Field field = DataMgr.Node.class.getDeclaredField("listeners");
        field.setAccessible(true);
        return ((List<?>) field.get(node)).size();
    }

    /** Calls the page bridge as the page's script does. */
    private static void call(Object bridge, String method, String... args) throws Exception {
        // Every bridge method the tests call takes only Strings. The parameter types are built
        // from the argument count: one argument finds showToast(String), and none finds
        // gotoNextGame().
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        m.invoke(bridge, (Object[]) args);
    }
}
