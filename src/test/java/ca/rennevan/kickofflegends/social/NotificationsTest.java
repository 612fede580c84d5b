package ca.rennevan.kickofflegends.social;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import ca.rennevan.kickofflegends.SignedInTest;
import ca.rennevan.kickofflegends.GameScene;
import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.fragments.components.NotificationListFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.LeaguesFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.PlayerPagerFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.TeamFragment;
import ca.rennevan.kickofflegends.models.Player;
import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** S1 to S6 and G9: the notifications badge, its drawer, and each card's buttons. */
public class NotificationsTest extends SignedInTest {
    /** S1: the badge counts my 3 notifications; a tap opens the right drawer with their cards. */
    @Test
    public void badgeCountsAndTapShowsCards() throws Exception {
        openDrawer(3);
        assertTrue(device.waitFor(() -> row("Bea Rival") != null && row("#9 Carl Forward") != null, 5000));
        assertTrue(device.visibleTexts().toString(), device.visibleTexts().contains("Bea Rival"));
    }

    /** S2: a friend request's ✓ accepts it, deletes the notification and closes the drawer. */
    @Test
    public void friendRequestGoAccepts() throws Exception {
        openDrawer(3);
        tap("Bea Rival", R.id.goButton);
        assertTrue(device.waitFor(() -> device.server.requests().contains("DELETE /api/notification/500"), 5000));
        assertEquals("{\"action\":\"accept\"}", device.server.lastBody("POST /api/friendships/2"));
        assertTrue(device.waitFor(() -> !rightOpen(), 5000));
    }

    /** S3: a friend request's ✗ ignores it and closes the drawer. */
    @Test
    public void friendRequestNoIgnores() throws Exception {
        openDrawer(3);
        tap("Bea Rival", R.id.noButton);
        assertTrue(device.waitFor(() -> device.server.requests().contains("DELETE /api/notification/500"), 5000));
        assertEquals("{\"action\":\"ignore\"}", device.server.lastBody("POST /api/friendships/2"));
        assertTrue(device.waitFor(() -> !rightOpen(), 5000));
    }

    /** S4: any other card's ✗ deletes it and closes the drawer. */
    @Test
    public void otherCardNoDismisses() throws Exception {
        openDrawer(3);
        tap("#9 Carl Forward", R.id.noButton);
        assertTrue(device.waitFor(() -> device.server.requests().contains("DELETE /api/notification/501")
                && !rightOpen(), 5000));
    }

    /** S5: go on a player card opens that player's page. */
    @Test
    public void playerCardGoOpensPlayer() throws Exception {
        openDrawer(3);
        tap("#9 Carl Forward", R.id.goButton);
        assertTrue(device.waitFor(() -> shown() instanceof PlayerPagerFragment
                && device.server.requests().contains("GET /api/players/103"), 10000));
        assertTrue(device.server.requests().contains("DELETE /api/notification/501"));
    }

    /** S6: go on a team card opens my team, whose tabs load my team 10. */
    @Test
    public void teamCardGoOpensMyTeam() throws Exception {
        goOnTheOnlyCard(600, "team_players_contracts_expire", "{}");
        assertTrue(device.waitFor(() -> shown() instanceof TeamFragment && myPlayerListed("Forward"), 10000));
        assertTrue(device.server.requests().toString(), device.server.requests().stream().noneMatch(r -> r.contains("/-1")));
    }

    /** go on a league-assigned card opens the leagues screen, which lists the assigned league as mine. */
    @Test
    public void leagueAssignedGoOpensLeagues() throws Exception {
        goOnTheOnlyCard(602, "league_assigned", "{\"league_id\":5,\"league_name\":\"Second Test\"}");
        assertTrue(device.waitFor(() -> shown() instanceof LeaguesFragment
                && device.visibleTexts().containsAll(java.util.Arrays.asList("Second Test", "Current league")), 10000));
    }

    /** G9: go on a friend's challenge accepts it (shown only while games are left): GameScene starts. */
    @Test
    public void challengeGoAccepts() throws Exception {
        device = Device.signedIn();
        device.server.set("misc.notifications", "[{\"id\":601,\"user_id\":1,\"created_at\":\"2024-05-01T10:00:00.000Z\","
                + "\"type\":\"friend_challenge\",\"params\":{\"friend_id\":2,\"friend_first_name\":\"Bea\","
                + "\"friend_last_name\":\"Rival\",\"friend_avatar\":\"" + device.server.origin() + "/static/avatar/u2.png\"}}]");
        openDrawer(1);
        assertTrue(device.waitFor(() -> row("Bea Rival") != null
                && row("Bea Rival").findViewById(R.id.goButton).getVisibility() == View.VISIBLE, 5000));
        tap("Bea Rival", R.id.goButton);
        assertTrue(device.waitFor(() -> shadowOf(device.app).peekNextStartedActivity() != null, 5000));
        Intent game = shadowOf(device.app).peekNextStartedActivity();
        assertEquals(GameScene.class.getName(), game.getComponent().getClassName());
        assertEquals(GameScene.buildAcceptChallengeParams(2).toString(), game.getExtras().toString());
    }

    // ---- helpers

    /** Signs in, waits for the badge to count the notifications, and taps it. */
    private void openDrawer(int count) throws Exception {
        start(() -> badge(R.id.notificationIndicator) != null
                && badge(R.id.notificationIndicator).getCount() == count && myTeamKnown());
        badge(R.id.notificationIndicator).performClick();
        assertTrue(device.waitFor(() -> rightOpen()
                && main.getSupportFragmentManager().findFragmentById(R.id.rightDrawer) instanceof NotificationListFragment, 5000));
    }

    /** Signs in with that one notification (its id, type and JSON params) and taps its go button. */
    private void goOnTheOnlyCard(int id, String type, String params) throws Exception {
        device = Device.signedIn();
        device.server.set("misc.notifications", "[{\"id\":" + id + ",\"user_id\":1,\"created_at\":\"2024-05-01T10:00:00.000Z\","
                + "\"type\":\"" + type + "\",\"params\":" + params + "}]");
        openDrawer(1);
        row(R.id.goButton).findViewById(R.id.goButton).performClick();
    }

    /** The drawer opens only once updateMyInfo knows my team: the drawer header shows its name then. */
    private boolean myTeamKnown() {
        TextView team = ((android.support.design.widget.NavigationView) main.findViewById(R.id.nav_view))
                .getHeaderView(0).findViewById(R.id.team_name);
        return team.getText().length() > 0;
    }

    private void tap(String title, int button) {
        assertTrue(device.waitFor(() -> row(title) != null, 5000));
        row(title).findViewById(button).performClick();
    }

    /** Whether the team screen's players tab lists my player with that last name. */
    private boolean myPlayerListed(String lastName) {
        ListView list = main.findViewById(R.id.player_list);
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (lastName.equals(((Player) list.getAdapter().getItem(i)).LastName)) return true;
        }
        return false;
    }

    /** The notification card with that title, or null. */
    private View row(String title) {
        ViewGroup list = (ViewGroup) main.getSupportFragmentManager().findFragmentById(R.id.rightDrawer).getView();
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.title);
            if (t != null && title.contentEquals(t.getText())) return list.getChildAt(i);
        }
        return null;
    }

    /** The first card that has a visible button with that id. */
    private View row(int button) {
        final View[] found = {null};
        assertTrue(device.waitFor(() -> {
            ViewGroup list = (ViewGroup) main.getSupportFragmentManager().findFragmentById(R.id.rightDrawer).getView();
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                if (list.getChildAt(i).findViewById(button).getVisibility() == View.VISIBLE) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        }, 5000));
        return found[0];
    }
}
