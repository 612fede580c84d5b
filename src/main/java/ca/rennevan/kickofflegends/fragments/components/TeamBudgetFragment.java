/*
 * Shows the team's contract budget: six yearly totals in a header and one row per contract.
 * onCreateView builds the adapter on an empty offers list. onResume fetches the team budget node
 * and registers a listener that passes each JSON update to updateOfferList, which writes the
 * totals and replaces the rows with offers parsed from the contracts array. Tapping a row opens
 * the player pager for that player in the main container, with a back-stack entry.
 */
package ca.rennevan.kickofflegends.fragments.components;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.adapters.BudgetAdapter;
import ca.rennevan.kickofflegends.fragments.bases.KolBaseFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.PlayerPagerFragment;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.Offer;
import ca.rennevan.kickofflegends.tools.DataMgr;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamBudgetFragment extends KolBaseFragment implements BudgetAdapter.Listener
{
	protected static final String MY_TEAM_ID = "my_team_id";

	// Instance Vars
	private View layout;
	private ArrayList<Offer> offers;
	private ListView budget_list;
	private Integer teamId;

	private KolData.SimpleJSONObjectNode team_budget;

	public static Bundle buildParams(int myTeamId)
	{
		Bundle args = new Bundle();
		args.putInt(MY_TEAM_ID, myTeamId);
		return args;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Needs arguments from buildParams; without them getArguments() is null and this throws.
		teamId = getArguments().getInt(MY_TEAM_ID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layout = inflater.inflate(R.layout.fragment_team_budget, container, false);
		budget_list = (ListView)layout.findViewById(R.id.budgetList);

		offers = new ArrayList<Offer>();
		BudgetAdapter budgetAdapter = new BudgetAdapter(getActivity(), offers, this);
		budget_list.setAdapter(budgetAdapter);

		return layout;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Any failure fetching the node or adding the listener is printed and swallowed, leaving
		// the list empty.
		try
		{
			team_budget = kolData.getTeamBudgetNode();
			dataListeners.add(team_budget.addListener(new DataMgr.OnChanged<JSONObject>()
			{
				@Override
				public void onDataChanged(JSONObject data)
				{
					updateOfferList(data);
				}
			}));
		} catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void updateOfferList(JSONObject json_data)
	{
		// The adapter is read back from the ListView, so this must run after onCreateView.
		BudgetAdapter budgetAdapter = (BudgetAdapter) budget_list.getAdapter();

		// Update Budgets in Header
		TextView budgetTotal0 = (TextView)layout.findViewById(R.id.budgetTotal0);
		TextView budgetTotal1 = (TextView)layout.findViewById(R.id.budgetTotal1);
		TextView budgetTotal2 = (TextView)layout.findViewById(R.id.budgetTotal2);
		TextView budgetTotal3 = (TextView)layout.findViewById(R.id.budgetTotal3);
		TextView budgetTotal4 = (TextView)layout.findViewById(R.id.budgetTotal4);
		TextView budgetTotal5 = (TextView)layout.findViewById(R.id.budgetTotal5);

		JSONObject totals;
		try
		{
			// TODO: remove to a binder class
			totals = json_data.getJSONObject("totals");
			// Each total prints as a double plus M, e.g. 12.5 becomes 12.5M. year_0 to year_4 are
			// required, and a missing one throws JSONException, which skips the rest of the
			// update.
			budgetTotal0.setText(totals.getDouble("year_0") + "M");
			budgetTotal1.setText(totals.getDouble("year_1") + "M");
			budgetTotal2.setText(totals.getDouble("year_2") + "M");
			budgetTotal3.setText(totals.getDouble("year_3") + "M");
			budgetTotal4.setText(totals.getDouble("year_4") + "M");
			// year_5 is optional and shows 0M when absent.
			budgetTotal5.setText(totals.has("year_5") ? totals.getDouble("year_5") + "M" : "0M");

			// Update List View
			JSONArray all_contracts = json_data.getJSONArray("contracts");
			budgetAdapter.clear();
			for(int i = 0; i < all_contracts.length(); i++) {
				// A contract that fails to parse stops the loop, leaving the rows added so far and
				// skipping notifyDataSetChanged.
				budgetAdapter.add(Offer.fromJSONObject(all_contracts.getJSONObject(i)));
			}
			budgetAdapter.notifyDataSetChanged();
		} catch(JSONException e) {
			e.printStackTrace();
		}

	}



	@Override
	public void togglePlayer(int playerTeamId, int playerId, boolean isSelected)
	{
		// Launch Player Page
		int[] playerIds = new int[] { playerId };
		boolean[] myPlayers = new boolean[] { isSelected };
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

		FragmentTransaction transaction = fragmentManager.beginTransaction();
		Fragment newFragment = PlayerPagerFragment.newInstance(teamId, playerTeamId, "", playerIds, 0, myPlayers, "Stats");
		transaction.replace(R.id.main_fragment_container, newFragment);
		// Adding to the back stack lets Back return to this budget screen.
		transaction.addToBackStack("TeamFragment");
		transaction.commit();
	}

}
