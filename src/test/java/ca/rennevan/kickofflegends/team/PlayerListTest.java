/*
 * Drives my team's player list through its filters and sort, then opens a player. The first test
 * checks the loaded rows and one formatted row text. It narrows the list with a completed position
 * token and widens it with clear all, then narrows it by the average range in the conditions
 * dialog. It sorts by average in both directions and taps the first row to reach the pager at page
 * 0. The second test checks the salary range after the default locale changes, and ids reads the
 * adapter so assertions see the filtered, sorted order.
 */
package ca.rennevan.kickofflegends.team;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import ca.rennevan.kickofflegends.SignedInTest;
import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.custom_views.PLayerFilterConditionCompleteTextView;
import ca.rennevan.kickofflegends.fragments.maincontents.PlayerPagerFragment;
import ca.rennevan.kickofflegends.models.Player;
import device.Device;

import static org.junit.Assert.assertTrue;

/** T3 to T6: my players' rows, a position token, the range filters dialog, the sort header, and a tap to the pager. */
public class PlayerListTest extends SignedInTest {
    /** The player ids the list shows, in order. */
    private static String ids(ListView list) {
        // The result joins the ids with single spaces, e.g. "100 101 102 103"; trim drops the
        // trailing space, and an empty adapter gives an empty string.
        StringBuilder s = new StringBuilder();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            s.append(((Player) a.getItem(i)).Player_id).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void filterSortAndOpenMyPlayers() throws Exception {
        device = Device.signedIn();
        main = TeamTabsTest.openMyTeam(device);
        Fragment players = TeamTabsTest.tab(device, main, "players");
        ListView list = players.getView().findViewById(R.id.player_list);
        assertTrue(device.waitFor(() -> ids(list).equals("100 101 102 103"), 10000));
        String shown = device.visibleTexts().toString();
        // Passing shown as the message makes a failure print every visible text.
        assertTrue(shown, shown.contains("Gus Keeper, 28, GK, 70, 90"));

        PLayerFilterConditionCompleteTextView filter = players.getView().findViewById(R.id.filter);
        filter.requestFocus();
        filter.append("GK");
        // Because the condition is never true, this waitFor is a fixed pause of its timeout before
        // the completion is performed.
        device.waitFor(() -> false, 100);
        filter.performCompletion();
        assertTrue(device.waitFor(() -> ids(list).equals("100"), 10000));
        players.getView().findViewById(R.id.clear_all).performClick();
        assertTrue(device.waitFor(() -> ids(list).equals("100 101 102 103"), 10000));

        players.getView().findViewById(R.id.more_conditions).performClick();
        // This wait's result is not asserted; the dialog is read directly on the next line.
        device.waitFor(() -> ShadowDialog.getLatestDialog() != null, 10000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RangeSeekBar<Integer> average = dialog.findViewById(R.id.range_average);
        average.setSelectedMinValue(75);  // the thumb dragged to 75, then let go:
        // The down and up events complete the gesture described above, so the list reacts to the
        // new minimum; the expected "103" means only that player has an average of 75 or more.
        average.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -1000, 0, 0));
        average.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -1000, 0, 0));
        assertTrue(device.waitFor(() -> ids(list).equals("103"), 10000));
        dialog.findViewById(R.id.clear_all).performClick();
        assertTrue(device.waitFor(() -> ids(list).equals("100 101 102 103"), 10000));

        // The first tap puts 103 last and the second puts it first, so the two taps sort by
        // average in opposite directions.
        players.getView().findViewById(R.id.sort_player_average).performClick();
        assertTrue(device.waitFor(() -> ids(list).endsWith("103"), 10000));
        players.getView().findViewById(R.id.sort_player_average).performClick();
        assertTrue(device.waitFor(() -> ids(list).startsWith("103"), 10000));

        // Position 0 is the first row of the current sort, 103 after the second tap, which is why
        // the pager is expected to show Carl Forward on page 0.
        list.performItemClick(null, 0, 0);
        assertTrue(device.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container)
                instanceof PlayerPagerFragment, 10000));
        assertTrue(device.waitFor(() -> device.visibleTexts().toString().contains("Carl Forward"), 10000));
        Fragment pager = main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        assertTrue(((ViewPager) pager.getView().findViewById(R.id.player_pager)).getCurrentItem() == 0);
    }

    /** T5: the salary range keeps the players it should while the phone's language writes decimals with a comma. */
    @Test
    public void salaryRangeUnderAnotherPhoneLanguage() throws Exception {
        device = Device.signedIn();
        // Player 103 gets a salary of 3.0, above the 2.0 minimum set below; the expected "103"
        // means the other three fall below that minimum.
        device.server.set("players.103.current_contract.salary", 3.0);
        main = TeamTabsTest.openMyTeam(device);
        Fragment players = TeamTabsTest.tab(device, main, "players");
        ListView list = players.getView().findViewById(R.id.player_list);
        assertTrue(device.waitFor(() -> ids(list).equals("100 101 102 103"), 10000));
        // The locale changes only after the list has loaded, so just the dialog and the filtering
        // run under German formatting, where 2.0 is written 2,0.
        Locale.setDefault(Locale.GERMANY);  // the phone switched to German; the game stays in English

        players.getView().findViewById(R.id.more_conditions).performClick();
        device.waitFor(() -> ShadowDialog.getLatestDialog() != null, 10000);
        RangeSeekBar<Double> salary = ShadowDialog.getLatestDialog().findViewById(R.id.range_salary);
        salary.setSelectedMinValue(2.0);  // the thumb dragged to 2M, then let go:
        salary.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -1000, 0, 0));
        salary.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -1000, 0, 0));
        assertTrue(device.waitFor(() -> ids(list).equals("103"), 10000));
    }
}
