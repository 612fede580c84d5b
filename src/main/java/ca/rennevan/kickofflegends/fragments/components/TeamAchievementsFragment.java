/*
 * Lists the team's achievements and forwards claim taps to the data layer. The adapter is made
 * once in onCreate on an empty list and attached in onCreateView. Each onResume registers a
 * listener gate: its node callback stores the latest list, and its onChanged callback refills the
 * adapter from that list. Claims go straight to kolData.claimAchievement.
 */
package ca.rennevan.kickofflegends.fragments.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.adapters.AchievementAdapter;
import ca.rennevan.kickofflegends.fragments.bases.KolBaseFragment;
import ca.rennevan.kickofflegends.models.Achievement;
import ca.rennevan.kickofflegends.tools.DataMgr;

import java.util.ArrayList;

public class TeamAchievementsFragment extends KolBaseFragment implements AchievementAdapter.ClaimInterface
{
	private ListView RewardList;
	private AchievementAdapter adapter;
	private ArrayList<Achievement> achievements;

	private static final String MY_TEAM_ID = "my_team_id";
	private int myTeamId;

	public static TeamAchievementsFragment newInstance(int myTeamId)
	{
		TeamAchievementsFragment fragment = new TeamAchievementsFragment();
		Bundle args = new Bundle();
		args.putInt(MY_TEAM_ID, myTeamId);
		fragment.setArguments(args);
		return fragment;
	}

	public static Bundle buildParams(Integer myTeamId) {
		Bundle args = new Bundle();
		args.putInt(MY_TEAM_ID, myTeamId);
		return args;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Without arguments myTeamId stays 0.
		if (args != null) {
			myTeamId = args.getInt(MY_TEAM_ID);
		}
		// Built here rather than in onCreateView, so the same adapter is reattached when the view
		// is recreated.
		adapter = new AchievementAdapter(getActivity(), new ArrayList<Achievement>(), this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View layout = inflater.inflate(R.layout.fragment_team_rewards, container, false);
		RewardList = (ListView)layout.findViewById(R.id.rewardlist);
		RewardList.setAdapter(adapter);
		return layout;
	}

	/**
	 * Relies on achievements having been set by the node callback; clearing first makes this a
	 * full replace, not an append.
	 */
	private void updateListView()
	{
		adapter.clear();
		for (Achievement a : achievements)
		{
			adapter.add(a);
		}
		// Setting the adapter again makes the ListView rebuild its rows from it.
		RewardList.setAdapter(adapter);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		getActivity().setTitle(R.string.TEMPLATE_PARTIALS_DASHBOARD_DAILY_OBJECTIVE_TITLE);

		// The gate is added to dataListeners with the other listener handles of this fragment.
		DataMgr.ListenerGate gate = new DataMgr.ListenerGate();
		dataListeners.add(gate);

		gate.add(kolData.achievementsNode, new DataMgr.OnChanged<ArrayList<Achievement>>()
		{
			@Override
			public void onDataChanged(ArrayList<Achievement> data)
			{
				achievements = data;
			}
		});
		gate.onChanged(new DataMgr.OnChanged<Boolean>()
		{
			@Override
			public void onDataChanged(Boolean data)
			{
				updateListView();
			}
		});
	};

	@Override
	public void claimAchievement(int id) {
		kolData.claimAchievement(id);
	}


}
