/*
 * Shows the team's daily objectives in a list and lets each row claim one. onCreate reads the team
 * id from the arguments, onCreateView inflates the layout and keeps the list view, and onResume
 * registers a listener on the daily objective node whose every update rebuilds the list through a
 * new adapter. The adapter calls back into claimObjective, which hands the id to the shared data
 * object.
 */
package ca.rennevan.kickofflegends.fragments.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.adapters.ObjectiveAdapter;
import ca.rennevan.kickofflegends.fragments.bases.KolBaseFragment;
import ca.rennevan.kickofflegends.models.DailyObjective;
import ca.rennevan.kickofflegends.tools.DataMgr;

import java.util.ArrayList;

/**
 * Fragment to display DailyObjectives
 * The user can claim completed objectives
 *
 * Pre-conditions: expects a ListView with id rewardlist
 *
 */
public class TeamObjectivesFragment extends KolBaseFragment
        implements ObjectiveAdapter.ClaimInterface {

    /**
     * Argument key shared by newInstance, buildParams and onCreate; all three must use it for the
     * id to arrive.
     */
    private static final String MY_TEAM_ID = "my_team_id";
    private ObjectiveAdapter adapter;
    private ListView RewardList;
    private int myTeamId;

    public static TeamObjectivesFragment newInstance(int myTeamId) {
        TeamObjectivesFragment fragment = new TeamObjectivesFragment();
        Bundle args = new Bundle();
        args.putInt(MY_TEAM_ID, myTeamId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments, myTeamId keeps its default of 0.
        if (args != null) {
            myTeamId = args.getInt(MY_TEAM_ID);
        }
    }

    /**
     * putInt takes an int, so a null teamId throws a NullPointerException on unboxing here.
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

    /**
     * Set the adapter so list is properly filled
     * @param dailyObjectives  list of DailyObjectives to display
     */
    private void buildObjectives(ArrayList<DailyObjective> dailyObjectives) {
        // A fresh adapter per update means rows from an earlier update are not kept; each call
        // shows exactly the given list, in its order.
        ArrayList<DailyObjective> arrayOfObjectives = new ArrayList<DailyObjective>();
        adapter = new ObjectiveAdapter(getActivity(), arrayOfObjectives, this);
        adapter.clear();
        for (DailyObjective dailyObjective : dailyObjectives) {
            adapter.add(dailyObjective);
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
        // The listener is added in onResume, after onCreateView has set RewardList, so
        // buildObjectives can use the list view; the returned handle goes into dataListeners next
        // to the gate.
        dataListeners.add(
            kolData.dailyObjectiveNode.addListener(new DataMgr.OnChanged<ArrayList<DailyObjective>>() {
                @Override
                public void onDataChanged(ArrayList<DailyObjective> value) {
                    buildObjectives(value);
                }
            })
        );
    }

    @Override
    public void claimObjective(int dailyObjectiveId) {
        kolData.claimObjective(dailyObjectiveId);
    }

}
