package ca.rennevan.kickofflegends.intros;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import ca.rennevan.kickofflegends.SignedInTest;
import ca.rennevan.kickofflegends.KolApplication;
import ca.rennevan.kickofflegends.KolMainActivity;
import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.intros.bases.KolGenericIntro;
import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** I1 to I7: the dashboard's tutorial opens by itself the first time, and shows its five slides. */
public class DashboardIntroTest extends SignedInTest {
    private KolGenericIntro intro;

    @Test
    public void firstVisitShowsTheTutorialUntilDone() throws Exception {
        openTutorial();
        // Readable on AppIntro2's dark background.
        TextView title = (TextView) ((ViewGroup) ((ViewGroup) page()).getChildAt(0)).getChildAt(0);
        assertTrue(Color.luminance(title.getCurrentTextColor()) > 0.5f);
        click(com.github.paolorotolo.appintro.R.id.next);

        // The free agent: the pager stays locked until he is signed.
        assertTrue(device.waitFor(() -> shows("Sign a free agent") && shows("Fred Agent"), 10000));
        assertFalse(intro.findViewById(com.github.paolorotolo.appintro.R.id.next).isShown());
        click(R.id.buy_this_player);

        // Where he fits: other positions until a perfect fit offers to replace the player there.
        assertTrue(device.waitFor(() -> page().findViewById(R.id.directive_text).isShown()
                && ((TextView) page().findViewById(R.id.playerName)).getText().toString().equals("Fred Agent"), 10000));
        for (int i = 0; i < 10 && !page().findViewById(R.id.button_yes_replace).isShown(); i++) {
            click(R.id.load_new_player);
        }
        click(R.id.button_yes_replace);

        // A training: a category, then the points, then Confirm.
        assertTrue(device.waitFor(() -> shows("Train your player"), 10000));
        assertFalse(page().findViewById(R.id.confirm_training).isShown());
        click(R.id.trainingTechnical);
        click(R.id.training2);
        click(R.id.confirm_training);

        // The main menu, then Done.
        assertTrue(device.waitFor(() -> shows("The main menu") && shows("Market"), 10000));
        click(com.github.paolorotolo.appintro.R.id.done);
        assertTrue(intro.isFinishing());

        // The next start doesn't show it; after the debug option's reset it shows again.
        start(() -> main.getTitle().toString().equals("Dashboard"));
        assertTrue(shadowOf(device.app).peekNextStartedActivity() == null);
        KolApplication.getInstance().resetIntroViewed();
        device.launch();
        device.next(10000);
        assertTrue(device.next(10000) instanceof KolGenericIntro);
    }

    /** Not now on the free agent signs nobody and goes on to the lineup slide. */
    @Test
    public void notNowPassesTheFreeAgentBy() throws Exception {
        openTutorial();
        click(com.github.paolorotolo.appintro.R.id.next);
        assertTrue(device.waitFor(() -> shows("Fred Agent"), 10000));
        click(R.id.button_not_now);
        assertTrue(page().findViewById(R.id.lineup_field) != null);
        assertEquals("", ((TextView) page().findViewById(R.id.playerName)).getText().toString());
    }

    /** Show another player before the slide's data has come (here the lineups never come) does nothing. */
    @Test
    public void anotherFreeAgentBeforeTheDataHasCome() throws Exception {
        device = new Device(0, "GoogleToken", "id_token=x");
        device.server.set("settings.fail_path", "/api/me/lineups");
        device.server.set("settings.fail_status", 404);
        openTutorial();
        click(com.github.paolorotolo.appintro.R.id.next);
        click(R.id.load_new_player);
        assertFalse(page().findViewById(R.id.buy_this_player).isEnabled());
    }

    /** The same on the lineup slide, whose own lineups never come, once the free agent is signed. */
    @Test
    public void anotherPositionBeforeTheLineupHasCome() throws Exception {
        openTutorial();
        assertTrue(device.waitFor(() -> shows("Fred Agent"), 10000));
        device.server.set("settings.fail_path", "/api/me/lineups");
        device.server.set("settings.fail_status", 404);
        click(com.github.paolorotolo.appintro.R.id.next);
        click(R.id.buy_this_player);
        click(R.id.load_new_player);
        assertFalse(page().findViewById(R.id.button_yes_replace).isShown());
    }

    /**
     * Launches the app on a phone that hasn't seen the tutorial (unless the test made its phone), with a bench
     * player (not in the lineup) for the demo slides to offer, and waits for the first slide.
     */
    private void openTutorial() throws Exception {
        if (device == null) {
            device = new Device(0, "GoogleToken", "id_token=x");
        }
        device.server.set("players.150.team_id", 10);
        device.launch();
        assertTrue(device.next(10000) instanceof KolMainActivity);
        intro = (KolGenericIntro) device.next(10000);
        assertTrue(device.waitFor(() -> shows("Welcome to your dashboard"), 10000));
    }

    private boolean shows(String text) {
        for (String shown : device.visibleTexts()) {
            if (shown.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The slide shown now. */
    private View page() {
        android.support.v4.view.ViewPager pager = intro.findViewById(com.github.paolorotolo.appintro.R.id.view_pager);
        return intro.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":"
                + pager.getCurrentItem()).getView();
    }

    private void click(int id) {
        View view = id == com.github.paolorotolo.appintro.R.id.next || id == com.github.paolorotolo.appintro.R.id.done
                ? intro.findViewById(id) : page().findViewById(id);
        assertTrue(view.isShown() && view.isEnabled());
        view.performClick();
        device.waitFor(() -> false, 500);
    }
}
