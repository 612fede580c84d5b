/*
 * Robolectric tests of the player detail pager, run signed in through SignedInTest. Many tests
 * first replace device with a fresh Device.signedIn() and seed the stub server through dotted set
 * paths before the app starts. Each test then opens a player row, drives tabs, menu items and
 * dialogs, and checks page texts or the requests and bodies the stub recorded. The helpers find
 * the visible page fragment inside the pager and collect the texts of its visible views. A waitFor
 * whose condition never holds lasts its whole timeout, and it serves as a fixed pause so that
 * pending UI and network work can run. RealTabHost and RealTabSpec apply only in the test that
 * reads tab title colours.
 */
package ca.rennevan.kickofflegends.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ca.rennevan.kickofflegends.SignedInTest;
import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.fragments.maincontents.PlayerDetail.PlayerDetailMainFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.PlayerPagerFragment;
import ca.rennevan.kickofflegends.models.Player;
import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class PlayerDetailTest extends SignedInTest {
    /**
     * Tags in tab order, indexed by tapTab. For example, tapTab(1) selects "Stats" and tapTab(4)
     * selects "Mental".
     */
    private static final String[] TABS = {"Offer", "Stats", "Technical", "Physical", "Mental"};

    /** P1: a row opens the pager on that player; a swipe shows the next player with the same tab open. */
    @Test
    public void pagerSwipesBetweenPlayersWithTheTabKept() throws Exception {
        openFromMyTeam("Back");
        assertEquals("Dan Back", name());
        // The Stats tab is chosen before the swipe, so the next player's page can be checked for
        // the same tab.
        tapTab(1);
        swipe(1);
        // All of this is read from whichever page is visible after the swipe. Its name must
        // differ, its tab tag must be "Stats", and its texts must include the Stats row "Goals".
        assertTrue(device.waitFor(() -> page() != null && !"Dan Back".equals(name())
                && "Stats".equals(tabs().getCurrentTabTag()) && pageTexts().contains("Goals"), 10000));
    }

    /** P1: a tab's title takes the action colour when an offer can be made or points wait, and not otherwise. */
    @Test
    @Config(shadows = {RealTabHost.class, RealTabSpec.class})
    public void tabTitlesTakeTheActionColour() throws Exception {
        device = Device.signedIn();
        // One contract season left, plus 3 waiting training points, should mark tab 0 (Offer) and
        // tab 2 (Technical). Tab 3 (Physical) has neither and must stay neutral.
        device.server.set("players.101.current_contract.seasons", 1);
        device.server.set("players.101.technical_attributes.point_accum", 3);
        openFromMyTeam("Back");
        // The expected colours come from the app's own resources, so the test follows any change
        // to those colour values.
        int action = main.getResources().getColor(R.color.colorTabActionRequired);
        assertTrue(device.waitFor(() -> tabTitleColor(0) == action && tabTitleColor(2) == action, 10000));
        assertEquals(main.getResources().getColor(R.color.colorTabNeutral), tabTitleColor(3));
    }

    /** Robolectric's own TabHost keeps no tab views; these let the platform's TabHost build its tab indicators. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /**
     * Takes the tab's indicator view and returns the text colour of its first direct TextView
     * child. It returns 0 when the indicator is not a ViewGroup or has no such child, so a colour
     * assertion then fails instead of throwing. Nested TextViews are not searched.
     */
    private int tabTitleColor(int index) {
        View indicator = tabs().getTabWidget().getChildTabViewAt(index);
        List<TextView> found = new ArrayList<>();
        for (int i = 0; indicator instanceof ViewGroup && i < ((ViewGroup) indicator).getChildCount(); i++) {
            if (((ViewGroup) indicator).getChildAt(i) instanceof TextView) found.add((TextView) ((ViewGroup) indicator).getChildAt(i));
        }
        return found.isEmpty() ? 0 : found.get(0).getCurrentTextColor();
    }

    /** P2: picture, flag, jersey, name, age, energy colour, and the average with the item's bonus. */
    @Test
    public void headerCardShowsThePlayer() throws Exception {
        device = Device.signedIn();
        // An energy of 40 is what the card must show as "40%", in the colour asserted below.
        device.server.set("players.103.energy", 40);
        openFromMyTeam("Forward");
        View card = page().getView();
        // "83" is the average with the item's bonus. The next test sees "78" once the item is
        // taken off.
        assertTrue(texts(card).containsAll(Arrays.asList("#9", "Carl Forward", "26 years", "40%", "83", "Sniper")));
        assertEquals(0xFFFF0000, ((TextView) card.findViewById(R.id.playerEnergy)).getCurrentTextColor());
        assertEquals(0xFF00FF00, ((TextView) card.findViewById(R.id.playerAverage)).getCurrentTextColor());
        assertTrue(((ImageView) card.findViewById(R.id.playerPicture)).getDrawable() != null);
        assertTrue(((ImageView) card.findViewById(R.id.playerFlag)).getDrawable() != null);
    }

    /** P2: once his item is taken off, the player's plain average no longer shows in the bonus colour. */
    @Test
    public void headerCardDropsTheBonusColourWithTheItem() throws Exception {
        openFromMyTeam("Forward");
        View card = page().getView();
        assertEquals(0xFF00FF00, ((TextView) card.findViewById(R.id.playerAverage)).getCurrentTextColor());
        // Setting player_id to 0 detaches item 400 on the stub only. The energy refill below is
        // what makes the card load the player again, so the wait needs both the refilled "100%"
        // and the plain "78".
        device.server.set("items.400.player_id", 0);
        click(R.id.replenishEnergy);
        ShadowDialog.getLatestDialog().findViewById(R.id.playerBt).performClick();
        assertTrue(device.waitFor(() -> texts(card).contains("100%") && texts(card).contains("78"), 10000));
        assertNotEquals(0xFF00FF00, ((TextView) card.findViewById(R.id.playerAverage)).getCurrentTextColor());
    }

    /** P3: the current contract and the actions the rules allow: offer, or not enough stars; no release in a small squad. */
    @Test
    public void contractTabShowsContractAndAllowedActions() throws Exception {
        device = Device.signedIn();
        device.server.set("players.101.current_contract.seasons", 1);
        device.server.set("players.103.current_contract.seasons", 1);
        // With 3 stars, Dan Back, who has one season left, must offer "Make an offer", while Carl
        // Forward, who also has one season left, gets the not-enough-stars text.
        device.server.set("me.stars", 3);
        openFromMyTeam("Back");
        assertTrue(device.waitFor(() -> pageTexts().containsAll(Arrays.asList("3/3 seasons", "Test FC", "1.5M", "No offer yet", "Make an offer")), 10000));
        // Checked right after the wait, while the first page is still shown.
        assertFalse(pageTexts().contains("Release player"));
        swipeTo("Carl Forward");
        assertTrue(device.waitFor(() -> pageTexts().contains("Not enough stars to make an offer"), 10000));
        assertFalse(pageTexts().contains("Make an offer"));
    }

    /** P4 and P10: an offer with seasons, salary and non-compete is posted on Done and then shows as the best offer. */
    @Test
    public void makeAnOffer() throws Exception {
        device = Device.signedIn();
        device.server.set("players.101.current_contract.seasons", 1);
        openFromMyTeam("Back");
        click(R.id.offerContract);
        View view = page().getView();
        // The non-compete box must be on screen before the spinner and the box are set.
        assertTrue(view.findViewById(R.id.nonCompete).isShown());
        ((Spinner) view.findViewById(R.id.contractSpinner)).setSelection(2);
        ((CheckBox) view.findViewById(R.id.nonCompete)).setChecked(true);
        menu(R.id.edit_done);
        assertTrue(device.waitFor(() -> device.server.lastBody("POST /api/players_offers/101") != null, 10000));
        String body = device.server.lastBody("POST /api/players_offers/101");
        // The body is the assertion message, so a failure prints what was sent. Spinner position 2
        // has to yield 3 seasons and a salary of 1.2, which the page then shows as "1.2M / 3
        // seasons".
        assertTrue(body, body.contains("\"seasons\":3") && body.contains("\"salary\":1.2") && body.contains("\"non_compete\":true"));
        assertTrue(device.waitFor(() -> pageTexts().containsAll(Arrays.asList("Best offer", "1.2M / 3 seasons")), 10000));
    }

    /** P4 (X17): a choice that is no seasons-and-salary pair sends nothing, and Cancel still closes the form. */
    @Test
    public void offerWithoutAChoiceSendsNothing() throws Exception {
        device = Device.signedIn();
        device.server.set("players.101.current_contract.seasons", 1);
        // An empty object leaves no seasons-and-salary pair to choose from.
        device.server.set("players.101.min_salary", "{}");
        openFromMyTeam("Back");
        click(R.id.offerContract);
        menu(R.id.edit_done);
        // A pause, so any request Done might send has time to reach the stub before the check at
        // the end.
        device.waitFor(() -> false, 500);
        menu(R.id.edit_cancel);
        assertTrue(device.waitFor(() -> pageTexts().contains("Make an offer"), 5000));
        assertFalse(device.server.requests().contains("POST /api/players_offers/101"));
    }

    /** P5: in a squad of 24, Release then Done posts the release, closes the page, and the player leaves the list. */
    @Test
    public void releaseMyPlayer() throws Exception {
        device = Device.signedIn();
        // Player 102 of the stub's players.json is the template for the added players.
        JSONObject copy = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/players.json")), "UTF-8")).getJSONObject("102");
        // The same JSONObject is changed and serialised on each pass, so each of the 20 stored
        // players, ids 500 to 519, gets its own id, last name and jersey number (20 to 39).
        // Together with the stub's own four, the squad reaches the 24 that allows a release, and
        // 23 remain after it.
        for (int id = 500; id < 520; id++) {
            device.server.set("players." + id, copy.put("id", id).put("last_name", "Sub" + id).put("jersey_number", id - 480).toString());
        }
        openFromMyTeam("Back");
        click(R.id.releaseContractButton);
        // Read right after click's pause, with no wait, so the confirmation text must already be
        // there.
        assertTrue(pageTexts().contains("Release this player? Save to confirm."));
        menu(R.id.edit_done);
        assertTrue(device.waitFor(() -> device.server.requests().contains("POST /api/players_contracts/101"), 10000));
        // pager() returns null once the player page is no longer shown. listNames() stays empty
        // while the list is hidden, so the count of 23 can only match on the team list itself.
        assertTrue(device.waitFor(() -> pager() == null && listNames().size() == 23 && !listNames().contains("Back"), 10000));
    }

    /** P6: Watch on another team's player posts the watch, closes the page, and he is listed under Watched. */
    @Test
    public void watchAnotherTeamsPlayer() throws Exception {
        device = Device.signedIn();
        device.server.set("players.200.current_contract.seasons", 2);
        // The only wait is for any fragment to be shown, because this test goes straight to
        // another team's page instead of the drawer.
        start(() -> shown() != null);
        main.showTeam(20);
        // Picks the row whose last name is "Player", the player seeded above as id 200.
        tapRow("Player");
        click(R.id.watchPlayerButton);
        assertTrue(device.waitFor(() -> device.server.requests().contains("POST /api/watches_players/200?action=add"), 10000));
        assertTrue(device.waitFor(() -> pager() == null, 10000));
        openDrawerItem(R.id.teamBt);
        assertTrue(device.waitFor(() -> main.findViewById(R.id.tabs_widget) != null, 10000));
        ((FragmentTabHost) main.findViewById(R.id.tabs_widget)).setCurrentTabByTag("watches");
        assertTrue(device.waitFor(() -> listNames().contains("Player"), 10000));
    }

    /** P7: refill one player's energy, then the whole team's; energy shows 100. */
    @Test
    public void refillEnergy() throws Exception {
        openFromMyTeam("Back");
        click(R.id.replenishEnergy);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The single-player refill price is expected in the dialog text as "1.00M".
        assertTrue(((TextView) dialog.findViewById(R.id.energizePlayerMessage)).getText().toString().contains("1.00M"));
        dialog.findViewById(R.id.playerBt).performClick();
        assertTrue(device.waitFor(() -> device.server.requests().contains("POST /api/player/energy-boost/101"), 10000));
        assertTrue(device.waitFor(() -> pageTexts().contains("100%"), 10000));
        swipeTo("Mia Mid");
        click(R.id.replenishEnergy);
        // On another player's page, the team button must post the energize call for the signed-in
        // team, id 10.
        ShadowDialog.getLatestDialog().findViewById(R.id.teamBt).performClick();
        assertTrue(device.waitFor(() -> device.server.requests().contains("POST /api/teams/10/energize"), 10000));
        assertTrue(device.waitFor(() -> pageTexts().contains("100%"), 10000));
    }

    /** P8 (X16): friendly, league and global rows, not repeated when the data updates. */
    @Test
    public void statisticsRows() throws Exception {
        openFromMyTeam("Back");
        tapTab(1);
        // Thirteen rows means the friendly, league and global stats have all loaded.
        assertTrue(device.waitFor(() -> statRows() == 13, 10000));
        ListAdapter rows = ((ListView) page().getView().findViewById(R.id.playerStatList)).getAdapter();
        // Each row is a JSONObject. Row 1 is "Goals", with its friendly value read as a string.
        JSONObject goals = (JSONObject) rows.getItem(1);
        assertEquals("Goals", goals.getString("name"));
        assertEquals("3", goals.getString("friendly") + "");
        device.server.set("me.millions", 41);
        // A pushed user update makes the app refresh. After the 1.5 second pause the rows must
        // still number 13 and not have been added a second time.
        device.server.push("user:update", "{\"type\":\"millions\",\"metadata\":{\"quantity\":41}}");
        device.waitFor(() -> false, 1500);
        assertEquals(13, statRows());
    }

    /** P9 and P10: + held repeats up to the pool; Cancel restores; Done posts the points. */
    @Test
    public void distributeTrainingPoints() throws Exception {
        device = Device.signedIn();
        device.server.set("players.101.technical_attributes.point_accum", 5);
        openFromMyTeam("Back");
        tapTab(2);
        // The first parameter row of the Technical tab. The posted body below names it
        // "dribbling".
        View param = page().getView().findViewById(R.id.param1);
        View add = param.findViewById(R.id.playerParamAdd);
        TextView value = param.findViewById(R.id.playerParamNb);
        // It starts at 60 with 5 points in the pool, shown as "+5".
        assertTrue(device.waitFor(() -> value.getText().toString().startsWith("60/") && pageTexts().contains("+5"), 10000));
        // A DOWN with no UP is a held press. Holding must add points one after another until the
        // pool runs out: 60 plus 5 is 65, and the pool shows "+0".
        add.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(device.waitFor(() -> value.getText().toString().startsWith("65/"), 5000));
        // The press is still held during this pause, so the value must stay at 65 once the pool is
        // empty.
        device.waitFor(() -> false, 500);
        add.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(value.getText().toString().startsWith("65/"));
        assertTrue(pageTexts().contains("+0"));
        // Cancel must bring back both the value of 60 and the pool of "+5".
        menu(R.id.edit_cancel);
        assertTrue(device.waitFor(() -> value.getText().toString().startsWith("60/") && pageTexts().contains("+5"), 5000));
        // Two adds and one remove leave a net gain of 1. The body must then hold "count":1, and
        // the page must show 61 with "+4" left.
        tap(add);
        tap(add);
        tap(param.findViewById(R.id.playerParamRemove));
        menu(R.id.edit_done);
        assertTrue(device.waitFor(() -> device.server.lastBody("POST /api/players/101/apply_training_points") != null, 10000));
        String body = device.server.lastBody("POST /api/players/101/apply_training_points");
        assertTrue(body, body.contains("dribbling") && body.contains("\"count\":1"));
        assertTrue(device.waitFor(() -> value.getText().toString().startsWith("61/") && pageTexts().contains("+4"), 10000));
    }

    /** P11: a training of 10 points is started (options above the user's millions disabled), then shows as in progress. */
    @Test
    public void startTraining() throws Exception {
        device = Device.signedIn();
        // With 5 millions, only the first two training options can be afforded.
        device.server.set("me.millions", 5);
        openFromMyTeam("Back");
        tapTab(3);
        click(R.id.playerTraining);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.findViewById(R.id.training1).isEnabled() && dialog.findViewById(R.id.training2).isEnabled());
        assertFalse(dialog.findViewById(R.id.training3).isEnabled());
        // OK stays disabled until an option is picked.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // The second option must send 10 points in the PHYS category for player 101.
        dialog.findViewById(R.id.training2).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(device.waitFor(() -> device.server.lastBody("POST /api/training/") != null, 10000));
        String body = device.server.lastBody("POST /api/training/");
        assertTrue(body, body.contains("\"category\":\"PHYS\"") && body.contains("\"nb_point\":10") && body.contains("\"player_id\":101"));
        assertTrue(device.waitFor(() -> pageTexts().stream().anyMatch(t -> t.startsWith("PHYS training of 10 points, done on")), 10000));
    }

    /** P11: each refusal shows its message: 3 running, already training, capped (once one ended), not your player. */
    @Test
    public void trainingRefusals() throws Exception {
        device = Device.signedIn();
        // A shared tail for each training object, closing its brace. The list built below has
        // three trainings: 70 for player 102 (switched to MENTAL), 71 for player 100 and 72 for
        // player 103.
        String running = "\"category\":\"PHYS\",\"nb_point\":5,\"end_time\":\"2030-01-01T11:00:00.000Z\",\"team_id\":10}";
        device.server.set("misc.trainings", "[{\"id\":70,\"player_id\":102," + running.replace("PHYS", "MENTAL") + ","
                + "{\"id\":71,\"player_id\":100," + running + ",{\"id\":72,\"player_id\":103," + running + "]");
        // All twelve attributes of player 101 are set to 75, which the app must treat as no longer
        // trainable.
        for (String a : new String[] {"technical_attributes.dribbling", "technical_attributes.shooting", "technical_attributes.passing",
                "technical_attributes.tackling", "physical_attributes.agility", "physical_attributes.speed", "physical_attributes.power",
                "physical_attributes.stamina", "mental_attributes.determination", "mental_attributes.positioning",
                "mental_attributes.composure", "mental_attributes.vision"}) {
            device.server.set("players.101." + a, 75);
        }
        openFromMyTeam("Back");
        tapTab(4);
        // With three running, Back first gets the too-many text.
        assertTrue(device.waitFor(() -> pageTexts().contains("Too many trainings in progress: at most 3 players can train at the same time."), 10000));
        swipeTo("Mia Mid");
        assertTrue(device.waitFor(() -> pageTexts().stream().anyMatch(t -> t.startsWith("MENTAL training of 5 points, done on 01.01.2030")), 10000));
        click(R.id.playerTraining);
        // Speeding up Mia Mid's training 70 leaves two running.
        ShadowDialog.getLatestDialog().findViewById(R.id.goBt).performClick();
        assertTrue(device.waitFor(() -> device.server.requests().contains("POST /api/training/speedup/70"), 10000));
        device.waitFor(() -> false, 1000);
        // With fewer than three running, Back now reaches the cap refusal instead.
        swipeTo("Dan Back");
        assertTrue(device.waitFor(() -> pageTexts().contains("This player cannot be trained any further."), 10000));
        // A player of team 20 is not the user's, and with no training of his own he must show the
        // no-training text.
        main.showTeam(20);
        tapRow("Player");
        tapTab(4);
        assertTrue(device.waitFor(() -> pageTexts().contains("No training in progress."), 10000));
    }

    /** P11: once the running trainings end, the refusal goes and the train button shows again. */
    @Test
    public void trainingIsOfferedAgainOnceTrainingsEnd() throws Exception {
        device = Device.signedIn();
        String running = "\"category\":\"PHYS\",\"nb_point\":5,\"end_time\":\"2030-01-01T11:00:00.000Z\",\"team_id\":10}";
        device.server.set("misc.trainings", "[{\"id\":70,\"player_id\":102," + running + ",{\"id\":71,\"player_id\":100,"
                + running + ",{\"id\":72,\"player_id\":103," + running + "]");
        openFromMyTeam("Back");
        tapTab(3);
        String tooMany = "Too many trainings in progress: at most 3 players can train at the same time.";
        assertTrue(device.waitFor(() -> pageTexts().contains(tooMany), 10000));
        device.server.set("misc.trainings", "[]");
        // Both the stub and a pushed update carry the empty list, so the refusal must disappear
        // without a reload and the train button must show again.
        device.server.push("training:update", "[]");
        assertTrue(device.waitFor(() -> !pageTexts().contains(tooMany) && page().getView().findViewById(R.id.playerTraining).isShown(), 10000));
    }

    /** P11: a training the server refused can be started again: the failed request does not keep later ones back. */
    @Test
    public void trainingRefusedByTheServerCanBeStartedAgain() throws Exception {
        device = Device.signedIn();
        // Requests to the training path get status 400 while fail_path names it.
        device.server.set("settings.fail_path", "/api/training/");
        device.server.set("settings.fail_status", 400);
        openFromMyTeam("Back");
        tapTab(3);
        // On pass 1 the refused request must be counted once. On pass 2 a second request must be
        // sent, for a count of 2, so the refusal does not block a later start. fail_path is
        // changed after each pass's wait.
        for (int sent = 1; sent <= 2; sent++) {
            click(R.id.playerTraining);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            dialog.findViewById(R.id.training1).performClick();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            int expected = sent;
            assertTrue(device.waitFor(() -> count("POST /api/training/") == expected, 10000));
            device.waitFor(() -> false, 1000);
            device.server.set("settings.fail_path", "");
        }
    }

    /** P12: Yes in the speed-up dialog posts the speed-up and the in-progress text goes. */
    @Test
    public void speedUpTraining() throws Exception {
        // Mia Mid already has training 70 in the default stub, and that id is what the speed-up
        // posts.
        openFromMyTeam("Mid");
        tapTab(4);
        assertTrue(device.waitFor(() -> pageTexts().stream().anyMatch(t -> t.startsWith("MENTAL training of 5 points")), 10000));
        click(R.id.playerTraining);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.speedupTrainingMessage)).getText().toString().startsWith("Finish this training now for"));
        dialog.findViewById(R.id.goBt).performClick();
        assertTrue(device.waitFor(() -> device.server.requests().contains("POST /api/training/speedup/70"), 10000));
        // Once sped up, the in-progress text must go and the pool must show the 5 points that
        // training gave.
        assertTrue(device.waitFor(() -> pageTexts().stream().noneMatch(t -> t.startsWith("MENTAL training of")) && pageTexts().contains("+5"), 10000));
    }

    // ---- helpers

    /** Signs in, opens the drawer's team, and taps the row of the player with that last name. */
    private void openFromMyTeam(String lastName) throws Exception {
        // Ready once any fragment is shown, before the drawer is opened.
        start(() -> shown() != null);
        openDrawerItem(R.id.teamBt);
        tapRow(lastName);
    }

    private void tapRow(String lastName) {
        // A one-element array, so the polling lambda can record the row. If several rows match,
        // the last one wins.
        final int[] row = {-1};
        assertTrue(device.waitFor(() -> {
            ListView list = main.findViewById(R.id.player_list);
            // The list is null until the team page is attached, so the poll simply repeats until
            // it is.
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                if (lastName.equals(((Player) list.getAdapter().getItem(i)).LastName)) row[0] = i;
            }
            return row[0] >= 0;
        }, 10000));
        ListView list = main.findViewById(R.id.player_list);
        // The click passes no child view, only the position and id, and then waits until the
        // opened page shows any text.
        list.performItemClick(null, row[0], row[0]);
        assertTrue(device.waitFor(() -> page() != null && texts(page().getView()).size() > 0, 10000));
    }

    private List<String> listNames() {
        List<String> names = new ArrayList<>();
        ListView list = main.findViewById(R.id.player_list);
        // Left empty while the list is missing or hidden, so a count check only matches on the
        // team list itself.
        for (int i = 0; list != null && list.isShown() && i < list.getAdapter().getCount(); i++) {
            names.add(((Player) list.getAdapter().getItem(i)).LastName);
        }
        return names;
    }

    private String name() {
        // Needs a visible page and throws without one.
        return ((TextView) page().getView().findViewById(R.id.playerName)).getText().toString();
    }

    /** Texts shown on the page the user sees. */
    private List<String> pageTexts() {
        // An empty list when no page is shown lets waitFor conditions poll without throwing.
        return page() == null ? new ArrayList<>() : texts(page().getView());
    }

    private void swipe(int by) {
        ViewPager vp = pager().getView().findViewById(R.id.player_pager);
        // Moves by the given number of pages with the animation and pauses 500 ms so the new page
        // can attach.
        vp.setCurrentItem(vp.getCurrentItem() + by, true);
        device.waitFor(() -> false, 500);
    }

    /** Swipes page by page, forward to the last player, then back, until the player shows. */
    private void swipeTo(String fullName) {
        // Forward first, then back, until the name matches. For example, from page 3 with the
        // target on page 1, the first loop runs to the last page and the second walks back to page
        // 1. The final assert fails if the name never showed.
        ViewPager vp = pager().getView().findViewById(R.id.player_pager);
        while (!fullName.equals(name()) && vp.getCurrentItem() < vp.getAdapter().getCount() - 1) swipe(1);
        while (!fullName.equals(name()) && vp.getCurrentItem() > 0) swipe(-1);
        assertTrue(device.waitFor(() -> fullName.equals(name()), 5000));
    }

    private void click(int id) {
        // Waits until the view exists and is shown on the visible page, then clicks it and pauses
        // 300 ms.
        assertTrue(device.waitFor(() -> page() != null && page().getView().findViewById(id) != null
                && page().getView().findViewById(id).isShown(), 10000));
        page().getView().findViewById(id).performClick();
        device.waitFor(() -> false, 300);
    }

    private void tap(View view) {
        // A separate DOWN and UP make a short press, unlike the held press of the training test.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        device.waitFor(() -> false, 100);
    }

    /** Taps a toolbar menu item once it shows. */
    private void menu(int id) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertTrue(device.waitFor(() -> toolbar.getMenu().findItem(id) != null, 5000));
        // Runs the item's action as a tap would, then pauses 300 ms.
        toolbar.getMenu().performIdentifierAction(id, 0);
        device.waitFor(() -> false, 300);
    }

    private int statRows() {
        // Needs the visible page to be on the Stats tab, where the list exists.
        return ((ListView) page().getView().findViewById(R.id.playerStatList)).getAdapter().getCount();
    }

    private PlayerPagerFragment pager() {
        // Null when any other fragment is shown.
        return shown() instanceof PlayerPagerFragment ? (PlayerPagerFragment) shown() : null;
    }

    /** The page the user sees. */
    private PlayerDetailMainFragment page() {
        // A ViewPager keeps neighbouring pages alive, so the page whose user-visible hint is set
        // and whose view exists is taken as the one on screen.
        if (pager() == null || pager().getView() == null) return null;
        for (Fragment f : pager().getChildFragmentManager().getFragments()) {
            if (f instanceof PlayerDetailMainFragment && f.getUserVisibleHint() && f.getView() != null) {
                return (PlayerDetailMainFragment) f;
            }
        }
        return null;
    }

    private FragmentTabHost tabs() {
        // The tab host of the visible page, not the one on the team screen.
        return page().getView().findViewById(R.id.tabs_widget);
    }

    private void tapTab(int index) {
        // Robolectric's TabHost keeps no tab views to tap; selecting the tab is what a tap does.
        tabs().setCurrentTabByTag(TABS[index]);
        // A 300 ms pause so the chosen tab's content can load.
        device.waitFor(() -> false, 300);
    }

    private static List<String> texts(View view) {
        // The result follows depth-first view order.
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        // Only non-empty text counts. Buttons and check boxes are TextViews, so their labels are
        // included.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
