/*
 * Robolectric tests of the market's tabs: buying items and star players against the footer's
 * millions and stars, server-side position filters for free agents and last season's players, and
 * in-app purchases of million packs. openTab starts the app, opens the market from the drawer and
 * selects a tab by tag; the other helpers read its fragment, rows, texts, footer counters and
 * server request counts. The paid-purchase test installs a BillingService.Store that records the
 * buy and the consumption in local lists, and close resets the store to null after each test.
 * Tests that change server data call set on a fresh signed-in device before openTab starts the
 * app.
 */
package ca.rennevan.kickofflegends.market;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ca.rennevan.kickofflegends.SignedInTest;
import ca.rennevan.kickofflegends.KolMainActivity;
import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.custom_views.PLayerFilterConditionCompleteTextView;
import ca.rennevan.kickofflegends.fragments.maincontents.DashboardFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.MarketFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.PlayerDetail.PlayerContractsFragment;
import ca.rennevan.kickofflegends.models.PlayerFilterCondition;
import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MarketTest extends SignedInTest {
    @After
    @Override
    public void close() throws Exception {
        // Clears any store a test installed before the superclass closes the rest.
        BillingService.setStore(null);
        super.close();
    }

    /** Signs in, opens the market from the drawer, then taps the tab with the given tag; returns the tab's view. */
    private View openTab(String tag) throws Exception {
        // Waits only for some fragment to show before opening the drawer.
        start(() -> shown() != null);
        openDrawerItem(R.id.marketBt);
        assertTrue(device.waitFor(() -> shown() instanceof MarketFragment && shown().getView() != null, 10000));
        // The tab host lives in the market fragment's own view.
        FragmentTabHost tabs = shown().getView().findViewById(R.id.tabs_widget);
        // Robolectric's TabHost keeps the tabs without their indicator views: select as a tap on one does
        tabs.setCurrentTabByTag(tag);
        // The tab counts as open once its fragment, found by tag, has resumed.
        assertTrue(device.waitFor(() -> tab(tag) != null && tab(tag).isResumed(), 10000));
        return tab(tag).getView();
    }

    private Fragment tab(String tag) {
        // Tabs are child fragments of the shown market, looked up by the same tag as their tab
        // spec.
        return shown().getChildFragmentManager().findFragmentByTag(tag);
    }

    private String footer(int id) {
        // Reads the footer fragment's TextView, trimmed; tests compare millions exactly and stars
        // by their ending.
        return ((TextView) main.getSupportFragmentManager().findFragmentById(R.id.footer_fragment).getView().findViewById(id)).getText().toString().trim();
    }

    /** The shown row (of a list or grid) holding a TextView with the given id and text, or null. */
    private static View row(AbsListView list, int textId, String text) {
        // Only laid-out children are searched, so a row that is not drawn yet gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(textId);
            if (t != null && t.getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Depth-first: adds v's own text when it is a TextView, then each descendant's, appending to
     * out and returning it.
     */
    private static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    private long calls(String request) {
        // Counts recorded requests by prefix, so any query string after the given text still
        // matches.
        return device.server.requests().stream().filter(r -> r.startsWith(request)).count();
    }

    @Test
    public void itemsTabBuysAnAffordableItemOfACategory() throws Exception {
        device = Device.signedIn();
        // One star, exactly the star price of the item bought below.
        device.server.set("me.stars", 1);
        View view = openTab("items");
        FragmentTabHost tabs = shown().getView().findViewById(R.id.tabs_widget);
        List<String> labels = new ArrayList<>();
        for (String tag : new String[] {"items", "star_players", "free_agent", "last_season_contract", "millions"}) {
            // Reads each tab spec's indicator label from its shadow; a missing tag leaves null,
            // which fails the list comparison.
            labels.add(shadowOf(tabs).getSpecByTag(tag) == null ? null : shadowOf(shadowOf(tabs).getSpecByTag(tag)).getIndicatorLabel());
        }
        assertEquals(Arrays.asList("Team items", "Star players", "Free agents", "Last season's players", "Millions"), labels);
        AbsListView grid = view.findViewById(R.id.gridPacks);
        // The grid is ready once a cell titled Energy Drink is laid out.
        assertTrue(device.waitFor(() -> row(grid, R.id.title, "Energy Drink") != null, 10000));

        row(grid, R.id.title, "Energy Drink").findViewById(R.id.configure).performClick();
        // configDialog waits until the category dialog shows with its two items.
        AlertDialog config = configDialog();
        // The second item costs 9 millions and 1 star, which the user has (40 millions, 1 star)
        View buy = pick(config, 1);
        assertTrue(buy.isEnabled());
        buy.performClick();

        // 40 - 9 = 31 millions and 1 - 1 = 0 stars; the star text is matched by its ending.
        assertTrue(device.waitFor(() -> footer(R.id.millions).equals("31") && footer(R.id.starCount).endsWith(" 0"), 10000));
        // The purchase posts exactly once, to item 42.
        assertEquals(1, calls("POST /api/item-info/buy/42"));
        assertFalse(config.isShowing());
        // After the buy the category dialog is closed and the newest dialog is the confirmation.
        AlertDialog bought = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(bought.isShowing());
        assertEquals("Item bought", shadowOf(bought).getTitle().toString());

        // Without stars now, the same item can't be bought
        bought.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        row(grid, R.id.title, "Energy Drink").findViewById(R.id.configure).performClick();
        // With 0 stars the second item's Buy button is disabled.
        assertFalse(pick(configDialog(), 1).isEnabled());
    }

    /** A rotation while an item category's dialog is open closes that dialog, and the main screen opens again. */
    @Test
    public void rotationClosesTheItemCategoryDialog() throws Exception {
        View view = openTab("items");
        AbsListView grid = view.findViewById(R.id.gridPacks);
        assertTrue(device.waitFor(() -> row(grid, R.id.title, "Energy Drink") != null, 10000));
        row(grid, R.id.title, "Energy Drink").findViewById(R.id.configure).performClick();
        configDialog();
        // rotate returns the recreated activity, which replaces main so later lookups use it.
        main = (KolMainActivity) device.rotate();
        // After rotation the dashboard shows and the platform fragment manager holds no
        // ConfigureItem fragment.
        assertTrue(device.waitFor(() -> shown() instanceof DashboardFragment
                && main.getFragmentManager().findFragmentByTag("ConfigureItem") == null, 10000));
    }

    private AlertDialog configDialog() {
        // Waits for the newest dialog to be showing with both category items laid out as rows of
        // its items list.
        assertTrue(device.waitFor(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != null && latest.isShowing() && latest.findViewById(R.id.items) != null
                    && ((ListView) latest.findViewById(R.id.items)).getChildCount() == 2;
        }, 10000));
        // Returns the same newest dialog the wait matched.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the item at the position in the category dialog; returns the dialog's Buy button. */
    private View pick(AlertDialog dialog, int position) {
        ListView items = dialog.findViewById(R.id.items);
        // The laid-out child at the position is passed as the tapped view, with the position as
        // both position and id.
        items.performItemClick(items.getChildAt(position), position, position);
        // The Buy button is read after the tap, so its enabled state reflects the picked item.
        return dialog.findViewById(R.id.buy);
    }

    @Test
    public void starPlayersFilterSortAndBuyWhenAffordable() throws Exception {
        device = Device.signedIn();
        // Three stars, fewer than Sniper's price of 5.
        device.server.set("me.stars", 3);
        View view = openTab("star_players");
        ListView list = view.findViewById(R.id.player_list);
        assertTrue(device.waitFor(() -> row(list, R.id.starTitle, "Sniper") != null, 10000));
        // 5 stars are more than the user's 3
        assertFalse(row(list, R.id.starTitle, "Sniper").findViewById(R.id.buyBt).isEnabled());

        PLayerFilterConditionCompleteTextView filter = view.findViewById(R.id.filter);
        // A goalkeeper condition hides the tab's one player and removing it brings him back;
        // counts come from the adapter, not from laid-out rows.
        PlayerFilterCondition goalkeepers = PlayerFilterCondition.fromString("P:GK");
        filter.addObject(goalkeepers);
        assertTrue(device.waitFor(() -> list.getAdapter().getCount() == 0, 10000));
        filter.removeObject(goalkeepers);
        assertTrue(device.waitFor(() -> list.getAdapter().getCount() == 1, 10000));

        // The user gets stars; a new sort shows the list again, now affordable
        device.server.set("me.stars", 12);
        // Both the server's stored stars and a pushed user:update event carry 12 before the footer
        // is checked.
        device.server.push("user:update", "{\"type\":\"stars\",\"metadata\":{\"quantity\":12}}");
        assertTrue(device.waitFor(() -> footer(R.id.starCount).endsWith(" 12"), 10000));
        // Sorting by cost reloads the list, the second star_players request counted at the end.
        view.findViewById(R.id.sort_player_cost).performClick();
        assertTrue(device.waitFor(() -> row(list, R.id.starTitle, "Sniper") != null
                && row(list, R.id.starTitle, "Sniper").findViewById(R.id.buyBt).isEnabled(), 10000));
        // The row that showed him unaffordable is enabled again, its button without the unaffordable colour
        assertTrue(row(list, R.id.starTitle, "Sniper").isEnabled());
        assertFalse(row(list, R.id.starTitle, "Sniper").findViewById(R.id.buyBt).getBackground() instanceof ColorDrawable);
        row(list, R.id.starTitle, "Sniper").findViewById(R.id.buyBt).performClick();

        // Buying Sniper leaves 12 - 5 = 7 stars and 20 millions in the footer, and the bought
        // player leaves the list.
        assertTrue(device.waitFor(() -> list.getAdapter().getCount() == 0 && footer(R.id.millions).equals("20")
                && footer(R.id.starCount).endsWith(" 7"), 10000));
        assertEquals(1, calls("POST /api/star_players/900"));
        // Two loads: the tab's first and the one the cost sort made.
        assertEquals(2, calls("GET /api/star_players"));
    }

    @Test
    public void freeAgentsFilterOnTheServerAndATapOpensTheOffer() throws Exception {
        // The tab tag free_agent maps to request type free_agents, filtered by CF.
        filterAndOffer("free_agent", "free_agents", "CF");
    }

    @Test
    public void lastSeasonContractsFilterOnTheServerAndATapOpensTheOffer() throws Exception {
        // The tab tag last_season_contract maps to request type players_last_season, filtered by
        // CM.
        filterAndOffer("last_season_contract", "players_last_season", "CM");
    }

    /** M7: a position filter on the free agents still filters the server's list when the phone comes back to the app. */
    @Test
    public void freeAgentsFilterStaysWhenTheAppResumes() throws Exception {
        View view = openTab("free_agent");
        ((PLayerFilterConditionCompleteTextView) view.findViewById(R.id.filter)).addObject(PlayerFilterCondition.fromString("P:CF"));
        // The exact filtered request: type, position, then the list's limit, order and direction.
        String filtered = "GET /api/players?type=free_agents&positions=CF&limit=100&order=jersey&sorted=asc";
        assertTrue(device.waitFor(() -> calls(filtered) == 1, 10000));

        // After leaving and returning to the app the filtered request must be made a second time.
        device.leaveAndReturn();
        assertTrue(device.waitFor(() -> calls(filtered) == 2, 10000));
        // The unfiltered load, whose query has limit right after type, ran once only, when the tab
        // opened, so the return did not drop the filter.
        assertEquals(1, calls("GET /api/players?type=free_agents&limit="));
    }

    /** Filters the tab's list by a position its one player holds, then taps him. */
    private void filterAndOffer(String tag, String type, String position) throws Exception {
        View view = openTab(tag);
        ListView list = view.findViewById(R.id.player_list);
        assertTrue(device.waitFor(() -> list.getChildCount() == 1, 10000));
        // One unfiltered load on opening: limit 100, ordered by jersey ascending.
        assertEquals(1, calls("GET /api/players?type=" + type + "&limit=100&order=jersey&sorted=asc"));

        ((PLayerFilterConditionCompleteTextView) view.findViewById(R.id.filter)).addObject(PlayerFilterCondition.fromString("P:" + position));
        // The position goes in a positions parameter between type and limit.
        assertTrue(device.waitFor(() -> calls("GET /api/players?type=" + type + "&positions=" + position + "&limit=100&order=jersey&sorted=asc") == 1, 10000));

        assertTrue(device.waitFor(() -> list.getChildCount() == 1, 10000));
        // Taps the one filtered row, which opens the player's offer.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The contracts fragment can sit among child fragments, so find searches the shown
        // fragment's tree.
        assertTrue(device.waitFor(() -> find(shown(), PlayerContractsFragment.class) != null, 10000));
    }

    /** A resumed fragment of the type among the fragment and its children, or null. */
    private static Fragment find(Fragment f, Class<?> type) {
        // Null or not-resumed fragments end the search on that branch, so leftovers from earlier
        // screens are not matched.
        if (f == null || !f.isResumed()) return null;
        if (type.isInstance(f)) return f;
        for (Fragment c : f.getChildFragmentManager().getFragments()) {
            // The match is searched once to test and again to return it.
            if (find(c, type) != null) return find(c, type);
        }
        return null;
    }

    @Test
    public void millionsPackStartsAnUnpaidPurchase() throws Exception {
        View view = openTab("millions");
        AbsListView grid = view.findViewById(R.id.gridPacks);
        // Five pack cells must be laid out; texts then collects all their strings.
        assertTrue(device.waitFor(() -> grid.getChildCount() == 5, 10000));
        List<String> shown = texts(grid, new ArrayList<>());
        // Each amount or price must begin some text in the grid; the two prices carry a dollar
        // sign.
        for (String pack : new String[] {"20", "2.99$", "60", "160", "300", "500", "14.99$"}) {
            assertTrue(pack + " in " + shown, shown.stream().anyMatch(t -> t.startsWith(pack)));
        }

        // Tapping the 60-millions pack's Buy posts once to /api/pay with sku millions60.
        row(grid, R.id.millions, "60").findViewById(R.id.buy).performClick();
        assertTrue(device.waitFor(() -> calls("POST /api/pay") == 1, 10000));
        assertTrue(device.server.lastBody("POST /api/pay").contains("\"sku\":\"millions60\""));
        // A condition that never holds makes waitFor pause for 1 s; afterwards still one pay call
        // and 40 millions show that, with no store installed by this test, the purchase stays
        // unpaid.
        device.waitFor(() -> false, 1000);
        assertEquals(1, calls("POST /api/pay"));
        assertEquals("40", footer(R.id.millions));
    }

    @Test
    public void paidMillionsAreCompletedClaimedAndConsumed() throws Exception {
        List<String> owned = new ArrayList<>();
        List<String> consumed = new ArrayList<>();
        String[] bought = new String[1];
        // The test's store reports billing supported, returns a copy of owned as purchases,
        // records the purchase JSON in bought[0], and on consume records the token and empties
        // owned.
        BillingService.setStore(new BillingService.Store() {
            public int isBillingSupported(String packageName) {
                return BillingService.RESULT_OK;
            }

            public List<String> getPurchases(String packageName) {
                return new ArrayList<>(owned);
            }

            public Bundle getBuyIntent(String packageName, String sku, String developerPayload) {
                // Builds the purchase JSON from the sku and payload the app passed, with token
                // tok-1.
                bought[0] = "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"tok-1\",\"developerPayload\":\"" + developerPayload + "\"}";
                Bundle b = new Bundle();
                b.putInt(BillingService.RESPONSE_CODE, BillingService.RESULT_OK);
                // The buy intent is a plain action that the test answers itself below.
                b.putParcelable(BillingService.BUY_INTENT, new Intent("test.PLAY_PURCHASE_SHEET"));
                return b;
            }

            public int consumePurchase(String packageName, String purchaseToken) {
                consumed.add(purchaseToken);
                owned.clear();
                return BillingService.RESULT_OK;
            }
        });
        View view = openTab("millions");
        AbsListView grid = view.findViewById(R.id.gridPacks);
        assertTrue(device.waitFor(() -> row(grid, R.id.millions, "300") != null, 10000));
        row(grid, R.id.millions, "300").findViewById(R.id.buy).performClick();

        // The activity's shadow delivers the purchase result as if the store's sheet had returned.
        ShadowActivity shadow = shadowOf((Activity) main);
        // The store's purchase sheet (not an activity the app started before it, which a slow buy lets through first)
        assertTrue(device.waitFor(() -> bought[0] != null, 10000));
        // A new intent with the buy intent's action identifies the started activity that receives
        // the result.
        Intent sheet = new Intent("test.PLAY_PURCHASE_SHEET");
        // The purchase becomes owned before the result arrives, so getPurchases reports it
        // afterwards.
        owned.add(bought[0]);
        // Response code 0 with the purchase data forms the sheet's reply.
        shadow.receiveResult(sheet, Activity.RESULT_OK, new Intent().putExtra(BillingService.RESPONSE_CODE, 0)
                .putExtra(BillingService.INAPP_PURCHASE_DATA, bought[0]));

        // The flow ends once tok-1 is consumed and the dashboard is back.
        assertTrue(device.waitFor(() -> consumed.contains("tok-1") && shown() instanceof DashboardFragment, 10000));
        // Three pay posts in all; the last carries the purchase token.
        assertEquals(3, calls("POST /api/pay"));
        assertTrue(device.server.lastBody("POST /api/pay").contains("\"token\":\"tok-1\""));
        // The payload the app passed to getBuyIntent begins with dp-.
        assertTrue(bought[0].contains("\"developerPayload\":\"dp-"));
    }
}
