/*
 * Drives the app's league screens on a simulated device whose server settings can be set before
 * launch. Each test reaches the league list from the drawer, picks a league by its row's team
 * name, then checks the visible texts, the requests the app sent and the game activity it started.
 * openLeague needs the list already shown, either through openLeagues or by starting the app and
 * opening the drawer item. assertGameStarted takes the next started activity, so consecutive calls
 * check consecutive launches in order.
 */
package ca.rennevan.kickofflegends.leagues;

import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import ca.rennevan.kickofflegends.SignedInTest;
import ca.rennevan.kickofflegends.GameScene;
import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.fragments.maincontents.LeagueDetailFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.TeamFragment;
import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LG1-LG6: the league list, a league's footer and its three tabs, from the drawer's Leagues item. */
public class LeaguesTest extends SignedInTest {
    /** LG2, LG3 (my league), LG6: my league's footer and today's games; Play starts the next home game. */
    @Test
    public void myLeagueShowsTodaysGamesAndPlaysTheNextHomeGame() throws Exception {
        // The device is built here so that the team settings below are in place before start
        // launches the app.
        device = Device.signedIn();
        // My team id above 127 (V12): the next game is found by value, not by Integer identity.
        device.server.set("me.team_id", 130);
        // Gives team 130 the user id 1, so it counts as the player's own team together with
        // me.team_id.
        device.server.set("teams.130.user_id", 1);
        openLeagues();
        openLeague("Second Test");
        assertTrue(device.waitFor(() -> device.visibleTexts().contains("Play next game"), 10000));
        // Waits until the footer and the game rows are all drawn: the league name, the numbers and
        // a final score must be visible together.
        assertTrue(device.waitFor(() -> device.visibleTexts().containsAll(java.util.Arrays.asList("Second Test", "1", "2", "20", "3 - 1")), 10000));
        // Today's games are requested with my team id, 130, which shows that the id from the
        // settings reached the request.
        assertTrue(device.server.requests().contains("GET /api/games/league/team/130?type=today"));
        ListView games = (ListView) main.findViewById(R.id.matchlist);
        View play = null;
        // Scans every laid-out row and keeps the one shown Play button. A second shown button
        // fails the check that play is still null. If no button is shown, play stays null and the
        // click below throws.
        for (int i = 0; i < games.getChildCount(); i++) {
            View bt = games.getChildAt(i).findViewById(R.id.playBt);
            if (bt.isShown()) {
                assertTrue(play == null);
                play = bt;
            }
        }
        play.performClick();
        // Play on the row must start league game 1005, sent as gt "lg" and gid 1005.
        assertGameStarted("lg", 1005);

        ((Button) main.findViewById(R.id.leagueBt)).performClick();
        // The footer's button must launch the same game as the row. assertGameStarted takes a new
        // started activity, so this checks the second launch, not the first one again.
        assertGameStarted("lg", 1005);
    }

    /** LG3 (my league): a next game away from home has the Play button too. */
    @Test
    public void myLeaguesNextAwayGameHasPlay() throws Exception {
        device = Device.signedIn();
        device.server.set("me.team_id", 134);  // away in game 1005
        device.server.set("teams.134.user_id", 1);
        // The drawer is opened directly rather than through openLeagues, because openLeagues'
        // start waits for different team names.
        start(() -> device.visibleTexts().contains("Reed Rovers"));
        openDrawerItem(R.id.leagueBt);
        openLeague("Second Test");
        ListView games = (ListView) main.findViewById(R.id.matchlist);
        // Only one game is expected in the list, and its Play button must be shown even though my
        // team plays away.
        assertTrue(device.waitFor(() -> games.getChildCount() == 1 && games.getChildAt(0).findViewById(R.id.playBt).isShown(), 10000));
        games.getChildAt(0).findViewById(R.id.playBt).performClick();
        assertGameStarted("lg", 1005);
    }

