/*
 * Lists the past matches of one team and opens a match's result when its row is tapped. Two team
 * ids come in through the arguments bundle and are read in onCreate. onCreateView builds a
 * MatchAdapter over an empty list, and onResume allocates a previous-match node for the selected
 * team. That node's listener rebuilds the adapter contents on each update. A curTeamId of -1
 * selects the player's own team.
 */
package ca.rennevan.kickofflegends.fragments.components;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.adapters.MatchAdapter;
import ca.rennevan.kickofflegends.fragments.bases.KolBaseFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.MatchResultFragment;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.MatchResult;
import ca.rennevan.kickofflegends.tools.DataMgr;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists the previous matches of a team.
 */
public class MatchListFragment extends KolBaseFragment {

    /**
     * Argument keys shared by buildParams and onCreate.
     */
    private static final String MY_TEAM_ID = "my_team_id";
    private static final String CUR_TEAM_ID = "cur_team_id";

    /**
     * Stays 0 when the fragment has no arguments.
     */
    private int myTeamId;

    /**
     * -1 makes onResume load myTeamId's matches instead.
     */
    private int curTeamId;

    private LinearLayout rootView;

    private ListView listView;

    /**
     * The same list object is given to MatchAdapter, and row clicks read the tapped match from it
     * by position.
     */
    private ArrayList<MatchResult> matches;

    /**
     * Node allocated for the chosen team on each resume; its listener handle goes into
     * dataListeners.
     */
    private KolData.SimpleJSONArrayNode matchListNode;

    /**
     * Packs both ids under the keys that onCreate reads back.
     */
    public static Bundle buildParams(final int myTeamId, final int curTeamId) {
        final Bundle bundle = new Bundle();
        bundle.putInt(MY_TEAM_ID, myTeamId);
        bundle.putInt(CUR_TEAM_ID, curTeamId);
        return bundle;
    }

    public static MatchListFragment newInstance(final int myTeamId, final int curTeamId) {
        final MatchListFragment fragment = new MatchListFragment();
        fragment.setArguments(buildParams(myTeamId, curTeamId));
        return fragment;
    }

    /**
     * Only the essential part of the initialization (ie. only long process should be handled in OnResume)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle bundle = getArguments();
        // Without arguments both ids keep their default of 0.
        if (bundle != null) {
            myTeamId = bundle.getInt(MY_TEAM_ID);
            curTeamId = bundle.getInt(CUR_TEAM_ID);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        rootView = (LinearLayout) inflater.inflate(R.layout.matchlist, container, false);
        listView = (ListView) rootView.findViewById(R.id.matchlist);

        // A fresh empty list for each created view; rows appear only after the node listener fills
        // the adapter.
        matches = new ArrayList<MatchResult>();
        // The adapter receives both ids, the match list, and the base class's team action
        // listener.
        final MatchAdapter adapter = new MatchAdapter(getActivity(), myTeamId, curTeamId, matches, getTeamActionListener(), null);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
                final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // The container content is replaced by the result of the tapped match, and the
                // transaction is pushed on the back stack so back returns to this list.
                transaction.replace(R.id.main_fragment_container, MatchResultFragment.newInstance(myTeamId, curTeamId, matches.get(position).Id));
                transaction.addToBackStack("MatchResultFragment");
                transaction.commit();
            }
        });

        return rootView;
    }

    /**
     * Where we init and build all our temporary data and listeners.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Any exception during allocation is only logged, and in that case no listener is
        // registered for this resume.
        try {
            // With curTeamId 12 the node holds team 12's matches; with -1 it falls back to
            // myTeamId.
            if (curTeamId != -1) {
                matchListNode = kolData.allocPreviousMatchByTeamNode(curTeamId, 50);
            } else {
                matchListNode = kolData.allocPreviousMatchByTeamNode(myTeamId, 50);
            }
            dataListeners.add(matchListNode.addListener(new DataMgr.OnChanged<JSONArray>() {
                @Override
                public void onDataChanged(final JSONArray data) {
                    updateMatchList(data);
                }
            }));
        } catch (final Exception e) {
            e.printStackTrace();
        }

    }

    private void updateMatchList(final JSONArray matchList) {
        final MatchAdapter adapter = (MatchAdapter) listView.getAdapter();
        // The adapter is cleared first, so each update replaces the whole list instead of
        // appending to it.
        adapter.clear();
        for (int i = 0; i < matchList.length(); i++) {
            try {
                // An entry that fails to parse is logged and skipped, and the remaining entries
                // are still added.
                adapter.add(MatchResult.fromJSONObject(matchList.getJSONObject(i)));
            } catch (final JSONException e) {
                Log.d("RenneVan", "That didn't work...");
                e.printStackTrace();
            }
        }
        // The view is notified once, after the loop has finished.
        adapter.notifyDataSetChanged();
    }
}
