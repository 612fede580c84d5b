package ca.rennevan.kickofflegends.intros;

import android.support.v4.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.fakes.RoboMenuItem;

import ca.rennevan.kickofflegends.KolMainActivity;
import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.fragments.maincontents.DashboardFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.HelpFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.NewsFragment;
import ca.rennevan.kickofflegends.intros.bases.KolGenericIntro;
import device.Device;

import static org.junit.Assert.assertTrue;

/** I8: Help replays the screen's tutorial, or opens the help page where the screen has none. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HelpTest {
    private Device device;

    @After
    public void close() {
        device.close();
    }

    @Test
    public void helpReplaysTheTutorialOrShowsTheHelpPage() throws Exception {
        device = Device.signedIn();
        device.launch();
        KolMainActivity main = (KolMainActivity) device.next(10000);
        assertTrue(device.waitFor(() -> shown(main) instanceof DashboardFragment && shown(main).isResumed(), 10000));

        // The dashboard's tutorial, although it was seen already.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.helpBt));
        assertTrue(device.next(10000) instanceof KolGenericIntro);
        assertTrue(device.waitFor(() -> device.visibleTexts().contains("Welcome to your dashboard"), 10000));

        // News has none: the help page, with the menu guide and a button that replays the tutorial.
        device.activity().finish();
        device.launch();
        KolMainActivity again = (KolMainActivity) device.next(10000);
        assertTrue(device.waitFor(() -> shown(again) instanceof DashboardFragment && shown(again).isResumed(), 10000));
        again.onOptionsItemSelected(new RoboMenuItem(R.id.newsBt));
        assertTrue(device.waitFor(() -> shown(again) instanceof NewsFragment && shown(again).isResumed(), 10000));
        again.onOptionsItemSelected(new RoboMenuItem(R.id.helpBt));
        assertTrue(device.waitFor(() -> shown(again) instanceof HelpFragment
                && device.visibleTexts().contains("News, results and your next games"), 10000));
        shown(again).getView().findViewById(R.id.help_replay_tutorial).performClick();
        assertTrue(device.next(10000) instanceof KolGenericIntro);
        assertTrue(device.waitFor(() -> device.visibleTexts().contains("Welcome to your dashboard"), 10000));
    }

    private static Fragment shown(KolMainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }
}
