/*
 * Sets item 400 inactive on the server and opens the items tab, then waits for exactly two
 * inactive rows, one of them Speed Boots. It taps that row's activate button and checks that an
 * activation POST reaches the server. Finally it checks that the active list then holds Speed
 * Boots as its only item.
 */
package ca.rennevan.kickofflegends.team;

import android.support.v4.app.Fragment;
import android.widget.ListView;

import org.junit.Test;

import ca.rennevan.kickofflegends.SignedInTest;
import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.models.TeamItem;
import device.Device;

import static org.junit.Assert.assertTrue;

/** T15 and T16: the inventory, and an item activated from its row. */
public class ItemsTest extends SignedInTest {
    @Test
    public void activateAnItem() throws Exception {
        device = Device.signedIn();
        device.server.set("items.400.active", false);  // no item active yet, so each can be activated
        main = TeamTabsTest.openMyTeam(device);
        Fragment items = TeamTabsTest.tab(device, main, "items");
        ListView inactive = items.getView().findViewById(R.id.inactivelist);
        assertTrue(device.waitFor(() -> device.visibleTexts().contains("Inactive items (2)")
                && device.visibleTexts().contains("Speed Boots") && inactive.getChildCount() == 2, 10000));

        // The test does not fix the adapter order of the two inactive items, so the row is chosen
        // by name: index 0 when it is Speed Boots, otherwise index 1.
        int row = ((TeamItem) inactive.getAdapter().getItem(0)).Name.equals("Speed Boots") ? 0 : 1;
        inactive.getChildAt(row).findViewById(R.id.activate).performClick();
        // The pattern accepts any item id before the final 401 segment, so the check holds
        // whatever id Speed Boots has.
        assertTrue(device.waitFor(() -> device.server.requests().stream().anyMatch(r -> r.matches("POST /api/items/\\d+/401")), 10000));
        ListView active = items.getView().findViewById(R.id.activelist);
        assertTrue(device.waitFor(() -> device.visibleTexts().contains("Active items (1)")
                && active.getAdapter().getCount() == 1 && ((TeamItem) active.getAdapter().getItem(0)).Name.equals("Speed Boots"), 10000));
    }
}
