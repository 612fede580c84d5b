/*
 * Shows a league's ranking table of LeagueTeam rows. The arguments bundle from newInstance or
 * buildParams is read in onCreate. Unlike the match list, onCreateView creates one empty
 * LeagueRankAdapter and installs it once. On each resume the fragment fetches the ranking node for
 * currentLeagueId and registers a listener; updateRankList then clears that same adapter and
 * refills it from each JSONArray it receives.
 */
package ca.rennevan.kickofflegends.fragments.components;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.adapters.LeagueRankAdapter;
import ca.rennevan.kickofflegends.fragments.bases.KolBaseFragment;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.LeagueTeam;
import ca.rennevan.kickofflegends.tools.DataMgr;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class LeagueRankFragment extends KolBaseFragment {
    // the fragment initialization parameters
    private static final String MY_TEAM_ID    = "my_team_id";
    private static final String LEAGUE_ID     = "league_id";
    private static final String LEAGUE_NAME   = "league_name";
    private static final String LEAGUE_TEAMS  = "league_teams";
    private static final String LEAGUE_DAY    = "league_day";
    private static final String LEAGUE_SEASON = "league_season";
    /**
     * Extra key that only this fragment among the league screens writes; onCreate reads it into
     * currentLeagueLevel.
     */
    private static final String LEAGUE_LEVEL  = "league_level";

    private KolData.SimpleJSONArrayNode leagueRankingNode;

    private int currentLeagueId;
    private String currentLeagueName;
    private Integer currentLeagueSeason;
    private Integer currentLeagueTeams;
    private Integer currentLeagueDay;
    private Integer currentLeagueLevel;
    private Integer teamId;

    private ListView leagueRankList;

    private View rootView;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment LeagueRankFragment.
     */
    public static LeagueRankFragment newInstance(Integer leagueId,
                                                 String leagueName,
                                                 Integer leagueTeams,
                                                 Integer day,
                                                 Integer leagueSeason,
                                                 Integer leagueLevel,
                                                 Integer teamId) {

        // putInt unboxes each Integer argument, so a null one throws NullPointerException;
        // leagueName may be null.
        LeagueRankFragment fragment = new LeagueRankFragment();
        Bundle args = new Bundle();
        args.putInt(LEAGUE_ID, leagueId);
        args.putString(LEAGUE_NAME, leagueName);
        args.putInt(LEAGUE_TEAMS, leagueTeams);
        args.putInt(LEAGUE_SEASON, leagueSeason);
        args.putInt(LEAGUE_DAY, day);
        args.putInt(LEAGUE_LEVEL, leagueLevel);
        args.putInt(MY_TEAM_ID, teamId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Writes the same seven keys as newInstance, including LEAGUE_LEVEL, and returns only the
     * bundle.
     */
    public static Bundle buildParams(Integer leagueId,
                                     String leagueName,
                                     Integer leagueTeams,
                                     Integer day,
                                     Integer leagueSeason,
                                     Integer leagueLevel,
                                     Integer teamId) {

        Bundle args = new Bundle();
        args.putInt(LEAGUE_ID, leagueId);
        args.putString(LEAGUE_NAME, leagueName);
        args.putInt(LEAGUE_TEAMS, leagueTeams);
        args.putInt(LEAGUE_SEASON, leagueSeason);
        args.putInt(LEAGUE_DAY, day);
        args.putInt(LEAGUE_LEVEL, leagueLevel);
        args.putInt(MY_TEAM_ID, teamId);

        return args;
    }

    public LeagueRankFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This title lasts only until onResume, which replaces it with the leagues title.
        getActivity().setTitle(R.string.TEMPLATE_PARTIALS_TEAM_VIEW_TITLE);
        // getArguments must be non-null here, as it is for fragments made through newInstance or
        // given a buildParams bundle.
        Bundle args = getArguments();
        currentLeagueId = args.getInt(LEAGUE_ID);
        currentLeagueName = args.getString(LEAGUE_NAME);
        currentLeagueSeason = args.getInt(LEAGUE_SEASON);
        currentLeagueTeams = args.getInt(LEAGUE_TEAMS);
        currentLeagueDay = args.getInt(LEAGUE_DAY);
        currentLeagueLevel = args.getInt(LEAGUE_LEVEL);
        teamId = args.getInt(MY_TEAM_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_league_ranking, container, false);

        // The adapter is created once, with an empty list; updateRankList finds it again through
        // leagueRankList, so onCreateView must run before any ranking data arrives.
        ArrayList<LeagueTeam> leagueTeams = new ArrayList<>();
        LeagueRankAdapter adapter = new LeagueRankAdapter(
                getActivity(), teamId, leagueTeams, getTeamActionListener());

        leagueRankList = (ListView) rootView.findViewById(R.id.leagueRankList);
        leagueRankList.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().setTitle(R.string.TEMPLATE_PARTIALS_TOOLBAR_LEAGUES);
        setStatus("leagues");
        getAppTracker().sendScreenName("LeagueRanking");


        try {
            // The node is fetched for currentLeagueId on each resume, and another listener is
            // added to it.
            leagueRankingNode = kolData.getLeagueRankingDataNode(currentLeagueId);

            dataListeners.add(leagueRankingNode.addListener(
                    new DataMgr.OnChanged<JSONArray>() {
                        @Override
                        public void onDataChanged(JSONArray response) {
                            updateRankList(response);
                        }
            }));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void updateRankList(JSONArray jsonData) {
        // Clearing first makes each notification replace the rows instead of appending to them.
        LeagueRankAdapter adapter = (LeagueRankAdapter) leagueRankList.getAdapter();
        adapter.clear();
        // A null payload is treated as an empty array, so the list is shown empty instead of
        // throwing on length.
        if (jsonData == null) {
            jsonData = new JSONArray();
        }
        for (int i = 0; i < jsonData.length(); i++) {
            try {
                LeagueTeam leagueTeam = LeagueTeam.fromJSONObject(
                        jsonData.getJSONObject(i));
                // A row that fails to parse is logged and skipped; the remaining teams are still
                // added in array order.
                adapter.add(leagueTeam);
            } catch (JSONException e) {
                Log.d("RenneVan", "That didn't work...");
                e.printStackTrace();
            }
        }

        // The view is told to redraw only once, after all rows are added.
        adapter.notifyDataSetChanged();
    }
}
