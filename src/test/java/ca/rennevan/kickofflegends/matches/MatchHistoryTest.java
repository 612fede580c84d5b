/*
 * Robolectric tests of the match history screens, run signed in through SignedInTest. Each test
 * starts the app and waits for the dashboard through open(), then reaches a match list by a click,
 * the drawer or showTeam. Each check goes through device: visibleTexts() reads what is on screen
 * and server.requests() lists the calls the stub server received. Waits are polled with waitFor
 * and given up to 10 seconds.
 */
package ca.rennevan.kickofflegends.matches;

import android.support.v4.app.FragmentTabHost;
import android.widget.ListView;

import org.junit.Test;

import java.util.Arrays;

import ca.rennevan.kickofflegends.SignedInTest;
import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.fragments.maincontents.MatchResultFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.MyMatchListFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.PlayerPagerFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.TeamFragment;
import device.Device;

import static org.junit.Assert.assertTrue;

/** G13, G14: previous matches (mine, live ones, another team's) and a match's result. */
public class MatchHistoryTest extends SignedInTest {
    /** G13: the drawer's previous matches list mine and, in the live tab, the live ones; the dashboard's last match opens it too. */
    @Test
    public void previousMatchesListMineAndTheLiveOnes() throws Exception {
        open();
        main.findViewById(R.id.lastMatch).performClick();
        // The dashboard's last-match view leads to the same list fragment as the drawer. The wait
        // also needs the "2 - 1" score, so the list must have loaded its rows and not just been
        // attached.
        assertTrue(device.waitFor(() -> shown() instanceof MyMatchListFragment && device.visibleTexts().contains("2 - 1"), 10000));
        openDrawerItem(R.id.previousBt);
        assertTrue(device.waitFor(() -> showing(MyMatchListFragment.class)
                && device.visibleTexts().contains("2 - 1"), 10000));
        // The own team's games are fetched for id 10, at most 50, highest id first. The
        // previous-games test further down checks the same query for team 20.
        assertTrue(device.server.requests().contains("GET /api/games/team/10?limit=50&orderBy=id&sorted=desc"));
        assertTrue(device.visibleTexts().containsAll(Arrays.asList("Previous fixtures", "Rival United", "Bea Rival")));

        ((FragmentTabHost) main.findViewById(R.id.tabs_widget)).setCurrentTabByTag("live");
        // Selecting the live tab loads a different set of games, so the wait is on "Bot XI" before
        // the other live texts are checked.
        assertTrue(device.waitFor(() -> device.visibleTexts().contains("Bot XI"), 10000));
        assertTrue(device.visibleTexts().containsAll(Arrays.asList("1st half", "Pine City", "Quay Wanderers")));
    }

    /** G14, G13: a match's result shows stats, scorers and teams; a scorer opens the player, a team its previous games. */
    @Test
    public void matchResultOpensItsScorersAndTeams() throws Exception {
        open();
        openDrawerItem(R.id.previousBt);
        assertTrue(device.waitFor(() -> device.visibleTexts().contains("2 - 1"), 10000));
        ListView list = (ListView) main.findViewById(R.id.matchlist);
        // Row 0 is clicked with its own child view. The result page then has to show the 2 - 1
        // match.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // "55%" is waited on as the sign that the result's stats have arrived. The other values
        // are then checked once.
        assertTrue(device.waitFor(() -> shown() instanceof MatchResultFragment && device.visibleTexts().contains("55%"), 10000));
        assertTrue(device.visibleTexts().containsAll(Arrays.asList("Test FC", "Rival United", "2 - 1", "45%", "4", "12", "9")));

        // The home scorers open the pager on player 103, seen by its request. Back must return to
        // the same result with its stats still shown.
        main.findViewById(R.id.homeScorers).performClick();
        assertTrue(device.waitFor(() -> shown() instanceof PlayerPagerFragment && device.server.requests().contains("GET /api/players/103"), 10000));
        main.onBackPressed();
        assertTrue(device.waitFor(() -> shown() instanceof MatchResultFragment && device.visibleTexts().contains("55%"), 10000));

        main.findViewById(R.id.awayTeam).performClick();
        // The away team's page requests team 20. Its previous_games tab must then fetch team 20's
        // games and show "Test FC" and the 2 - 1 score.
        assertTrue(device.waitFor(() -> shown() instanceof TeamFragment && device.server.requests().contains("GET /api/teams/20"), 10000));
        ((FragmentTabHost) main.findViewById(R.id.tabs_widget)).setCurrentTabByTag("previous_games");
        assertTrue(device.waitFor(() -> device.server.requests().contains("GET /api/games/team/20?limit=50&orderBy=id&sorted=desc")
                && device.visibleTexts().contains("Test FC") && device.visibleTexts().contains("2 - 1"), 10000));
    }

    /** G13: another team's previous games show an opponent whose owner has set no avatar. */
    @Test
    public void previousGamesShowAnOpponentWithoutAvatar() throws Exception {
        // A fresh signed-in Device replaces the one the test was given, so the stub data can be
        // changed before open() starts the app.
        device = Device.signedIn();
        device.server.set("users.5.avatar", "");
        open();
        // The wait also needs the tab host, because the previous_games tab is selected on it next.
        main.showTeam(130);
        assertTrue(device.waitFor(() -> shown() instanceof TeamFragment && main.findViewById(R.id.tabs_widget) != null, 10000));
        ((FragmentTabHost) main.findViewById(R.id.tabs_widget)).setCurrentTabByTag("previous_games");
        assertTrue(device.waitFor(() -> device.visibleTexts().contains("Oak Athletic") && device.visibleTexts().contains("3 - 1"), 10000));
    }

    /**
     * Ready once the dashboard shows the team name and the 2 - 1 score, so each test starts from
     * loaded data.
     */
    private void open() throws Exception {
        start(() -> device.visibleTexts().contains("Test FC") && device.visibleTexts().contains("2 - 1"));
    }
}
