/*
 * Lists players through kolData's last-season player list node by overriding the hooks of
 * PlayerListFragmentBase. Filter conditions are turned into a query by delegate, while limit and
 * ordering are passed through unchanged. allocPlayersNode creates the node and
 * refreshPlayersNodeOnConditionsChanged updates an existing one with new conditions. createPager
 * builds the pager opened for a selection of players.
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

public class LastSeasonContractListFragment extends PlayerListFragmentBase {

    public static LastSeasonContractListFragment newInstance(int teamId)
    {
        LastSeasonContractListFragment fragment = new LastSeasonContractListFragment();
        // buildParams comes from the base class; the team id is the only argument stored.
        fragment.setArguments(buildParams(teamId));
        return fragment;
    }
    @Override
    public void onResume()
    {
        // The status key and the tracked screen name are sent again on every resume.
        super.onResume();
        setStatus("players_last_season");
        getAppTracker().sendScreenName("LastSeasonPlayers");
    }

    /**
     * The filter conditions become a query through delegate; limit, orderField and orderAscending are
     * passed through unchanged.
     */
    @Override
    public KolData.PlayersNode allocPlayersNode(Set<PlayerFilterCondition> playerFilterConditions,final Integer limit, final String orderField, final Boolean orderAscending)
    {
        return kolData.allocPlayerLastSeasonListNode(delegate.buildQueryForConditions(playerFilterConditions), limit, orderField, orderAscending);
    }

    @Override
    public void refreshPlayersNodeOnConditionsChanged( final DataMgr.Node<ArrayList<Player>> playersNode, Set<PlayerFilterCondition> playerFilterConditions, final Integer limit, final String orderField, final Boolean orderAscending )
    {
        // Refreshes the node in place, and the cast expects the node that allocPlayersNode
        // returned.
        kolData.refreshPlayerLastSeasonListNode((KolData.PlayersNode)playersNode, delegate.buildQueryForConditions(playerFilterConditions), limit, orderField, orderAscending);
    }

    @Override
    public PlayerPagerFragment createPager(int[] playerIds, int position, boolean[] myPlayers, String initialTab)
    {
        // The pager gets the localized last-season title and myTeamId for both team arguments, and
        // it receives the literal "Offer" in the place of initialTab.
        return PlayerPagerFragment.newInstance(myTeamId, myTeamId, getString(R.string.GENERIC_WORDS_PLAYERS_LAST_SEASON), playerIds, position, myPlayers, "Offer");
    }
}
