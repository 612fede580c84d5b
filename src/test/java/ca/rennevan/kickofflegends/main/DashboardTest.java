/*
 * Robolectric tests of the signed-in dashboard: its counters, next and last match cards, footer
 * and wall posts, each checked by waiting on widget text or on which fragment is shown. Tests that
 * need other server data build a device with Device.signedIn() and call server.set before start(),
 * so the edits are in place before the screen loads. The private helpers find a wall post's row by
 * category, drive a post's action dialog, return to the dashboard, and read a TextView's text,
 * with a missing view read as an empty string.
 */
package ca.rennevan.kickofflegends.main;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

import ca.rennevan.kickofflegends.SignedInTest;
import ca.rennevan.kickofflegends.GameScene;
import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.fragments.maincontents.LeagueDetailFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.MarketFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.MatchResultFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.MyMatchListFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.PlayerPagerFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.TeamFragment;
import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** D1, D5-D9 and the footer (N7). */
public class DashboardTest extends SignedInTest {
    @Test
    public void countersLastMatchNextMatchAndLeagueCalendar() throws Exception {
        // Uses the default signed-in device; the other tests replace it before start() to change
        // its data.
        start();
        // waitFor takes a condition and a timeout in milliseconds and its boolean result is
        // asserted; text returns "" for a missing view, so the condition can run before the layout
        // exists.
        assertTrue(device.waitFor(() -> text(R.id.wincount).equals("2") && text(R.id.millions).equals("40 M")
                && text(R.id.totalGamesCount).equals("12") && text(R.id.victoryCount).equals("7")
                && text(R.id.goalCount).equals("21") && main.getTitle().toString().equals("Dashboard"), 10000));

        // Next league match 1002 against Rival United (Bea Rival); the card replaces the last match's.
        assertTrue(device.waitFor(() -> text(R.id.teamName).equals("Rival United") && text(R.id.teamOwner).equals("Bea Rival")
                && main.findViewById(R.id.next_league_match).isShown() && !main.findViewById(R.id.lastMatch).isShown(), 10000));
        // The last match, 1000, won 2-1 at home: a win box with its score.
        View lastMatch = main.findViewById(R.id.lastMatch);
        // The previous-matches list must hold its one row, the last match, before the card's
        // background is checked.
        assertTrue(device.waitFor(() -> ((ListView) main.findViewById(R.id.previous)).getCount() == 1, 10000));
        // getCreatedFromResId on the background's shadow names the drawable resource it was made
        // from; win_box marks the 2-1 home win.
        assertEquals(R.drawable.win_box, shadowOf(lastMatch.getBackground()).getCreatedFromResId());

        main.findViewById(R.id.play_league_match).performClick();
        // getNextStartedActivity reads the intent the Play tap recorded, so the check needs no
        // running GameScene.
        Intent game = shadowOf(device.app).getNextStartedActivity();
        assertEquals(GameScene.class.getName(), game.getComponent().getClassName());
        // The extras must match, as strings, the bundle buildLeagueGameParams builds for the next
        // match's id, 1002.
        assertEquals(GameScene.buildLeagueGameParams(1002).toString(), game.getExtras().toString());

        // Tapping the last match card opens the match list; back then returns to the dashboard,
        // where the calendar is looked up.
        lastMatch.performClick();
        assertTrue(device.waitFor(() -> showing(MyMatchListFragment.class), 5000));
        main.onBackPressed();
        // The league calendar works once its league (5) has loaded.
        assertTrue(device.waitFor(() -> main.findViewById(R.id.league_calendar) != null
                && main.findViewById(R.id.league_calendar).hasOnClickListeners(), 10000));
        main.findViewById(R.id.league_calendar).performClick();
        // The calendar tap opens the league's detail screen.
        assertTrue(device.waitFor(() -> showing(LeagueDetailFragment.class), 5000));
    }

    @Test
    public void footerShowsCountersAndPayrollAbove50InRed() throws Exception {
        // A fresh signed-in device whose team 10 payroll is set to 60.5 before the screen starts.
        device = Device.signedIn();
        device.server.set("teams.10.global_payroll", 60.5);
        start();
        // The counters are matched with contains, allowing text around each number, while level
        // and payroll must match exactly.
        assertTrue(device.waitFor(() -> text(R.id.gamesCount).contains("5/10") && text(R.id.starCount).contains("12")
                && text(R.id.team_average).contains("72") && text(R.id.level).equals("3")
                && text(R.id.payroll).equals("60.5"), 10000));
        // R.id.millions also names the dashboard's counter, so the lookup is scoped to the footer
        // fragment's view; the footer shows 40 without the " M" the dashboard's counter carries.
        TextView millions = (TextView) main.findViewById(R.id.footer_fragment).findViewById(R.id.millions);
        assertEquals("40", millions.getText().toString());
        // 60.5 is above 50, so the payroll text must use the loss colour resource.
        assertEquals(main.getResources().getColor(R.color.loss), ((TextView) main.findViewById(R.id.payroll)).getCurrentTextColor());
    }

