/*
 * Shows the result of one match, found by its id among a team's previous matches. onResume
 * allocates a node of previous matches for the viewed team, or for the user's own team when
 * curTeamId is -1. The node's listener scans the returned array for matchId and, when it finds the
 * match, replaces the single row in the GridView's ResultAdapter. allocFooter shows the viewed
 * team's footer only when such a team is set.
 */
package ca.rennevan.kickofflegends.fragments.maincontents;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.adapters.ResultAdapter;
import ca.rennevan.kickofflegends.fragments.bases.KolMainContentFragment;
import ca.rennevan.kickofflegends.fragments.components.OtherTeamFooterFragment;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.MatchResult;
import ca.rennevan.kickofflegends.tools.DataMgr;

import java.util.ArrayList;

import org.json.JSONArray;

public class MatchResultFragment extends KolMainContentFragment implements ResultAdapter.ActionInterface {
    /**
     * Argument keys written in newInstance and read in onCreate.
     */
    private static final String ARG_CUR_TEAM_ID = "cur_team_id";
    private static final String ARG_MY_TEAM_ID = "my_team_id";
    private static final String ARG_MATCH_ID = "match_id";
    /**
     * Team whose matches are searched; -1 selects the user's own team and also suppresses the
     * footer.
     */
    private int curTeamId;
    private MatchResult matchData;
    private GridView matchDetailTableView;
    private KolData.SimpleJSONArrayNode matchesNode;
    private int matchId;
    private int myTeamId;

    public static MatchResultFragment newInstance(int myTeamId, int curTeamId, int matchId) {
        MatchResultFragment fragment = new MatchResultFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MY_TEAM_ID, myTeamId);
        args.putInt(ARG_CUR_TEAM_ID, curTeamId);
        args.putInt(ARG_MATCH_ID, matchId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            myTeamId = args.getInt(ARG_MY_TEAM_ID);
            curTeamId = args.getInt(ARG_CUR_TEAM_ID);
            matchId = args.getInt(ARG_MATCH_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout rootview = (LinearLayout) inflater.inflate(R.layout.fragment_match_result, container, false);
        matchDetailTableView = (GridView) rootview.findViewById(R.id.matchDetailView);
        matchDetailTableView.setVisibility(View.VISIBLE);

        ArrayList<MatchResult> data = new ArrayList<>();
        // The adapter starts with an empty list and later holds the one MatchResult; this fragment
        // is passed as its ActionInterface.
        ResultAdapter adapter = new ResultAdapter(getActivity(), myTeamId, curTeamId, true, data, getTeamActionListener(), this);
        matchDetailTableView.setAdapter(adapter);

        return rootview;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.TEMPLATE_PARTIALS_TOOLBAR_PREVIOUS_FIXTURES);

        try {
            // The node is created once and kept across resumes, while each resume adds a new
            // listener to it and records that listener in dataListeners.
            if (matchesNode == null) {
                // With curTeamId -1 the user's own team's matches are loaded instead of another
                // team's, with the same argument of 50.
                if (curTeamId == -1) {
                    matchesNode = kolData.allocPreviousMatchByTeamNode(myTeamId, 50);
                } else {
                    matchesNode = kolData.allocPreviousMatchByTeamNode(curTeamId, 50);
                }
            }

            dataListeners.add(matchesNode.addListener(new DataMgr.OnChanged<JSONArray>() {
                @Override
                public void onDataChanged(JSONArray data) {
                    // buildMatchData returns null when no entry has this id, and in that case the
                    // grid is left unchanged.
                    matchData = buildMatchData(data);
                    if (matchData != null) {
                        updateMatch();
                    }
                }
            }));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private MatchResult buildMatchData(JSONArray result) {
        try {
            // Linear scan that returns the first match. For example, with matchId 7 and ids [3, 7,
            // 9], the second object is converted and returned. If an element lacks an int "id",
            // the exception ends the scan and null is returned.
            for (int i = 0; i < result.length(); i++) {
                if (result.getJSONObject(i).getInt("id") == matchId) {
                    return MatchResult.fromJSONObject(result.getJSONObject(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void updateMatch() {
        ResultAdapter adapter = (ResultAdapter) matchDetailTableView.getAdapter();
        // Clearing first keeps the grid at this one result even when the listener fires again.
        adapter.clear();
        adapter.add(matchData);
    }

    @Override
    protected Fragment allocFooter() {
        // Mirrors onResume: when the own team is shown, no other-team footer is created.
        if (curTeamId == -1)
            return null;

        return OtherTeamFooterFragment.newInstance(curTeamId);
    }

}
