/*
 * Robolectric tests of the main screen's navigation drawer, back handling and the drawer's invite
 * item through the Facebook SDK. The first test walks the menu in order, pairing items[i] with
 * screens[i], and waits for each screen to show and the drawer to close. The second follows back
 * presses from an open drawer through a pushed screen and a root screen to the activity finishing.
 * The third answers the invite's Facebook activity with a request result and counts the invitation
 * posts reaching the server.
 */
package ca.rennevan.kickofflegends.main;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.facebook.internal.NativeProtocol;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import ca.rennevan.kickofflegends.SignedInTest;
import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.fragments.maincontents.AchievementsObjectivesRewardsFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.DashboardFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.LeaguesFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.MarketFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.MyMatchListFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.RankingFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.SettingsFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.TeamFragment;
import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** N1: the drawer's header shows the signed-in user, and each item opens its screen and closes the drawer. */
public class DrawerTest extends SignedInTest {
    @Test
    public void headerShowsMeAndEachItemOpensItsScreen() throws Exception {
        start();
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        // The header is the NavigationView's first header view; its team, user name and avatar
        // fill in after start.
        View header = nav.getHeaderView(0);
        // The 30 s limit also covers the avatar, which must have been set as a drawable.
        assertTrue(device.waitFor(() -> "Test FC".equals(text(header, R.id.team_name))
                && "Alex Tester".equals(text(header, R.id.user_name))
                && ((ImageView) header.findViewById(R.id.user_avatar)).getDrawable() != null, 30000));
        // The avatar must come from a request the server recorded for user 1's image.
        assertTrue(device.server.requests().contains("GET /static/avatar/u1.png"));

        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // items and screens are parallel arrays: the item at i must open the screen at i, ending
        // back on the dashboard.
        int[] items = {R.id.previousBt, R.id.teamBt, R.id.leagueBt, R.id.marketBt, R.id.achievementsBt,
                R.id.rankingBt, R.id.dashboardBt};
        Class<?>[] screens = {MyMatchListFragment.class, TeamFragment.class, LeaguesFragment.class,
                MarketFragment.class, AchievementsObjectivesRewardsFragment.class, RankingFragment.class,
                DashboardFragment.class};
        for (int i = 0; i < items.length; i++) {
            // The drawer is opened without animation before each item, so every pick starts from
            // an open drawer.
            drawer.openDrawer(GravityCompat.START, false);
            // performIdentifierAction runs the item's selection as a tap on it would.
            nav.getMenu().performIdentifierAction(items[i], 0);
            // Copied to a local because the lambda can only capture an effectively final value,
            // not screens[i] with a changing i.
            Class<?> screen = screens[i];
            // The class name is the failure message, naming the item whose screen did not show.
            assertTrue(screen.getSimpleName(), device.waitFor(() -> {
                return showing(screen) && closed(drawer);
            }, 15000));
        }
        // After the last item the drawer must still be closed.
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void backClosesDrawerThenPopsThenReturnsToDashboardThenExits() throws Exception {
        // start is given the dashboard condition, so the test begins on the dashboard.
        start(() -> showing(DashboardFragment.class));
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // With the drawer open, back must only close it and leave the activity running.
        main.onBackPressed();
        assertTrue(device.waitFor(() -> closed(drawer), 5000));
        assertFalse(main.isFinishing());

        // A pushed screen (settings) shows the Up arrow, which pops it.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.settingsBt));
        assertTrue(device.waitFor(() -> showing(SettingsFragment.class), 5000));
        // Every ImageButton child of the toolbar is clicked, the Up arrow being among them.
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // Popping the settings screen must leave the back stack empty.
        assertTrue(device.waitFor(() -> showing(DashboardFragment.class)
                && main.getSupportFragmentManager().getBackStackEntryCount() == 0, 5000));

        // Another root screen returns to the dashboard, and the dashboard exits.
        openDrawerItem(R.id.teamBt);
        assertTrue(device.waitFor(() -> showing(TeamFragment.class), 5000));
        // Back on a root screen other than the dashboard returns to the dashboard instead of
        // finishing.
        main.onBackPressed();
        assertTrue(device.waitFor(() -> showing(DashboardFragment.class), 5000));
        assertFalse(main.isFinishing());
        // Back on the dashboard itself finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void inviteSavesEachRecipientOfTheSentRequest() throws Exception {
        device = Device.signedIn();
        // The phone grants the manifest's INTERNET permission at install; the Facebook SDK checks it.
        shadowOf(device.app).grantPermissions(Manifest.permission.INTERNET);
        start(() -> showing(DashboardFragment.class));
        openDrawerItem(R.id.inviteBt);
        // The invite item starts FacebookActivity for a result; its intent and request code are
        // reused to answer it.
        ShadowActivity.IntentForResult dialog = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), dialog.intent.getComponent().getClassName());

        // The Facebook request dialog answers as its web dialog does: the request id and its recipients.
        Bundle sent = new Bundle();
        sent.putString("request", "req-77");
        sent.putString("to[0]", "fb-501");
        sent.putString("to[1]", "fb-502");
        // createProtocolResultIntent wraps the bundle as the SDK's result for that dialog intent,
        // and onActivityResult delivers it under the original request code.
        main.onActivityResult(dialog.requestCode, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(dialog.intent, sent, null));
        // Two recipients, to[0] and to[1], must give two posts to the invitations endpoint, one
        // each.
        assertTrue(device.waitFor(() -> device.server.requests().stream()
                .filter(r -> r.equals("POST /api/invitations/facebook")).count() == 2, 10000));
        // lastBody holds the later post, which carries the shared request id and the second
        // recipient, fb-502.
        JSONObject last = new JSONObject(device.server.lastBody("POST /api/invitations/facebook"));
        assertEquals("req-77", last.getString("request_id"));
        assertEquals("fb-502", last.getString("receiver_provider_id"));
    }

    /** Whether the left drawer is closed; moves its slide on first, as the screen's frames would. */
    private static boolean closed(DrawerLayout drawer) {
        drawer.computeScroll();
        return !drawer.isDrawerOpen(GravityCompat.START);
    }

    private static String text(View root, int id) {
        // Unlike DashboardTest's text there is no null check: a missing id throws inside the
        // waitFor condition.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
