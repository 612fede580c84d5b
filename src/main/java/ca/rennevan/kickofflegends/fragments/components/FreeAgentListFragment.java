/*
 * Free-agent player list built on PlayerListFragmentBase: this class turns the base's filter
 * conditions into a query through the delegate and uses it to allocate or refresh KolData's
 * free-agents node with the given limit and ordering. Opening a player shows a pager titled with
 * the free-agents label and opened on the Offer tab. Each resume records the "free_agents" status
 * and sends the screen name to analytics.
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

public class FreeAgentListFragment extends PlayerListFragmentBase {

    public static FreeAgentListFragment newInstance(int myTeamId)
    {
        FreeAgentListFragment fragment = new FreeAgentListFragment();

        // Arguments come from the base's buildParams, so the base can read the team id back.
        fragment.setArguments(FreeAgentListFragment.buildParams(myTeamId));

        return fragment;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        setStatus("free_agents");

        getAppTracker().sendScreenName("FreeAgents");

    }


    @Override
    public PlayerPagerFragment createPager(int[] playerIds, int position, boolean[] myPlayers, String initialTab)
    {
        // The pager always highlights "Offer" and ignores initialTab. Its team name is the
        // localized free-agents label.
        return PlayerPagerFragment.newInstance(myTeamId, myTeamId, getString(R.string.GENERIC_WORDS_FREE_AGENTS), playerIds, position, myPlayers, "Offer");
    }

    // Abstracts

    @Override
    public KolData.PlayersNode allocPlayersNode(Set<PlayerFilterCondition> conditions, Integer limit, String orderField, Boolean orderAscending) {
        // Conditions are turned into a query by the base's delegate; the same conversion is
        // repeated on refresh.
        String cond = delegate.buildQueryForConditions(conditions);

        return kolData.allocFreeAgentsNode(cond, limit, orderField, orderAscending);
    }

    @Override
    public void refreshPlayersNodeOnConditionsChanged(DataMgr.Node<ArrayList<Player>> playersNode, Set<PlayerFilterCondition> conditions, Integer limit, String orderField, Boolean orderAscending) {
        kolData.refreshFreeAgentsNode((KolData.PlayersNode)playersNode, delegate.buildQueryForConditions(conditions), limit, orderField, orderAscending);
    }


}
