package ca.rennevan.kickofflegends.fragments.components;

import android.os.Bundle;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.fragments.maincontents.PlayerPagerFragment;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.Player;
import ca.rennevan.kickofflegends.models.PlayerFilterCondition;
import ca.rennevan.kickofflegends.tools.DataMgr;

import java.util.ArrayList;
import java.util.Set;

/**
 * The players tab of TeamFragment: the user's own players, or those of another team when a
 * current team id is given.
 */
public class PlayerListFragment extends PlayerListFragmentBase {

    private static final String CUR_TEAM_ID = "cur_team_id";

    private int currentTeamId;

    public PlayerListFragment() { }

    public static Bundle buildParams(int myTeamId, String initialTab) {
        return buildParams(myTeamId, -1, initialTab);
    }

    /**
     * A currentTeamId of -1 stands for the user's own team.
     */
    public static Bundle buildParams(int myTeamId, int currentTeamId, String initialTab) {
        Bundle args = buildParams(myTeamId);
        args.putInt(CUR_TEAM_ID, currentTeamId);
        args.putString(INITIAL_TAB, initialTab);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentTeamId = getArguments().getInt(CUR_TEAM_ID, -1);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (currentTeamId == -1) {
            setStatus("own_team");
            getAppTracker().sendScreenName("MyPlayers");
        } else {
            setStatus("other_team");
            getAppTracker().sendScreenName("OtherTeamPlayers");
        }
    }

    /**
     * The own team uses the shared players node. Another team gets its own node over its team
     * data, merged with the user's trainings like the shared one. Returns null if that allocation
     * throws.
     */
    @Override
    public KolData.PlayersNode allocPlayersNode(Set<PlayerFilterCondition> conditions,
            Integer limit, String orderField, Boolean orderAscending) {
        if (currentTeamId == -1) {
            return kolData.playersNode;
        }
        try {
            return kolData.allocPlayersNode(kolData.allocTeamNode(currentTeamId), kolData.trainingsInProgress);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Nothing to refresh: the whole team is loaded and the adapter filters locally.
     */
    @Override
    public void refreshPlayersNodeOnConditionsChanged(DataMgr.Node<ArrayList<Player>> node,
            Set<PlayerFilterCondition> conditions, Integer limit, String orderField, Boolean orderAscending) { }

    @Override
    public PlayerPagerFragment createPager(int[] playerIds, int position, boolean[] myPlayers, String initialTab) {
        int teamId = currentTeamId == -1 ? myTeamId : currentTeamId;
        return PlayerPagerFragment.newInstance(teamId, myTeamId,
                getString(R.string.TEMPLATE_PARTIALS_OTHER_TEAM_PLAYER_TITLE), playerIds, position,
                myPlayers, initialTab);
    }
}
