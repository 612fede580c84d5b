/*
 * Shows the user's team items split into active and inactive lists and lets an inactive item be
 * activated. onResume gets the items node on the first resume and invalidates it on later ones.
 * Each update goes to updateListView, which sorts items by their Active flag and sets the header
 * counts. activateItem sends the request with this fragment as the callback, and
 * ItemActivatedCompleted invalidates the team, team data, players and item nodes.
 */
package ca.rennevan.kickofflegends.fragments.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.adapters.TeamItemAdapter;
import ca.rennevan.kickofflegends.fragments.bases.KolBaseFragment;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.TeamItem;
import ca.rennevan.kickofflegends.tools.DataMgr;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class
        TeamItemsFragment extends KolBaseFragment implements TeamItemAdapter.ItemInterface, KolData.OnItemActivatedInterface
{
	private ListView ActiveItemList, InactiveItemList;
	private TeamItemAdapter active, inactive;
	private TextView activeheader, inactiveheader;

	/**
	 * Kept across resumes, so later onResume calls invalidate it instead of fetching a new one.
	 */
	KolData.SimpleJSONArrayNode itemDataNode;

	private static final String MY_USER_ID = "my_user_id";

	private int myUserId;

	public static TeamItemsFragment newInstance(int myUserId)
	{
		TeamItemsFragment fragment = new TeamItemsFragment();
		Bundle args = new Bundle();
		args.putInt(MY_USER_ID, myUserId);
		fragment.setArguments(args);
		return fragment;
	}

	public static Bundle buildParams(Integer myUserId) {
		Bundle args = new Bundle();
		args.putInt(MY_USER_ID, myUserId);
		return args;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			// Without arguments myUserId stays 0, and that value is sent with activation requests.
			myUserId = args.getInt(MY_USER_ID);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View layout = inflater.inflate(R.layout.fragment_team_items, container, false);
		ActiveItemList = (ListView)layout.findViewById(R.id.activelist);
		InactiveItemList = (ListView)layout.findViewById(R.id.inactivelist);

		active = new TeamItemAdapter(getActivity(), new ArrayList<TeamItem>(), this);
		inactive = new TeamItemAdapter(getActivity(), new ArrayList<TeamItem>(), this);

		activeheader = (TextView)layout.findViewById(R.id.activeheader);
		inactiveheader = (TextView)layout.findViewById(R.id.inactiveheader);

		ActiveItemList.setAdapter(active);
		InactiveItemList.setAdapter(inactive);

		return layout;
	}

	private void updateListView(JSONArray data)
	{
		active.clear();
		inactive.clear();
		// Activation is allowed again until an active item shows up in this data.
		inactive.CanActivate = true;
		// An item that fails to parse is printed and skipped; the others are still sorted.
		for (int i = 0; i < data.length(); i++)
		{
			try
			{
				TeamItem t = TeamItem.fromJSONObject(data.getJSONObject(i));
				if(t.Active)
				{
					active.add(t);
					// once an item is active, the inactive ones can no longer be activated
					inactive.CanActivate = false;
				}
				else
				{
					inactive.add(t);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		// Counts come from the adapters after the loop, e.g. 2 active and 3 inactive items fill
		// the two headers with 2 and 3.
		activeheader.setText(String.format(getString(R.string.TEMPLATE_PARTIALS_TEAM_INVENTORY_HEADER_ACTIVE_ITEMS), active.getCount()));
		inactiveheader.setText(String.format(getString(R.string.TEMPLATE_PARTIALS_TEAM_INVENTORY_HEADER_INACTIVE_ITEMS), inactive.getCount()));
	}

	@Override
	public void onResume()
	{
		super.onResume();
		getActivity().setTitle(R.string.GENERIC_WORDS_TEAM_ITEMS);
		DataMgr.ListenerGate gate = new DataMgr.ListenerGate();
		dataListeners.add(gate);
		if (itemDataNode == null)
		{
			try
			{
				// If this throws, the error is printed and itemDataNode stays null when passed to
				// gate.add below.
				itemDataNode = kolData.getTeamItemsDataNode();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			itemDataNode.invalidate();
		}
		gate.add(itemDataNode, new DataMgr.OnChanged<JSONArray>()
		{
			@Override
			public void onDataChanged(JSONArray data)
			{
				updateListView(data);
			}
		});
	}


	@Override
	public void activateItem(TeamItem item)
	{
		getAppTracker().sendAction("TeamAction", "ActivateItem", item.Name, 0);
		// The tracker gets the item name as label; the activation itself is keyed by myUserId and
		// the item id.
		kolData.activateItem(myUserId, item.ItemId, this);
	}

	@Override
	public void ItemActivatedCompleted()
	{
		// All four nodes are invalidated once activation finishes, including the item list shown
		// here.
		kolData.teamNode.invalidate();
		kolData.teamDataNode.invalidate();
		kolData.playersNode.invalidate();
		itemDataNode.invalidate();
	}
}
