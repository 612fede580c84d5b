/*
 * Shows the league rewards in a list and lets each row claim one. The team id comes from the
 * arguments, and the list view is kept from onCreateView. A listener registered on the league
 * rewards node in onResume rebuilds the list with a new adapter on every update. The adapter calls
 * claimReward, which sends the chosen id to the shared data object.
 */
package ca.rennevan.kickofflegends.fragments.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.adapters.LeagueRewardAdapter;
import ca.rennevan.kickofflegends.fragments.bases.KolBaseFragment;
import ca.rennevan.kickofflegends.models.LeagueReward;
import ca.rennevan.kickofflegends.tools.DataMgr;

import java.util.ArrayList;

/**
 * Fragment to display LeagueRewards
 * The user can claim rewards
 *
 * Pre-conditions: expects a ListView with id rewardlist
 *
 */
public class TeamRewardsFragment extends KolBaseFragment
        implements LeagueRewardAdapter.ClaimInterface {

    /**
     * Argument key read by onCreate; newInstance and buildParams must write under it.
     */
    private static final String MY_TEAM_ID = "my_team_id";
    private LeagueRewardAdapter adapter;
    private ListView RewardList;
    private int myTeamId;

    public static TeamRewardsFragment newInstance(int myTeamId) {
        TeamRewardsFragment fragment = new TeamRewardsFragment();
        Bundle args = new Bundle();
        args.putInt(MY_TEAM_ID, myTeamId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments, myTeamId stays 0.
        if (args != null) {
            myTeamId = args.getInt(MY_TEAM_ID);
        }
    }

    /**
     * putInt takes an int, so a null teamId throws a NullPointerException on unboxing.
     */
    public static Bundle buildParams(Integer teamId) {
        Bundle args = new Bundle();
        args.putInt(MY_TEAM_ID, teamId);
        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_team_rewards, container, false);
        RewardList = (ListView) view.findViewById(R.id.rewardlist);
        return view;
    }

    private void buildRewards(ArrayList<LeagueReward> leagueRewards) {
        // Each update builds a new adapter over an empty list and fills it in the given order, so
        // the list shows just the latest rewards.
        ArrayList<LeagueReward> arrayOfRewards = new ArrayList<LeagueReward>();
        adapter = new LeagueRewardAdapter(getActivity(), arrayOfRewards, this);
        adapter.clear();
        for (LeagueReward leagueReward : leagueRewards) {
            adapter.add(leagueReward);
        }
        adapter.notifyDataSetChanged();
        RewardList.setAdapter(adapter);
        RewardList.setClickable(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.getActivity().setTitle(R.string.TEMPLATE_PARTIALS_DASHBOARD_DAILY_OBJECTIVE_TITLE);
        DataMgr.ListenerGate lg = new DataMgr.ListenerGate();
        dataListeners.add(lg);
        // Registered in onResume, after onCreateView has set RewardList, so buildRewards can reach
        // the list view; the handle is kept in dataListeners next to the gate.
        dataListeners.add(kolData.leagueRewardsNode.addListener(new DataMgr.OnChanged<ArrayList<LeagueReward>>() {
            @Override
            public void onDataChanged(ArrayList<LeagueReward> value) {
                buildRewards(value);
            }
        }));
    }

    @Override
    public void claimReward(int leagueRewardId) {
        kolData.claimReward(leagueRewardId);
    }
}
