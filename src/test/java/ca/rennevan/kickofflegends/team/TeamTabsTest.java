/*
 * Provides the helpers the other team tests use to reach my team and its tabs, plus two tests of
 * the tabs themselves. openMyTeam launches the app, waits for the dashboard's wall request,
 * selects the drawer's Team entry and waits for a known player. tab switches the team fragment's
 * tab host and waits for the child fragment of that tag to be resumed. The first test visits five
 * further tabs, checking each one's request or content; the second opens team 20 and checks its
 * title, footer and previous games tab.
 */
package ca.rennevan.kickofflegends.team;

import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;

import org.junit.Test;

import ca.rennevan.kickofflegends.SignedInTest;
import ca.rennevan.kickofflegends.KolMainActivity;
import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.fragments.components.OtherTeamFooterFragment;
import device.Device;

import static org.junit.Assert.assertTrue;

/** T1 and T2: my team's six tabs from the drawer, and another team's two tabs with its footer. */
public class TeamTabsTest extends SignedInTest {
    /** Signs in, waits for the dashboard, and opens the drawer's Team entry. */
    static KolMainActivity openMyTeam(Device device) {
        device.launch();
        // The wall request marks the dashboard as loaded before the drawer is used.
        KolMainActivity main = (KolMainActivity) device.next(10000);
        assertTrue(device.waitFor(() -> device.server.requests().contains("GET /api/wall"), 10000));
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Calls the drawer's handler directly with the Team item instead of tapping the drawer.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.teamBt));
        assertTrue(device.waitFor(() -> device.visibleTexts().toString().contains("Gus Keeper"), 10000));
        return main;
    }

    /** Shows the tab of that tag, as a tap on its indicator does; returns the tab's fragment once it is there. */
    static Fragment tab(Device device, KolMainActivity main, String tag) {
        // The team fragment is whatever fills the main container, so tab works only after
        // openMyTeam or showTeam has put a team screen there.
        Fragment team = main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        ((FragmentTabHost) team.getView().findViewById(R.id.tabs_widget)).setCurrentTabByTag(tag);
        // Both a missing and a not yet resumed fragment are waited out, since a fragment is in its
        // manager before it reaches the resumed state.
        assertTrue(device.waitFor(() -> team.getChildFragmentManager().findFragmentByTag(tag) != null
                && team.getChildFragmentManager().findFragmentByTag(tag).isResumed(), 10000));
        // Looked up again because the wait only reports whether the condition held.
        return team.getChildFragmentManager().findFragmentByTag(tag);
    }

    private boolean shows(String text) {
        // Returns false instead of failing when the text does not show in time; callers wrap it in
        // assertTrue.
        return device.waitFor(() -> device.visibleTexts().contains(text), 10000);
    }

    @Test
    public void myTeamTabsLoadTheirData() throws Exception {
        device = Device.signedIn();
        main = openMyTeam(device);
        assertTrue(main.getTitle().toString().equals("Team"));
        tab(device, main, "my_strategies");
        // The second radio button being checked is the loaded passing setting, the same state
        // StrategiesTest waits for.
        assertTrue(device.waitFor(() -> device.server.requests().contains("GET /api/game_settings")
                && ((android.widget.RadioButton) ((android.widget.RadioGroup) main.findViewById(R.id.passingGroup))
                .getChildAt(1)).isChecked(), 10000));
        tab(device, main, "my_lineup");
        assertTrue(device.waitFor(() -> device.server.requests().contains("GET /api/me/lineups")
                && LineupTest.drawn(main.findViewById(R.id.lineupView), 0).contains("1"), 10000));
        tab(device, main, "items");
        assertTrue(shows("Active items (1)") && shows("Speed Boots"));
        tab(device, main, "watches");
        assertTrue(shows("Fred Agent"));
        tab(device, main, "budget");
        assertTrue(shows("6.0M"));
    }

    @Test
    public void anotherTeamShowsPlayersGamesAndFooter() throws Exception {
        device = Device.signedIn();
        main = openMyTeam(device);
        main.showTeam(20);  // what a ranking, league, match row or wall post does
        // String.valueOf turns a null title into "null" instead of throwing while the screen is
        // still changing.
        assertTrue(device.waitFor(() -> "Rival United".equals(String.valueOf(main.getTitle()))
                && device.visibleTexts().contains("Rico Player"), 10000));
        Fragment footer = main.getSupportFragmentManager().findFragmentById(R.id.footer_fragment);
        assertTrue(footer instanceof OtherTeamFooterFragment);
        assertTrue(shows("Bea Rival"));
        tab(device, main, "previous_games");
        // startsWith accepts anything that follows the team's path, such as a query string.
        assertTrue(device.waitFor(() -> device.server.requests().stream().anyMatch(r -> r.startsWith("GET /api/games/team/20"))
                && device.visibleTexts().contains("Test FC"), 10000));
    }
}
