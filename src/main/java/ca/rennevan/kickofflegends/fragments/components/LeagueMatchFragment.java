/*
 * Lists a league's matches, taking one of two data paths. When the league shown is the user's own
 * league (currentLeagueId equals myLeagueId), it loads the user's team's matches as raw JSON and
 * shows them in a MatchAdapter, with the next unfinished game flagged. For any other league, it
 * loads that league's matches for one day, already parsed into MatchResult objects, and shows them
 * in a ResultAdapter. The arguments bundle is read in onCreate, and onResume picks the node and
 * its listener. Each update installs a new adapter on the same ListView.
 */
package ca.rennevan.kickofflegends.fragments.components;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.adapters.MatchAdapter;
import ca.rennevan.kickofflegends.adapters.ResultAdapter;
import ca.rennevan.kickofflegends.fragments.bases.KolBaseFragment;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.MatchResult;
import ca.rennevan.kickofflegends.tools.DataMgr;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class LeagueMatchFragment extends KolBaseFragment
        implements MatchAdapter.ActionInterface, ResultAdapter.ActionInterface {
    // the fragment initialization parameters
    private static final String MY_TEAM_ID    = "my_team_id";
    /**
     * The extra key compared with LEAGUE_ID in onResume; that comparison selects which node is
     * allocated and which update method runs.
     */
    private static final String MY_LEAGUE_ID  = "my_league_id";
    private static final String LEAGUE_ID     = "league_id";
    private static final String LEAGUE_NAME   = "league_name";
    private static final String LEAGUE_TEAMS  = "league_teams";
    private static final String LEAGUE_DAY    = "league_day";
    private static final String LEAGUE_SEASON = "league_season";

    /**
     * Only one of these two nodes is allocated per resume; the other keeps whatever value it had
     * before, or null.
     */
    private KolData.SimpleJSONArrayNode todaysMatchesNode;
    private KolData.LeaguesMatchNode leagueMatchesNode;

    private int currentLeagueId;
    private String currentLeagueName;
    private Integer currentLeagueSeason;
    private Integer currentLeagueTeams;
    private Integer currentLeagueDay;
    private Integer teamId;

    private KolData.MeNode meNode;

    /**
     * Overwritten in onCreate from the arguments; getInt gives 0 when the key is absent, so a
     * league whose id is 0 would then be treated as the user's own league.
     */
    private int myLeagueId = 0;

    private ListView leagueMatchList;

    private View rootView;



    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment LeagueMatchFragment.
     */
    public static LeagueMatchFragment newInstance(Integer myLeagueId,
                                                  Integer leagueId,
                                                  String leagueName,
                                                  Integer leagueTeams,
                                                  Integer day,
                                                  Integer leagueSeason,
                                                  Integer teamId) {

        // Integer arguments are unboxed by putInt, so a null one throws NullPointerException
        // before the fragment is returned.
        LeagueMatchFragment fragment = new LeagueMatchFragment();
        Bundle args = new Bundle();
        args.putInt(LEAGUE_ID, leagueId);
        args.putString(LEAGUE_NAME, leagueName);
        args.putInt(LEAGUE_TEAMS, leagueTeams);
        args.putInt(LEAGUE_SEASON, leagueSeason);
        args.putInt(LEAGUE_DAY, day);
        args.putInt(MY_TEAM_ID, teamId);
        args.putInt(MY_LEAGUE_ID, myLeagueId);
        fragment.setArguments(args);
        return fragment;
    }

    public LeagueMatchFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setTitle(R.string.TEMPLATE_PARTIALS_TOOLBAR_LEAGUES);
        setStatus("leagues");
        getAppTracker().sendScreenName("LeagueMatchList");
        // getArguments must be non-null, which holds when the fragment comes from newInstance or a
        // buildParams bundle.
        Bundle args = getArguments();
        currentLeagueId = args.getInt(LEAGUE_ID);
        currentLeagueName = args.getString(LEAGUE_NAME);
        currentLeagueSeason = args.getInt(LEAGUE_SEASON);
        currentLeagueTeams = args.getInt(LEAGUE_TEAMS);
        currentLeagueDay = args.getInt(LEAGUE_DAY);
        teamId = args.getInt(MY_TEAM_ID);
        myLeagueId = args.getInt(MY_LEAGUE_ID);
    }

    /**
     * Same seven keys as newInstance, returned without a fragment; both must stay in step with the
     * reads in onCreate.
     */
    public static Bundle buildParams(Integer myLeagueId,
                                     Integer leagueId,
                                     String leagueName,
                                     Integer leagueTeams,
                                     Integer day,
                                     Integer leagueSeason,
                                     Integer teamId) {

        Bundle args = new Bundle();
        args.putInt(LEAGUE_ID, leagueId);
        args.putString(LEAGUE_NAME, leagueName);
        args.putInt(LEAGUE_TEAMS, leagueTeams);
        args.putInt(LEAGUE_SEASON, leagueSeason);
        args.putInt(LEAGUE_DAY, day);
        args.putInt(MY_TEAM_ID, teamId);
        args.putInt(MY_LEAGUE_ID, myLeagueId);

        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_league_matches, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().setTitle(R.string.TEMPLATE_PARTIALS_TOOLBAR_LEAGUES);
        setStatus("leagues");
        getAppTracker().sendScreenName("LeagueMatchList");


        try {
            // Own league: matches are fetched by team id as a JSONArray. Other league: matches are
            // fetched by league id and day. The same test is repeated below, so each listener is
            // attached to the node allocated here.
            if (currentLeagueId == myLeagueId) {
                todaysMatchesNode = kolData.allocLeagueMatchByTeamNode(teamId);
            }
            else {
                leagueMatchesNode = kolData.allocLeagueMatchByLeagueNode(currentLeagueId, currentLeagueDay);
            }

            if (currentLeagueId == myLeagueId) {
                dataListeners.add(todaysMatchesNode.addListener(
                        new DataMgr.OnChanged<JSONArray>() {
                            @Override
                            public void onDataChanged(JSONArray response) {
                                // The team path parses the JSON itself, because it also has to
                                // find the next game.
                                updateMyLeagueMatchList(response);
                            }
                        }));
            }
            else {
                dataListeners.add(leagueMatchesNode.addListener(
                        new DataMgr.OnChanged<ArrayList<MatchResult>>() {
                            @Override
                            public void onDataChanged(ArrayList<MatchResult> response) {
                                // The league path receives MatchResult objects that are already
                                // built and only lists them.
                                updateLeagueMatchList(response);
                            }
                        }));
            }
        }
        catch (Exception ex) {
            // A failure in either branch is only printed, and the list is left as it was.
            ex.printStackTrace();
        }
    }


    private void updateMyLeagueMatchList(JSONArray jsonData) {
        // A new empty list and MatchAdapter are made on every update and replace the previous
        // adapter, so no rows carry over from an earlier notification.
        ArrayList<MatchResult> matches = new ArrayList<>();
        MatchAdapter adapter = new MatchAdapter(
                getActivity(), teamId, -1, matches, getTeamActionListener(), this);

        leagueMatchList = (ListView) rootView.findViewById(R.id.matchlist);
        leagueMatchList.setAdapter(adapter);

        // The adapter read back is the one just installed; clear leaves it empty before the loop
        // fills it.
        MatchAdapter listAdapter = (MatchAdapter) leagueMatchList.getAdapter();
        listAdapter.clear();
        MatchResult nextGame = null;
        for (int i = 0; i < jsonData.length(); i++) {
            try {
                MatchResult matchResult =
                    MatchResult.fromJSONObject(jsonData.getJSONObject(i));

                // The next game is the unfinished match of teamId, home or away, with the lowest
                // Id. Unfinished matches 40 and 37 flag 37.
                if ((matchResult.Hometeam.Teamid.equals(teamId) || matchResult.Awayteam.Teamid.equals(teamId))
                        && !matchResult.isEnded()) {
                    // Strict less-than keeps the first match seen if two candidates share an id.
                    if (nextGame == null || matchResult.Id < nextGame.Id) {
                        nextGame = matchResult;
                    }
                }
                // Every parsed match is listed, not only those of teamId; a match that fails to
                // parse is logged and skipped while the loop goes on.
                listAdapter.add(matchResult);
            } catch (JSONException e) {
                Log.d("RenneVan", "That didn't work...");
                e.printStackTrace();
            }
        }

        if (nextGame != null) {
            // At most one match is flagged; when teamId has no unfinished match, none is.
            nextGame.setNextGame(true);
        }

        listAdapter.notifyDataSetChanged();
    }

    private void updateLeagueMatchList(ArrayList<MatchResult> matchResults) {
        // teamId fills both team positions, which LiveMatchListFragment fills with myTeamId and
        // curTeamId separately; the adapter starts from a new empty list.
        ResultAdapter adapter = new ResultAdapter(
                getActivity(),
                teamId,
                teamId,
                false,
                new ArrayList<MatchResult>(),
                getTeamActionListener(),
                this);

        leagueMatchList = (ListView) rootView.findViewById(R.id.matchlist);
        leagueMatchList.setAdapter(adapter);
        // The adapter is new, so clear has nothing to remove; rows come only from matchResults.
        adapter.clear();

        // Results keep the order the node delivered them in, and no next-game flag is set on this
        // path.
        for (MatchResult score : matchResults) {
            adapter.add(score);
        }

        adapter.notifyDataSetChanged();
    }
}
