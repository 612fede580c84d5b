/*
 * Robolectric tests of the main screen's toolbar: its progress indicator, notification and friend
 * badges, and the screens and outside intents its menu items open. The indicator test reads
 * GameServer's private api field by reflection and holds that object's lock so a news request
 * stays running while the spinner is checked. Both tests start once the progress bar exists and a
 * fragment is shown; badgeCount reads a badge as -1 while its indicator is hidden.
 */
package ca.rennevan.kickofflegends.main;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;

import ca.rennevan.kickofflegends.SignedInTest;
import ca.rennevan.kickofflegends.Login;
import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.custom_views.ImageWithIndicatorView;
import ca.rennevan.kickofflegends.fragments.maincontents.HelpFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.NewsFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.SettingsFragment;
import ca.rennevan.kickofflegends.intros.bases.KolGenericIntro;
import gameserver.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** N2, N4, N5 and the toolbar's badges and menu items. */
public class ToolbarTest extends SignedInTest {
    @Test
    public void indicatorSpinsWhileARequestRunsAndBadgesShowCounts() throws Exception {
        // Starting only once the spinner exists and a fragment shows lets both be read straight
        // away.
        start(() -> main.findViewById(R.id.progressBar2) != null && shown() instanceof Fragment);
        View spinner = main.findViewById(R.id.progressBar2);
        // The stand-in answers one request at a time: holding its lock keeps the next request running.
        Field api = GameServer.class.getDeclaredField("api");
        // setAccessible lets get read the private field from the test.
        api.setAccessible(true);
        // The start-up requests must finish first, so the spinner is gone before the lock is
        // taken.
        assertTrue(device.waitFor(() -> spinner.getVisibility() == View.GONE, 10000));
        // The monitor is the object held in device.server's api field; the visibility wait runs
        // with it held.
        synchronized (api.get(device.server)) {
            main.onOptionsItemSelected(new RoboMenuItem(R.id.newsBt));
            assertTrue(device.waitFor(() -> spinner.getVisibility() == View.VISIBLE, 5000));
        }
        // Leaving the block releases the lock; the news request completes, the spinner hides and
        // the news screen shows.
        assertTrue(device.waitFor(() -> spinner.getVisibility() == View.GONE && shown() instanceof NewsFragment, 10000));

        // 3 notifications of the user, 1 connected friend (the chat badge: social/ChatTest).
        assertTrue(device.waitFor(() -> badgeCount(R.id.notificationIndicator) == 3 && badgeCount(R.id.friendIndicator) == 1, 10000));
    }

    @Test
    public void menuItemsOpenTheirScreens() throws Exception {
        start(() -> main.findViewById(R.id.progressBar2) != null && shown() instanceof Fragment);
        // Help on the dashboard shows its tutorial; on another screen the help page.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.helpBt));
        // Only on the dashboard does help start the intro activity; the later help tap, on the
        // news screen, opens a fragment.
        assertEquals(KolGenericIntro.class.getName(), shadowOf(device.app).getNextStartedActivity().getComponent().getClassName());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.newsBt));
        assertTrue(device.waitFor(() -> showing(NewsFragment.class), 5000));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.helpBt));
        assertTrue(device.waitFor(() -> showing(HelpFragment.class), 5000));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.settingsBt));
        assertTrue(device.waitFor(() -> showing(SettingsFragment.class), 5000));

        // Both outside pages are checked as ACTION_VIEW intents with their addresses; nothing is
        // opened.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.facebookPageBt));
        Intent page = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.facebook.com/kickofflegends", page.getDataString());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.playStoreBt));
        Intent store = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=ca.rennevan.kickofflegends", store.getDataString());

        main.onOptionsItemSelected(new RoboMenuItem(R.id.logoutBt));
        // Logout must make Login the next activity and send GET /logout to the server.
        assertTrue(device.next(5000) instanceof Login);
        assertTrue(device.waitFor(() -> device.server.requests().contains("GET /logout"), 10000));
    }

    private int badgeCount(int itemId) {
        ImageWithIndicatorView view = badge(itemId);
        // A hidden indicator gives -1, so a wait for a count of 3 or 1 keeps failing while the
        // badge is hidden.
        return view.findViewById(R.id.indicatorView).isShown() ? view.getCount() : -1;
    }
}
