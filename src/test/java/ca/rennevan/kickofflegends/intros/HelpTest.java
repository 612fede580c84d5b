package ca.rennevan.kickofflegends.intros;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import ca.rennevan.kickofflegends.SignedInTest;
import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.fragments.maincontents.DashboardFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.HelpFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.NewsFragment;
import ca.rennevan.kickofflegends.intros.bases.KolGenericIntro;

import static org.junit.Assert.assertTrue;

/** I8: Help replays the screen's tutorial, or opens the help page where the screen has none. */
public class HelpTest extends SignedInTest {
    @Test
    public void helpReplaysTheTutorialOrShowsTheHelpPage() throws Exception {
        start(() -> showing(DashboardFragment.class));

        // The dashboard's tutorial, although it was seen already.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.helpBt));
        assertTrue(device.next(10000) instanceof KolGenericIntro);
        assertTrue(device.waitFor(() -> device.visibleTexts().contains("Welcome to your dashboard"), 10000));

        // News has none: the help page, with the menu guide and a button that replays the tutorial.
        device.activity().finish();
        start(() -> showing(DashboardFragment.class));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.newsBt));
        assertTrue(device.waitFor(() -> showing(NewsFragment.class), 10000));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.helpBt));
        assertTrue(device.waitFor(() -> shown() instanceof HelpFragment
                && device.visibleTexts().contains("News, results and your next games"), 10000));
        shown().getView().findViewById(R.id.help_replay_tutorial).performClick();
        assertTrue(device.next(10000) instanceof KolGenericIntro);
        assertTrue(device.waitFor(() -> device.visibleTexts().contains("Welcome to your dashboard"), 10000));
    }
}
