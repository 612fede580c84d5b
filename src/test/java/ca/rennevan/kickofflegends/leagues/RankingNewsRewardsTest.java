/*
 * Checks three screens opened from the drawer or the toolbar on a simulated device: the paged star
 * ranking, the news page, and the rewards tabs with their Claim buttons. Tests set server data
 * first where they need it, then start the app through open. The lists are then moved directly,
 * either with setSelection or with scrollUntil, which scrolls one step on each poll of a wait.
 * claim switches the tab, clicks the first shown Claim button that find meets while walking the
 * tab content, and expects the matching request and the button's removal.
 */
package ca.rennevan.kickofflegends.leagues;

import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.util.function.BooleanSupplier;

import ca.rennevan.kickofflegends.SignedInTest;
import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.fragments.maincontents.TeamFragment;
import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** R1, R2 (ranking by stars), W1 (news), A1-A4 (rewards), each from its drawer or toolbar item. */
public class RankingNewsRewardsTest extends SignedInTest {
    /** R1, R2: page 2 loads when the list is scrolled to its end; my row and the bot's do nothing, a human team opens. */
    @Test
    public void rankingLoadsTheNextPageAtTheEndAndOpensHumanTeams() throws Exception {
        open();
        openDrawerItem(R.id.rankingBt);
        // Waits until the first page's 25 items are counted and at least one row is laid out, so
        // that getChildAt below has a view.
        assertTrue(device.waitFor(() -> main.findViewById(R.id.ranklist) != null
                && ((ListView) main.findViewById(R.id.ranklist)).getCount() == 25
                && ((ListView) main.findViewById(R.id.ranklist)).getChildCount() > 0, 10000));
        ListView list = (ListView) main.findViewById(R.id.ranklist);
        // The exact request for the second page; it must not appear before the end of the list is
        // reached.
        String page2 = "GET /api/users/ranking/global/bystars?limit=25&page=2&sorted=asc&include_cur=no";
        assertFalse(device.server.requests().contains(page2));
        assertEquals("Test FC", teamName(list.getChildAt(0)));
        // My own row has no click listener, so performClick returns false.
        assertFalse(list.getChildAt(0).performClick());

        list.setSelection(24);
        // Selecting the 25th and last item reaches the end of the list, which loads page 2 and
        // raises the count to 27.
        assertTrue(device.waitFor(() -> list.getCount() == 27, 10000));
        assertTrue(device.server.requests().contains(page2));
        list.setSelection(26);
        // Once the last item is selected, the last laid-out child must be the bot's row.
        assertTrue(device.waitFor(() -> "Bot XI".equals(teamName(list.getChildAt(list.getChildCount() - 1))), 10000));
        assertFalse(list.getChildAt(list.getChildCount() - 1).performClick());
        // The row just above the bot's is taken as a human team. Its name is read before the click
        // so the team screen can be matched against it.
        View human = list.getChildAt(list.getChildCount() - 2);
        String humanName = teamName(human);
        assertTrue(human.performClick());
        assertTrue(device.waitFor(() -> shown() instanceof TeamFragment && device.visibleTexts().contains(humanName), 10000));
    }

    /** R1: scrolled by a finger, rows reused for the bot's team or mine don't open the human team they showed before. */
    @Test
    public void rankingRowsReusedForTheBotOrMeDoNothing() throws Exception {
        open();
        openDrawerItem(R.id.rankingBt);
        assertTrue(device.waitFor(() -> main.findViewById(R.id.ranklist) != null
                && ((ListView) main.findViewById(R.id.ranklist)).getCount() == 25, 10000));
        ListView list = (ListView) main.findViewById(R.id.ranklist);
        // Scrolls down by a third of the height on each step until page 2 is loaded and its last
        // item is visible, so rows scrolled off the top come back reused at the bottom.
        assertTrue(scrollUntil(list, 1, () -> list.getCount() == 27 && list.getLastVisiblePosition() == 26));
        assertEquals("Bot XI", teamName(list.getChildAt(list.getChildCount() - 1)));
        assertFalse(list.getChildAt(list.getChildCount() - 1).performClick());
        // Scrolling back to the top reuses rows again, so my row may now sit in a view that showed
        // a human team before.
        assertTrue(scrollUntil(list, -1, () -> list.getFirstVisiblePosition() == 0));
        assertEquals("Test FC", teamName(list.getChildAt(0)));
        assertFalse(list.getChildAt(0).performClick());
    }

