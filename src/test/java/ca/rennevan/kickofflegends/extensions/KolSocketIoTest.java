/*
 * Checks the app's socket traffic in both directions from a signed-in start. The dashboard's
 * status must reach device.server as a status-change event. Events pushed by device.server must
 * change what the footer, the friends drawer and the notifications drawer show. Each check polls
 * with device.waitFor for up to ten seconds, because a push reaches the screens asynchronously.
 */
package ca.rennevan.kickofflegends.extensions;

import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import ca.rennevan.kickofflegends.SignedInTest;
import ca.rennevan.kickofflegends.KolMainActivity;
import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.models.User;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/** The app's socket from the app's start: the screen status reaches the server (L12), pushes show on screen (S17). */
public class KolSocketIoTest extends SignedInTest {
    @Test
    public void theDashboardsStatusReachesTheServer() throws Exception {
        start();
        // lastBody returns the raw JSON body of the latest status-change, so the expected value is
        // a quoted JSON string.
        assertTrue(device.waitFor(() -> "\"dashboard\"".equals(device.server.lastBody("SOCKET status-change")), 10000));
    }

    @Test
    public void pushedStateShowsOnTheScreensThatReadIt() throws Exception {
        start();
        Button play = (Button) main.findViewById(R.id.playGameBt);
        // The pushes wait until Play is enabled, which marks the user's data as loaded. An earlier
        // push could then be overwritten by that first load.
        assertTrue(device.waitFor(() -> play.isEnabled(), 10000));

        // Stars, millions and game count in the footer.
        device.server.push("user:update", "{\"type\":\"stars\",\"metadata\":{\"quantity\":42}}");
        device.server.push("user:update", "{\"type\":\"millions\",\"metadata\":{\"quantity\":77}}");
        device.server.push("user:update", "{\"type\":\"games_count\",\"metadata\":{\"quantity\":3}}");
        // The three pushes all use user:update and differ only in type; the games count of 3 is
        // expected to show as 3/10.
        assertTrue(device.waitFor(() -> shown(main, "42") && shown(main, "77") && shown(main, "3/10"), 10000));

        // A live game of the user's own: the footer's button reads Resume.
        device.server.push("games:update", "{\"id\":1002,\"status\":\"period_1\",\"date_started\":\"2024-05-03T18:00:00.000Z\","
                + "\"date_ended\":null,\"period\":1,\"league_id\":5,\"home_team_id\":10,\"away_team_id\":20,"
                + "\"home_team\":{\"id\":10,\"name\":\"Test FC\",\"user_info\":{\"id\":1,\"role\":\"user\",\"first_name\":\"Alex\",\"last_name\":\"Tester\",\"avatar\":\"u1.png\"}},"
                + "\"away_team\":{\"id\":20,\"name\":\"Rival United\",\"user_info\":{\"id\":2,\"role\":\"user\",\"first_name\":\"Bea\",\"last_name\":\"Rival\",\"avatar\":\"u2.png\"}},"
                + "\"home_score\":0,\"away_score\":0}");
        assertTrue(device.waitFor(() -> play.getText().toString().equals("Resume"), 10000));

        // A friend's status in the friends drawer.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.friendIndicator));
        device.server.push("friends:status-change", "{\"id\":2,\"connected\":true,\"status\":\"ranking\"}");
        // The expected text comes from the same string resource the app uses for the ranking
        // status, so the check holds in any language.
        String ranking = main.getString(User.getStatusResId(User.STATUS_RANKING));
        assertTrue(device.waitFor(() -> {
            // The list is looked up again on each poll because the drawer may build it after the
            // wait has begun. Row 0 is built fresh through getView to read its status label.
            ListView friends = (ListView) main.findViewById(R.id.firendList);
            return friends != null && friends.getAdapter() != null && friends.getAdapter().getCount() > 0 && ranking.equals(
                    ((TextView) friends.getAdapter().getView(0, null, friends).findViewById(R.id.friend_status)).getText().toString());
        }, 10000));

        // A refreshed notification list in the notifications drawer.
        device.server.set("misc.notifications", "[{\"id\":520,\"user_id\":1,\"created_at\":\"2024-05-01T10:00:00.000Z\","
                + "\"type\":\"friendship_request\",\"params\":{\"user_id\":3,\"user_first_name\":\"Cleo\","
                + "\"user_last_name\":\"Newcomer\",\"user_avatar\":\"u3.png\"}}]");
        // The server's notification list is replaced before the drawer opens. The row checked
        // after the refresh push therefore comes from device.server's data, not from the pushed
        // empty array.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.notificationIndicator));
        assertTrue(device.waitFor(() -> main.findViewById(R.id.notification_list) != null, 10000));
        device.server.push("notification:refresh", "[]");
        assertTrue(device.waitFor(() -> {
            ListView list = (ListView) main.findViewById(R.id.notification_list);
            return list.getAdapter().getCount() == 1 && "Cleo Newcomer".equals(
                    ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.title)).getText().toString());
        }, 10000));
    }

    private boolean shown(KolMainActivity main, String text) {
        // A text matches when it contains the expected text, so 3/10 is found inside a longer
        // footer label.
        for (String t : device.visibleTexts()) {
            if (t.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
