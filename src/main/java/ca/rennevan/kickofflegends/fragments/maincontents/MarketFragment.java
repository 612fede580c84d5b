/*
 * Hosts five market tabs (team items, star players, free agents, last-season contracts and
 * millions) in a FragmentTabHost under the child fragment manager. The team id from the arguments
 * reaches three of the tabs through their buildParams, while the items and millions tabs get no
 * arguments. Activity results that arrive here are handed on to the millions tab, which is found
 * by its tab tag.
 */
package ca.rennevan.kickofflegends.fragments.maincontents;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.fragments.bases.KolMainContentFragment;
import ca.rennevan.kickofflegends.fragments.components.FreeAgentListFragment;
import ca.rennevan.kickofflegends.fragments.components.ItemMarketFragment;
import ca.rennevan.kickofflegends.fragments.components.LastSeasonContractListFragment;
import ca.rennevan.kickofflegends.fragments.components.MillionsFragment;
import ca.rennevan.kickofflegends.fragments.components.StarPlayerListFragment;
import ca.rennevan.kickofflegends.tools.DataMgr;

public class MarketFragment extends KolMainContentFragment {
    private static final String MY_TEAM_ID = "my_team_id";

    private int myTeamId;

    public static MarketFragment newInstance(int myTeamId) {
        MarketFragment fragment = new MarketFragment();
        Bundle args = new Bundle();
        args.putInt(MY_TEAM_ID, myTeamId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        // There is no null check, so the fragment must be created with newInstance; otherwise
        // getArguments returns null and this line throws.
        myTeamId = bundle.getInt(MY_TEAM_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_player_market, container, false);
        FragmentTabHost tabs = (FragmentTabHost) rootView.findViewById(R.id.tabs_widget);
        // Registering the tabs with the child manager is what lets onActivityResult find the
        // millions tab by its tag there.
        tabs.setup(getActivity(), this.getChildFragmentManager(), R.id.tab_content);

        TabHost.TabSpec spec = tabs.newTabSpec("items").setIndicator(getString(R.string.GENERIC_WORDS_TEAM_ITEMS));
        // A null argument bundle means the tab fragment is created with no arguments.
        tabs.addTab(spec, ItemMarketFragment.class, null);

        spec = tabs.newTabSpec("star_players").setIndicator(getString(R.string.GENERIC_WORDS_STAR_PLAYERS));
        tabs.addTab(spec, StarPlayerListFragment.class, StarPlayerListFragment.buildParams(myTeamId));

        spec = tabs.newTabSpec("free_agent").setIndicator(getString(R.string.GENERIC_WORDS_FREE_AGENTS));
        tabs.addTab(spec, FreeAgentListFragment.class, FreeAgentListFragment.buildParams(myTeamId));

        spec = tabs.newTabSpec("last_season_contract").setIndicator(getString(R.string.GENERIC_WORDS_PLAYERS_LAST_SEASON));
        tabs.addTab(spec, LastSeasonContractListFragment.class, LastSeasonContractListFragment.buildParams(myTeamId));

        // The tag "millions" must match the lookup in onActivityResult; renaming either one stops
        // results from reaching the tab.
        spec = tabs.newTabSpec("millions").setIndicator(getString(R.string.GENERIC_WORDS_MILLIONS));
        tabs.addTab(spec, MillionsFragment.class, null);

        return rootView;
    }

    /**
     * The millions tab's billing helper starts the purchase screen from the activity, whose results reach only
     * this root screen: they go on to that tab.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This stays null until the millions tab has been shown once, because FragmentTabHost
        // creates a tab's fragment only when that tab is first selected; in that case the result
        // is dropped.
        Fragment millions = getChildFragmentManager().findFragmentByTag("millions");
        if (millions != null)
            millions.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set on every resume so it is restored when returning to this screen.
        getActivity().setTitle(R.string.TEMPLATE_PARTIALS_TOOLBAR_PLAYERS);

        DataMgr.ListenerGate gate = new DataMgr.ListenerGate();
        dataListeners.add(gate);
    }
}