    /** LG1, LG3 (another league), LG6: the list with each league's status; another league's day with Watch; Play or refill. */
    @Test
    public void listThenAnotherLeaguesDayWithWatch() throws Exception {
        openLeagues();
        // League full is awaited first as the sign that the list's statuses have loaded; the other
        // texts are then checked at once.
        assertTrue(device.waitFor(() -> device.visibleTexts().contains("League full"), 10000));
        assertTrue(device.visibleTexts().containsAll(java.util.Arrays.asList("Premier Test", "3 teams", "Level 1",
                "Current league", "Second Test", "20 teams", "Level 2")));
        openLeague("Second Test");
        assertTrue(device.waitFor(() -> device.visibleTexts().contains("1st half"), 10000));
        // Opening another league requests that league's games rather than my team's list for
        // today.
        assertTrue(device.server.requests().contains("GET /api/leagues/6/games/2"));
        assertTrue(device.visibleTexts().containsAll(java.util.Arrays.asList("Full time", "3 - 1", "1 - 0", "Upcoming",
                "North Rovers", "Pine City")));
        ListView games = (ListView) main.findViewById(R.id.matchlist);
        // Only the second row shows Watch; the first row must not show it.
        View live = games.getChildAt(1).findViewById(R.id.watch);
        assertTrue(live.isShown());
        assertFalse(games.getChildAt(0).findViewById(R.id.watch).isShown());
        live.performClick();
        // Watch starts game 1004 with gt "watch".
        assertGameStarted("watch", 1004);

        Button action = (Button) main.findViewById(R.id.leagueBt);
        // The lambda reads the button each time it polls, so it waits until the text changes to
        // Play and the button is shown.
        assertTrue(device.waitFor(() -> "Play".equals(action.getText().toString()) && action.isShown(), 5000));
        action.performClick();
        Intent started = shadowOf(device.app).getNextStartedActivity();
        assertEquals(GameScene.class.getName(), started.getComponent().getClassName());
        // The footer's Play starts the game scene with no extras, unlike the row buttons, which
        // send gt and gid.
        assertTrue(started.getExtras() == null || started.getExtras().isEmpty());

        // No games left and 10 millions: "Buy more games", disabled below 15 millions.
        device.server.push("user:update", "{\"type\":\"games_count\",\"metadata\":{\"quantity\":0}}");
        // The games count and the millions arrive as two separate user:update pushes, and the wait
        // below needs both of them applied.
        device.server.push("user:update", "{\"type\":\"millions\",\"metadata\":{\"quantity\":10}}");
        assertTrue(device.waitFor(() -> "Buy more games".equals(action.getText().toString()) && !action.isEnabled(), 10000));
    }

    /** LG4, LG5: the standings open another human team only; the leaders show their five cards. */
    @Test
    public void standingsOpenAnotherHumanTeamAndLeadersShowTheirCards() throws Exception {
        openLeagues();
        openLeague("Premier Test");
        FragmentTabHost tabs = (FragmentTabHost) main.findViewById(R.id.tabs_widget);
        // The leaderboard tab is chosen by its tag; the five names awaited here are the leaders'
        // cards.
        tabs.setCurrentTabByTag("league_leaderboard");
        assertTrue(device.waitFor(() -> device.visibleTexts().contains("Carl Forward"), 10000));
        assertTrue(device.visibleTexts().containsAll(java.util.Arrays.asList("Mia Mid", "Dan Back", "Rico Player", "Gus Keeper")));

        tabs.setCurrentTabByTag("league_ranking");
        // The ranking list is looked up inside the wait because it may not exist until the tab's
        // fragment is created; three children means all three teams are drawn.
        assertTrue(device.waitFor(() -> main.findViewById(R.id.leagueRankList) != null
                && ((ListView) main.findViewById(R.id.leagueRankList)).getChildCount() == 3, 10000));
        ListView rows = (ListView) main.findViewById(R.id.leagueRankList);
        assertTrue(device.visibleTexts().containsAll(java.util.Arrays.asList("Test FC", "Rival United", "Bot XI")));
        // performClick returns false when no click listener ran, so my row and the bot's row must
        // have no listener, while the human team's row must have one.
        assertFalse(rows.getChildAt(0).performClick());   // my own team
        assertFalse(rows.getChildAt(2).performClick());   // the bot
        assertTrue(rows.getChildAt(1).performClick());
        // Opening the human team loads it from the server by its id, 20.
        assertTrue(device.waitFor(() -> shown() instanceof TeamFragment
                && device.server.requests().contains("GET /api/teams/20"), 10000));
    }

    /**
     * Starts the app and waits for either team name, then opens Leagues from the drawer and waits
     * until a league name is listed.
     */
    private void openLeagues() throws Exception {
        start(() -> device.visibleTexts().contains("Test FC") || device.visibleTexts().contains("North Rovers"));
        openDrawerItem(R.id.leagueBt);
        assertTrue(device.waitFor(() -> device.visibleTexts().contains("Premier Test"), 10000));
    }

    /**
     * Clicks every laid-out row whose teamName text equals the name, using performItemClick so
     * that the list's item listener runs. A name that is not among the laid-out rows clicks
     * nothing, and the wait for the detail fragment then fails.
     */
    private void openLeague(String name) {
        assertTrue(device.waitFor(() -> device.visibleTexts().contains(name), 10000));
        ListView list = (ListView) main.findViewById(R.id.leaguelist);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.teamName)).getText().toString())) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        assertTrue(device.waitFor(() -> shown() instanceof LeagueDetailFragment, 10000));
    }

    /**
     * Takes the next started activity from the app's shadow and checks that it is the game scene
     * with the given gt and gid. A missing gid reads as 0.
     */
    private void assertGameStarted(String type, int gameId) {
        Intent started = shadowOf(device.app).getNextStartedActivity();
        assertEquals(GameScene.class.getName(), started.getComponent().getClassName());
        assertEquals(type, started.getStringExtra("gt"));
        assertEquals(gameId, started.getIntExtra("gid", 0));
    }
}
