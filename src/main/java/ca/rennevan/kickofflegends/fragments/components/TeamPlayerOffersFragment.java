/*
 * Lists the offers made by the user's team on top of PlayerListFragmentBase, which drives loading
 * and display. This class supplies only the offers data node, the status and screen name set on
 * each resume, and the pager opened from a row. That pager receives the team id as both team
 * arguments, the watched players title and the "Offer" tab.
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

/**
 * This fragment lists the players of the current user's offers
 *
 * Pre-conditions:  Expects to be passed the same parameters as its base class PlayerListFragmentBase
 */
public class TeamPlayerOffersFragment extends PlayerListFragmentBase {

    public static TeamPlayerOffersFragment newInstance(int myTeamId) {
        TeamPlayerOffersFragment fragment = new TeamPlayerOffersFragment();
        fragment.setArguments(buildParams(myTeamId));
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        setStatus("own_team");
        getAppTracker().sendScreenName("PlayerOffers");
    }

    @Override
    public PlayerPagerFragment createPager(int[] playerIds, int position, boolean[] myPlayers, String initialTab) {
        // The caller's initialTab is not passed on, so the pager opens on "Offer" whatever the
        // caller asked for.
        return PlayerPagerFragment.newInstance(
                myTeamId,
                myTeamId,
                getString(R.string.GENERIC_WORDS_WATCHED_PLAYERS),
                playerIds,
                position,
                myPlayers,
                "Offer"
        );
    }

    @Override
    public KolData.OffersNode allocPlayersNode(Set<PlayerFilterCondition> conditions, Integer limit, String orderField, Boolean orderAscending) {
        KolData.OffersNode offers = null;
        // Filter conditions, limit and order are not given to the offers node; if allocation
        // throws, the trace is printed and null is returned to the base class.
        try {
            offers = kolData.allocOffersNode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return offers;
    }

    @Override
    public void refreshPlayersNodeOnConditionsChanged(DataMgr.Node<ArrayList<Player>> playersNode, Set<PlayerFilterCondition> conditions, Integer limit, String orderField, Boolean orderAscending) {

    }
}