    /** W1: the toolbar's news item shows the server's news, whole where it holds a # or a %. */
    @Test
    public void newsShowsTheServersNews() throws Exception {
        device = Device.signedIn();
        // The description holds both a % and a #, and the test expects both unchanged in the page.
        device.server.set("misc.news", "[{\"id\":1,\"translations\":{\"en\":{\"title\":\"Welcome\","
                + "\"description\":\"<p>Season 1 starts today: 100% for the #1.</p>\"}}}]");
        open();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.newsBt));
        // The web view is looked up inside the wait because it exists only once the news screen is
        // shown. The wait ends when the shadow has recorded a loadDataWithBaseURL call.
        assertTrue(device.waitFor(() -> main.findViewById(R.id.news_webview) != null
                && shadowOf((WebView) main.findViewById(R.id.news_webview)).getLastLoadDataWithBaseURL() != null, 10000));
        assertEquals("News", main.getTitle().toString());
        // The expected page puts the title in an h1, followed by the description as given, inside
        // html and body.
        assertEquals("<html><body><h1>Welcome</h1><p>Season 1 starts today: 100% for the #1.</p></body></html>",
                shadowOf((WebView) main.findViewById(R.id.news_webview)).getLastLoadDataWithBaseURL().data);
    }

    /** A1-A4: three tabs with their progress; Claim posts the claim and the row shows it claimed. */
    @Test
    public void rewardsTabsShowProgressAndClaim() throws Exception {
        device = Device.signedIn();
        // One objective, completed but not claimed, so its row shows a Claim button.
        device.server.set("misc.objectives", "[{\"id\": 700, \"title\": \"Play 3 games\", \"picture\": \"/images/objectives/play.png\","
                + " \"progress\": 100, \"completed\": true, \"claimed\": false, \"rewards\": [{\"type\": \"games\", \"quantity\": 1}]}]");
        open();
        openDrawerItem(R.id.achievementsBt);
        assertTrue(device.waitFor(() -> main.findViewById(R.id.tabs_widget) != null, 10000));
        FragmentTabHost tabs = (FragmentTabHost) main.findViewById(R.id.tabs_widget);
        // The three tabs are claimed one after another in the same tab host, each expecting its
        // own POST.
        claim(tabs, "daily_objectives", "Play 3 games", "POST /api/objective-progress/700?action=claim");
        claim(tabs, "team_achievements", "First win", "POST /api/user-achievement-progress/600?action=claim");
        claim(tabs, "league_rewards", "Champion (Premier Test)", "POST /api/teams/league_rewards/800?action=claim");
    }

    /** Daily objectives: scrolled down, a row that showed a claimed objective shows one still running as not claimed. */
    @Test
    public void scrolledObjectivesShowOnlyTheirOwnClaim() throws Exception {
        device = Device.signedIn();
        StringBuilder objectives = new StringBuilder();
        // Builds twelve objectives with ids counting up from 710. The first six are completed and
        // claimed and the other six are neither, so rows reused from claimed items must switch
        // back.
        for (int i = 0; i < 12; i++) {
            objectives.append(i == 0 ? "[" : ",").append("{\"id\": ").append(710 + i).append(", \"title\": \"Objective ").append(i)
                    .append("\", \"picture\": \"/images/objectives/play.png\", \"progress\": 50, \"completed\": ").append(i < 6)
                    .append(", \"claimed\": ").append(i < 6).append(", \"rewards\": []}");
        }
        device.server.set("misc.objectives", objectives.append("]").toString());
        open();
        openDrawerItem(R.id.achievementsBt);
        // Twelve counted items show the whole list has loaded before any scrolling.
        assertTrue(device.waitFor(() -> main.findViewById(R.id.rewardlist) != null
                && ((ListView) main.findViewById(R.id.rewardlist)).getCount() == 12, 10000));
        ListView list = (ListView) main.findViewById(R.id.rewardlist);
        // Scrolls down until the last item is visible, so the top rows, which showed claimed
        // objectives, are reused for later ones.
        assertTrue(scrollUntil(list, 1, () -> list.getLastVisiblePosition() == 11));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The number after "Objective " is the item's index, so an index below six means
            // claimed. For example, "Objective 8" gives 8: not claimed, so only notclaimed may be
            // visible.
            boolean claimed = Integer.parseInt(title(row).substring("Objective ".length())) < 6;
            // The title is the assertion message, so a failure names the row.
            assertEquals(title(row), claimed, row.findViewById(R.id.claimed).getVisibility() == View.VISIBLE);
            assertEquals(title(row), !claimed, row.findViewById(R.id.notclaimed).getVisibility() == View.VISIBLE);
        }
    }

    /**
     * Scrolls the list as a finger does, a third of its height a step, down (1) or up (-1), until the condition holds:
     * rows going off one end come back, reused, at the other.
     */
    private boolean scrollUntil(ListView list, int direction, BooleanSupplier done) {
        // Each poll of the wait scrolls once and then tests the condition, so scrolling repeats
        // until the condition holds or the wait's limit passes.
        return device.waitFor(() -> {
            // Multiplying before dividing keeps the sign. For example, a height of 900 gives 300
            // down or -300 up.
            list.scrollListBy(direction * list.getHeight() / 3);
            return done.getAsBoolean();
        }, 10000);
    }

    private static String title(View row) {
        // A null row, as getChildAt gives past the last child, returns null instead of throwing.
        return row == null ? null : ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    private void claim(FragmentTabHost tabs, String tab, String title, String request) {
        tabs.setCurrentTabByTag(tab);
        // The tab tag is the message, so a failed wait names the tab.
        assertTrue(tab, device.waitFor(() -> showing(title) && claimButton() != null, 10000));
        claimButton().performClick();
        // After the click, the request must have been sent and no Claim button may be shown, while
        // the reward's title stays visible.
        assertTrue(tab, device.waitFor(() -> device.server.requests().contains(request) && claimButton() == null
                && showing(title), 10000));
    }

    private boolean showing(String text) {
        // Matches any visible text that contains the given text, not only texts equal to it.
        return device.visibleTexts().stream().anyMatch(t -> t.contains(text));
    }

    private Button claimButton() {
        // Searches only the tab content, so buttons elsewhere on the screen are ignored.
        return find(main.findViewById(R.id.tab_content));
    }

    private static Button find(View v) {
        // Only a shown button labelled Claim counts; hidden buttons in the tree are passed over.
        if (v instanceof Button && v.isShown() && "Claim".equals(((Button) v).getText().toString())) return (Button) v;
        // Depth-first: returns the first match in child order, or null when the subtree has none.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = find(((ViewGroup) v).getChildAt(i));
                if (b != null) return b;
            }
        }
        return null;
    }

    private void open() throws Exception {
        start(() -> device.visibleTexts().contains("Test FC"));
    }

    private static String teamName(View row) {
        // Like title, gives null for a missing row.
        return row == null ? null : ((TextView) row.findViewById(R.id.teamName)).getText().toString();
    }
}
