/*
 * Shows the current live matches in a ResultAdapter set up with two team ids, myTeamId and
 * curTeamId, taken from the arguments. newInstance builds its bundle through buildParams, so the
 * keys come from one place, and onCreate reads them only when arguments exist. onCreateView
 * installs one empty adapter. On each resume a listener on kolData's shared liveMatchesNode
 * replaces that adapter's contents with every list it receives.
 */
package ca.rennevan.kickofflegends.fragments.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.adapters.ResultAdapter;
import ca.rennevan.kickofflegends.fragments.bases.KolBaseFragment;
import ca.rennevan.kickofflegends.models.MatchResult;
import ca.rennevan.kickofflegends.tools.DataMgr;

import java.util.ArrayList;

public class LiveMatchListFragment extends KolBaseFragment
    implements ResultAdapter.ActionInterface {

    private static final String MY_TEAM_ID = "my_team_id";
    /**
     * Keys written by buildParams and read in onCreate.
     */
    private static final String CUR_TEAM_ID = "cur_team_id";

    private int myTeamId;
    private int curTeamId;

    private LinearLayout rootView;
    private ListView listView;

    /**
     * Builds the arguments bundle for this fragment.
     *
     * @param myTeamId Team's id.
     * @return The arguments for LiveMatchListFragment.
     */
    public static Bundle buildParams(int myTeamId, int curTeamId) {
        Bundle args = new Bundle();
        args.putInt(MY_TEAM_ID, myTeamId);
        args.putInt(CUR_TEAM_ID, curTeamId);
        return args;
    }

    public static LiveMatchListFragment newInstance(int myTeamId, int curTeamId) {
        LiveMatchListFragment fragment = new LiveMatchListFragment();
        // Going through buildParams keeps the keys newInstance writes identical to those onCreate
        // reads.
        fragment.setArguments(buildParams(myTeamId, curTeamId));
        return fragment;
    }

    public LiveMatchListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both team ids stay 0.
        if (getArguments() != null) {
            myTeamId = getArguments().getInt(MY_TEAM_ID);
            curTeamId = getArguments().getInt(CUR_TEAM_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = (LinearLayout) inflater.inflate(
                R.layout.livematchlist, container, false);

        // onCreate has already set myTeamId and curTeamId, so the adapter receives the values from
        // the arguments, or 0 for both when there were none.
        listView = (ListView) rootView.findViewById(R.id.livematchlist);

        // The adapter is created once and reused; updateLiveResult finds it again through
        // listView.
        ResultAdapter adapter = new ResultAdapter(
                getActivity(),
                myTeamId,
                curTeamId,
                false,
                new ArrayList<MatchResult>(),
                getTeamActionListener(),
                this);
        listView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title and status used here are the previous-fixtures ones, while the screen name
        // sent is "Live".
        getActivity().setTitle(R.string.TEMPLATE_PARTIALS_TOOLBAR_PREVIOUS_FIXTURES);
        setStatus("previous_fixtures");
        getAppTracker().sendScreenName("Live");

        // liveMatchesNode is a field of kolData rather than a node allocated for this fragment;
        // another listener is added to it on every resume.
        dataListeners.add(kolData.liveMatchesNode.addListener(
                new DataMgr.OnChanged<ArrayList<MatchResult>>() {
            @Override
            public void onDataChanged(ArrayList<MatchResult> response) {
                updateLiveResult(response);
            }
        }));
    }

    private void updateLiveResult(ArrayList<MatchResult> response) {
        ResultAdapter adapter = (ResultAdapter) listView.getAdapter();
        // clear followed by addAll replaces all rows with the latest list, in the order it was
        // delivered.
        adapter.clear();
        adapter.addAll(response);
        adapter.notifyDataSetChanged();
    }
}
