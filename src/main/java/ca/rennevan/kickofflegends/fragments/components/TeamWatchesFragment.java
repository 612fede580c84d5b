/*
 * Lists the players the user watches, reusing PlayerListFragmentBase for the list. It supplies
 * only the data node, the screen status and how a tapped player opens. The node comes from
 * kolData.allocWatchesNode and ignores the filter, limit and order arguments. The pager opens with
 * the watched-players title.
 */
package ca.rennevan.kickofflegends.fragments.components;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.fragments.maincontents.PlayerPagerFragment;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.Player;
import ca.rennevan.kickofflegends.models.PlayerFilterCondition;
import ca.rennevan.kickofflegends.tools.DataMgr;

import java.util.ArrayList;
import java.util.Set;

public class TeamWatchesFragment extends PlayerListFragmentBase {
    public TeamWatchesFragment() {}

    /**
     * buildParams is inherited from the base class, so the team id is stored the way the base
     * expects.
     */
    public static TeamWatchesFragment newInstance(int teamId) {
        TeamWatchesFragment fragment = new TeamWatchesFragment();
        fragment.setArguments(buildParams(teamId));
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Status and screen name are set on every resume, after the base class's own onResume
        // work.
        setStatus("own_team");
        getAppTracker().sendScreenName("WatchedPlayers");
    }

    @Override
    public KolData.WatchesNode allocPlayersNode(Set<PlayerFilterCondition> conditions,
            Integer limit, String orderField, Boolean orderAscending) {
        KolData.WatchesNode watchesNode = null;

        // If allocation throws, the stack trace is printed and null is returned to the base class.
        try {
            watchesNode = kolData.allocWatchesNode();
        } catch(Exception e) {
            e.printStackTrace();
        }

        return watchesNode;
    }

    @Override
    public PlayerPagerFragment createPager(int[] playerIds, int position,
                                           boolean[] myPlayers, String initialTab) {
        // myTeamId is passed for both team arguments. The initialTab argument is not used, and
        // "Offer" is always passed.
        return PlayerPagerFragment.newInstance(myTeamId, myTeamId,
                getString(R.string.GENERIC_WORDS_WATCHED_PLAYERS), playerIds, position,
                myPlayers, "Offer");
    }

    @Override
    public void refreshPlayersNodeOnConditionsChanged(
            DataMgr.Node<ArrayList<Player>> node, Set<PlayerFilterCondition> conditions,
            Integer limit, String orderField, Boolean orderAscending) {

    }
}