    @Test
    public void wallPostsOpenTheirActions() throws Exception {
        device = Device.signedIn();
        // The stored wall, plus a live game and an activated item.
        JSONArray wall = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/misc.json")), "UTF-8"))
                .getJSONArray("wall");
        // Copies the first stored post through its JSON string so the edits leave wall's own entry
        // untouched; its first tagged object becomes game 1001 with status period_1.
        JSONObject live = new JSONObject(wall.getJSONObject(0).toString());
        live.getJSONArray("tagged_objects").getJSONObject(0).put("id", 1001).put("status", "period_1");
        // A second copy, re-categorised as item_activated with an empty tagged_objects array.
        JSONObject item = new JSONObject(wall.getJSONObject(0).toString()).put("category", "item_activated")
                .put("tagged_objects", new JSONArray());
        // The two copies are appended, so with n posts the live game sits at n-2 and the item at
        // n-1.
        wall.put(live).put(item);
        // The server's wall is replaced before start(), so the screen loads the extended list.
        device.server.set("misc.wall", wall.toString());
        start();
        ListView list = (ListView) main.findViewById(R.id.wallList);
        // wall.length() already counts the two appended posts, so every post must have a row.
        assertTrue(device.waitFor(() -> list.getCount() == wall.length(), 10000));
        // find returns the first position of each stored category; items and watch index the
        // appended posts from the end.
        int ended = find(list, "game_result"), star = find(list, "star_player_signed"), items = wall.length() - 1, watch = wall.length() - 2;

        // pick's last argument is the action's index in that post's dialog; back waits for the
        // dashboard before the next tap.
        pick(list, ended, 0);   // Result
        assertTrue(device.waitFor(() -> showing(MatchResultFragment.class), 5000));
        back();
        pick(list, ended, 2);   // View Rival United
        assertTrue(device.waitFor(() -> showing(TeamFragment.class), 5000));
        back();
        pick(list, star, 1);    // View player: Rico Player of Rival United (team 20)
        assertTrue(device.waitFor(() -> showing(PlayerPagerFragment.class), 5000));
        // The pager gets the tagged player's team, 20, in its cur_team_id argument, not the user's
        // own team.
        assertEquals(20, shown().getArguments().getInt("cur_team_id"));
        back();
        pick(list, items, 1);   // Inventory
        assertTrue(device.waitFor(() -> showing(TeamFragment.class), 5000));
        back();
        pick(list, items, 2);   // Market
        assertTrue(device.waitFor(() -> showing(MarketFragment.class), 5000));
        back();
        // Watching the live copy starts GameScene with buildWatchParams for 1001, the id set on it
        // above.
        pick(list, watch, 0);   // Watch the live game
        Intent game = shadowOf(device.app).getNextStartedActivity();
        assertEquals(GameScene.buildWatchParams(1001).toString(), game.getExtras().toString());
    }

    @Test
    public void wallPostOfAnAuthorWithoutAvatarShows() throws Exception {
        device = Device.signedIn();
        // The fourth stored post (index 3) gets an empty author avatar and becomes the wall's only
        // entry.
        JSONObject post = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/misc.json")), "UTF-8"))
                .getJSONArray("wall").getJSONObject(3);
        post.getJSONObject("author").put("avatar", "");
        device.server.set("misc.wall", new JSONArray().put(post).toString());
        start();
        ListView list = (ListView) main.findViewById(R.id.wallList);
        // The post passes once its single row is laid out and Rival United is visible, so an empty
        // avatar must not keep the row from showing.
        assertTrue(device.waitFor(() -> list.getChildCount() == 1 && device.visibleTexts().contains("Rival United"), 10000));
    }

    /** D5: the next league match against a team whose owner has set no avatar shows that team. */
    @Test
    public void nextOpponentWithoutAvatarShows() throws Exception {
        device = Device.signedIn();
        // User 2's avatar is emptied before start(), so the dashboard loads the opponent without
        // one.
        device.server.set("users.2.avatar", "");
        start();
        assertTrue(device.waitFor(() -> text(R.id.teamName).equals("Rival United") && main.findViewById(R.id.next_league_match).isShown(), 10000));
    }

    /**
     * Returns the first list position whose WallPost has the category; the AssertionError carrying
     * the category fails the test when no row does.
     */
    private int find(ListView list, String category) throws Exception {
        for (int i = 0; i < list.getCount(); i++) {
            if (((ca.rennevan.kickofflegends.models.WallPost) list.getItemAtPosition(i)).category.equals(category)) return i;
        }
        throw new AssertionError(category);
    }

    /** Taps the wall row, then the action of its dialog. */
    private void pick(ListView list, int row, int action) {
        // A null view with the row as both position and id fires the list's item listener as a tap
        // would.
        list.performItemClick(null, row, row);
        // getLatestAlertDialog gives the newest dialog Robolectric recorded, which must be the one
        // the tap opened and must be showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // clickOnItem selects the action at the given index in the dialog's item list.
        shadowOf(dialog).clickOnItem(action);
    }

    private void back() {
        main.onBackPressed();
        // The dashboard is matched by simple class name and must be resumed; the result is
        // ignored, so a slow return surfaces in the caller's next assertion.
        device.waitFor(() -> shown() != null && shown().isResumed() && shown().getClass().getSimpleName().equals("DashboardFragment"), 5000);
    }

    private String text(int id) {
        View view = main.findViewById(id);
        // A missing view reads as "", so waitFor conditions never throw while the layout is still
        // being built.
        return view == null ? "" : ((TextView) view).getText().toString();
    }
}
