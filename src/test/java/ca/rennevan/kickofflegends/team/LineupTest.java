package ca.rennevan.kickofflegends.team;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ca.rennevan.kickofflegends.SignedInTest;
import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.custom_views.LineupButton;
import ca.rennevan.kickofflegends.custom_views.LineupView;
import ca.rennevan.kickofflegends.fragments.components.TeamLineupV2Fragment;
import ca.rennevan.kickofflegends.models.Player;
import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * T9 to T14: the pitch, its display modes, a pick from the player selector (in any language), a formation change,
 * reset (also before the lineup has come), auto-assign, and data that comes after an edit.
 */
public class LineupTest extends SignedInTest {
    /** The texts that lineup button i draws on the pitch. */
    static List<String> drawn(LineupView pitch, int i) {
        List<String> texts = new ArrayList<>();
        pitch.getChildAt(i).draw(new Canvas(Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    @Test
    public void editTheLineupOnThePitch() throws Exception {
        device = Device.signedIn();
        // Carl Forward (jersey 9) starts outside the lineup, so that picking him fills a new slot.
        device.server.set("teams.10.lineup.players", "[{\"id\":61,\"position\":1,\"player_id\":100},"
                + "{\"id\":62,\"position\":3,\"player_id\":101},{\"id\":63,\"position\":7,\"player_id\":102}]");
        main = TeamTabsTest.openMyTeam(device);
        Fragment lineup = TeamTabsTest.tab(device, main, "my_lineup");
        LineupView pitch = main.findViewById(R.id.lineupView);
        assertTrue(device.waitFor(() -> drawn(pitch, 0).contains("1") && drawn(pitch, 2).contains("4"), 10000));

        main.findViewById(R.id.player_average).performClick();
        assertTrue(drawn(pitch, 0).contains("70"));
        main.findViewById(R.id.player_energy).performClick();
        assertTrue(drawn(pitch, 0).contains("90%"));
        main.findViewById(R.id.player_jersey).performClick();
        assertTrue(drawn(pitch, 0).contains("1"));

        pick(lineup, pitch, 1, 103);
        assertTrue(device.waitFor(() -> device.server.requests().contains("POST /api/lineup/60"), 10000));
        assertTrue(device.server.lastBody("POST /api/lineup/60").contains("{\"position\":2,\"player\":{\"id\":103}}"));
        assertTrue(drawn(pitch, 1).contains("9"));

        // After that edit, another formation (4-3-3) moves the slots and is saved.
        String before = ((LineupButton) pitch.getChildAt(8)).getPostPostion();
        Spinner formations = main.findViewById(R.id.strategieSelector);
        formations.setSelection(1 - formations.getSelectedItemPosition());  // the other of the two
        assertTrue(device.waitFor(() -> device.server.lastBody("POST /api/lineup/60").contains("\"formation\":1"), 10000));
        assertEquals("RM", before);
        assertEquals("LW", ((LineupButton) pitch.getChildAt(8)).getPostPostion());

        main.findViewById(R.id.reset).performClick();
        device.waitFor(() -> false, 200);
        assertEquals(1, drawn(pitch, 0).size());  // the position label only
        main.findViewById(R.id.autoAssign).performClick();
        assertTrue(device.waitFor(() -> device.server.requests().contains("POST /api/lineup/60?auto=1")
                && drawn(pitch, 0).contains("1") && drawn(pitch, 1).contains("9"), 10000));
    }

    /** T9: below the formation selector, the pitch places its buttons as it would at the top of the screen. */
    @Test
    public void pitchBelowTheSelectorKeepsItsButtonsInPlace() throws Exception {
        device = Device.signedIn();
        main = TeamTabsTest.openMyTeam(device);
        TeamTabsTest.tab(device, main, "my_lineup");
        LineupView pitch = main.findViewById(R.id.lineupView);
        assertTrue(device.waitFor(() -> drawn(pitch, 0).contains("1") && !pitch.isLayoutRequested() && pitch.getTop() > 0, 10000));
        int[] tops = new int[16];
        for (int i = 0; i < 16; i++) {
            tops[i] = pitch.getChildAt(i).getTop();
        }
        pitch.layout(pitch.getLeft(), 0, pitch.getRight(), pitch.getHeight());
        for (int i = 0; i < 16; i++) {
            assertEquals("button " + i, pitch.getChildAt(i).getTop(), tops[i]);
        }
    }

    /** The selector's candidates for a slot on a phone whose language writes its own digits (Persian). */
    @Test
    public void selectorListsTheCandidatesInAnyLanguage() throws Exception {
        Fragment lineup = openLineup();
        Locale.setDefault(new Locale("fa"));  // the phone's, once the screens are built with it
        pick(lineup, main.findViewById(R.id.lineupView), 1, 103);
        assertEquals(Integer.valueOf(2), ((TeamLineupV2Fragment) lineup).getLineup().getPlayerPosition(103));
    }

    /** Data that comes after an edit (a training update) leaves the edited lineup on the pitch. */
    @Test
    public void updateAfterAnEditKeepsTheEdit() throws Exception {
        Fragment lineup = openLineup();
        LineupView pitch = main.findViewById(R.id.lineupView);
        pick(lineup, pitch, 1, 103);
        device.server.push("training:update", "[]");
        device.waitFor(() -> false, 1000);
        assertTrue(drawn(pitch, 1).contains("9"));
    }

    /** Reset before the lineup has come does nothing. */
    @Test
    public void resetBeforeTheLineupCameDoesNothing() throws Exception {
        device = Device.signedIn();
        device.server.set("settings.fail_path", "/api/me/lineups");
        main = TeamTabsTest.openMyTeam(device);
        Fragment lineup = TeamTabsTest.tab(device, main, "my_lineup");
        assertTrue(device.waitFor(() -> device.server.requests().contains("GET /api/me/lineups"), 10000));
        main.findViewById(R.id.reset).performClick();
        assertTrue(lineup.isResumed() && ((TeamLineupV2Fragment) lineup).getLineup() == null);
    }

    /** Signs in, opens my team's lineup tab and waits for the pitch to draw the lineup; returns the tab. */
    private Fragment openLineup() throws Exception {
        device = Device.signedIn();
        main = TeamTabsTest.openMyTeam(device);
        Fragment lineup = TeamTabsTest.tab(device, main, "my_lineup");
        assertTrue(device.waitFor(() -> drawn(main.findViewById(R.id.lineupView), 0).contains("1"), 10000));
        return lineup;
    }

    /** Taps the pitch's slot and picks that player in the selector that opens. */
    private void pick(Fragment lineup, LineupView pitch, int slot, int playerId) {
        pitch.getChildAt(slot).performClick();
        assertTrue(device.waitFor(() -> lineup.getFragmentManager().findFragmentByTag("CQUOI") != null, 10000));
        DialogFragment selector = (DialogFragment) lineup.getFragmentManager().findFragmentByTag("CQUOI");
        ListView candidates = selector.getView().findViewById(R.id.player_list);
        assertTrue(device.waitFor(() -> indexOf(candidates, playerId) >= 0, 10000));
        candidates.performItemClick(null, indexOf(candidates, playerId), 0);
    }

    private static int indexOf(ListView list, int playerId) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (((Player) list.getAdapter().getItem(i)).Player_id == playerId) {
                return i;
            }
        }
        return -1;
    }
}
