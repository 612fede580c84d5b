/*
 * Signs in, opens my team's budget tab and waits until the contract list shows the expected salary
 * texts, Dan Back and more than one row. It then clicks the second row and checks that the main
 * container switches to the player pager, that player 101 is requested and that the name still
 * shows.
 */
package ca.rennevan.kickofflegends.team;

import android.support.v4.app.Fragment;
import android.widget.ListView;

import org.junit.Test;

import ca.rennevan.kickofflegends.SignedInTest;
import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.fragments.maincontents.PlayerPagerFragment;
import device.Device;

import static org.junit.Assert.assertTrue;

/** T18 and T19: salaries per season and the contracts, and a contract row opening that player. */
public class BudgetTest extends SignedInTest {
    @Test
    public void budgetRowOpensThePlayer() throws Exception {
        device = Device.signedIn();
        main = TeamTabsTest.openMyTeam(device);
        Fragment budget = TeamTabsTest.tab(device, main, "budget");
        ListView contracts = budget.getView().findViewById(R.id.budgetList);
        assertTrue(device.waitFor(() -> device.visibleTexts().contains("6.0M") && device.visibleTexts().contains("0.0M")
                && contracts.getChildCount() > 1 && device.visibleTexts().contains("Dan Back"), 10000));

        // The row at index 1 is the one whose player, id 101, the next wait expects to be
        // requested.
        contracts.getChildAt(1).performClick();
        assertTrue(device.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container)
                instanceof PlayerPagerFragment && device.server.requests().stream().anyMatch(r -> r.startsWith("GET /api/players/101")), 10000));
        assertTrue(device.waitFor(() -> device.visibleTexts().contains("Dan Back"), 10000));
    }
}
