/*
 * Opens the strategies tab and waits until the passing group shows its loaded choice in the second
 * button, then clicks the third. It checks that the save POST carries passing 2 and that, after a
 * pause for the server's echo, exactly one such POST was sent and the third button stays checked.
 * It ends by checking that the help button opens a showing dialog.
 */
package ca.rennevan.kickofflegends.team;

import android.support.v4.app.Fragment;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ca.rennevan.kickofflegends.SignedInTest;
import ca.rennevan.kickofflegends.R;
import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** T7 and T8: a tactic change is saved once and shown, and the help dialog opens. */
public class StrategiesTest extends SignedInTest {
    @Test
    public void changeIsSavedOnceAndShown() throws Exception {
        device = Device.signedIn();
        main = TeamTabsTest.openMyTeam(device);
        Fragment strategies = TeamTabsTest.tab(device, main, "my_strategies");
        RadioGroup passing = strategies.getView().findViewById(R.id.passingGroup);
        // The second button being checked marks the loaded value; the click then moves to child 2,
        // whose index matches the value expected in the body.
        assertTrue(device.waitFor(() -> ((RadioButton) passing.getChildAt(1)).isChecked(), 10000));

        passing.getChildAt(2).performClick();
        assertTrue(device.waitFor(() -> device.server.requests().contains("POST /api/teams/10/strategies"), 10000));
        assertTrue(device.server.lastBody("POST /api/teams/10/strategies").contains("\"passing\":2"));
        device.waitFor(() -> false, 1000);  // the server's echo is drawn
        // Counted after the pause: had drawing the echo fired the change listener again, a second
        // POST would show up here.
        assertEquals(1, device.server.requests().stream().filter(r -> r.startsWith("POST /api/teams/10/strategies")).count());
        assertTrue(((RadioButton) passing.getChildAt(2)).isChecked());

        strategies.getView().findViewById(R.id.strategyHelp).performClick();
        assertTrue(device.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
    }
}
