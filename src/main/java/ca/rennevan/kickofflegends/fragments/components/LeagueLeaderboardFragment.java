/*
 * Shows one league's five stat leaders (scorer, passer, tackler, bully and goalie), each as a
 * name, team, stat and avatar. The fragment's settings travel in an arguments bundle made by
 * newInstance or buildParams, and onCreate copies them into fields. onCreateView inflates the
 * layout and keeps rootView, whose child views buildLeaderboard later looks up. On every resume
 * the fragment allocates the leaders node for currentLeagueId and registers a listener. Each JSON
 * object that listener receives is parsed into a LeagueLeaderboard and written into the five rows,
 * or the block is hidden when there is no scorer.
 */
package ca.rennevan.kickofflegends.fragments.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.adapters.MatchAdapter;
import ca.rennevan.kickofflegends.fragments.bases.KolBaseFragment;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.LeagueLeaderboard;
import ca.rennevan.kickofflegends.models.MatchResult;
import ca.rennevan.kickofflegends.tools.ContextHelper;
import ca.rennevan.kickofflegends.tools.DataMgr;

import java.util.ArrayList;

import org.json.JSONObject;

public class LeagueLeaderboardFragment extends KolBaseFragment
        implements MatchAdapter.ActionInterface {
    // the fragment initialization parameters
    private static final String MY_TEAM_ID        = "my_team_id";
    /**
     * Bundle keys shared by newInstance, buildParams and onCreate; a key written under one name
     * and read under another would not fail, since getInt then returns 0 and getString returns
     * null.
     */
    private static final String LEAGUE_ID         = "league_id";
    private static final String LEAGUE_NAME       = "league_name";
    private static final String LEAGUE_TEAMS      = "league_teams";
    private static final String LEAGUE_DAY        = "league_day";
    private static final String LEAGUE_SEASON     = "league_season";

    /**
     * Replaced on each onResume by a freshly allocated node for currentLeagueId; the listener
     * added to it is what drives buildLeaderboard.
     */
    private KolData.SimpleJSONObjectNode leagueLeaderNode;

    private int currentLeagueId;
    private String currentLeagueName;
    /**
     * Boxed from the int that getInt returns in onCreate, so these are never null once onCreate
     * has run, even when a key was absent (they then hold 0).
     */
    private Integer currentLeagueSeason;
    private Integer currentLeagueTeams;
    private Integer currentLeagueDay;
    private Integer teamId;

    private int myLeagueId = 0;

    private ListView leagueMatchList;

    private ArrayList<MatchResult> matches;
    private View rootView;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment LeagueLeaderboardFragment.
     */
    public static LeagueLeaderboardFragment newInstance(Integer leagueId,
                                                        String leagueName,
                                                        Integer leagueTeams,
                                                        Integer day,
                                                        Integer leagueSeason,
                                                        Integer teamId) {

        // Bundle.putInt takes a primitive int, so each Integer argument is unboxed here and a null
        // leagueId, leagueTeams, day, leagueSeason or teamId throws NullPointerException;
        // leagueName may be null.
        LeagueLeaderboardFragment fragment = new LeagueLeaderboardFragment();
        Bundle args = new Bundle();
        args.putInt(LEAGUE_ID, leagueId);
        args.putString(LEAGUE_NAME, leagueName);
        args.putInt(LEAGUE_TEAMS, leagueTeams);
        args.putInt(LEAGUE_SEASON, leagueSeason);
        args.putInt(LEAGUE_DAY, day);
        args.putInt(MY_TEAM_ID, teamId);
        fragment.setArguments(args);
        return fragment;
    }

    public LeagueLeaderboardFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setTitle(R.string.TEMPLATE_PARTIALS_TOOLBAR_LEAGUES);
        setStatus("leagues");
        getAppTracker().sendScreenName("LeagueLeaderboard");
        // getArguments must not be null here, so the fragment has to be created through
        // newInstance or given a buildParams bundle before it is attached.
        Bundle args = getArguments();
        currentLeagueId = args.getInt(LEAGUE_ID);
        currentLeagueName = args.getString(LEAGUE_NAME);
        currentLeagueSeason = args.getInt(LEAGUE_SEASON);
        currentLeagueTeams = args.getInt(LEAGUE_TEAMS);
        currentLeagueDay = args.getInt(LEAGUE_DAY);
        teamId = args.getInt(MY_TEAM_ID);
    }

    /**
     * Writes the same six keys as newInstance but returns only the bundle; the two methods and
     * onCreate must keep the same key set, and the same unboxing rule applies to null arguments.
     */
    public static Bundle buildParams(Integer leagueId,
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

        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the returned view is attached by the fragment machinery;
        // rootView is kept so that buildLeaderboard, called later from the data listener, can find
        // the row views.
        rootView = inflater.inflate(R.layout.fragment_league_leaderboard, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().setTitle(R.string.TEMPLATE_PARTIALS_TOOLBAR_LEAGUES);
        setStatus("leagues");
        getAppTracker().sendScreenName("LeagueLeaderboard");


        // A new node is allocated and another listener added on every resume, and the returned
        // registration is stored in dataListeners; any exception while allocating or registering
        // is only printed, and the screen then stays unfilled.
        try {
            leagueLeaderNode = kolData.allocLeagueLeaders(currentLeagueId);
            dataListeners.add(leagueLeaderNode.addListener(
                    new DataMgr.OnChanged<JSONObject>() {
                        @Override
                        public void onDataChanged(JSONObject response) {
                            // Called with each JSON object the node reports, so the rows are
                            // rewritten on every change rather than only once.
                            buildLeaderboard(response);
                        }
            }));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void buildLeaderboard(JSONObject leaderboardJSON) {
        // Views are looked up again on each call; the five rows use ids suffixed 0 to 4 in the
        // order scorer, passer, tackler, bully, goalie, as the comments below mark.
        LinearLayout leaderboardLayout = (LinearLayout)rootView.findViewById(R.id.leaderboardLayout);

        //scorer
        TextView scorerName = (TextView)rootView.findViewById(R.id.name0);
        TextView scorerTeam = (TextView)rootView.findViewById(R.id.team0);
        TextView scorerStat = (TextView)rootView.findViewById(R.id.stat0);
        ImageView scorerAvatar = (ImageView)rootView.findViewById(R.id.avatar0);

        //passer
        TextView passerName = (TextView)rootView.findViewById(R.id.name1);
        TextView passerTeam = (TextView)rootView.findViewById(R.id.team1);
        TextView passerStat = (TextView)rootView.findViewById(R.id.stat1);
        ImageView passerAvatar = (ImageView)rootView.findViewById(R.id.avatar1);

        //tackler
        TextView tacklerName = (TextView)rootView.findViewById(R.id.name2);
        TextView tacklerTeam = (TextView)rootView.findViewById(R.id.team2);
        TextView tacklerStat = (TextView)rootView.findViewById(R.id.stat2);
        ImageView tacklerAvatar = (ImageView)rootView.findViewById(R.id.avatar2);

        //bully
        TextView bullyName = (TextView)rootView.findViewById(R.id.name3);
        TextView bullyTeam = (TextView)rootView.findViewById(R.id.team3);
        TextView bullyStat = (TextView)rootView.findViewById(R.id.stat3);
        ImageView bullyAvatar = (ImageView)rootView.findViewById(R.id.avatar3);

        //Goalie
        TextView goalieName = (TextView)rootView.findViewById(R.id.name4);
        TextView goalieTeam = (TextView)rootView.findViewById(R.id.team4);
        TextView goalieStat = (TextView)rootView.findViewById(R.id.stat4);
        ImageView goalieAvatar = (ImageView)rootView.findViewById(R.id.avatar4);

        try {

            // Parsing and every getString share this one try, so a missing key stops at that
            // point, leaving the rows already written filled and the rest unchanged.
            LeagueLeaderboard leagueLeaderboard = LeagueLeaderboard.fromJSONObject(leaderboardJSON);

            // The scorer alone decides the whole block: with a scorer, all five rows are read and
            // filled; without one, the layout is hidden.
            if (leagueLeaderboard.Scorer != null) {
                scorerName.setText(leagueLeaderboard.Scorer.getString("player_name"));
                scorerTeam.setText(leagueLeaderboard.Scorer.getString("team_name"));
                scorerStat.setText(leagueLeaderboard.Scorer.getString("stat"));
                // The drawable name is "player" plus the avatar file name minus its last four
                // characters; for example, an avatar of 12.png yields player12. A name shorter
                // than four characters makes substring throw, which the catch below handles.
                scorerAvatar.setImageResource(ContextHelper.getDrawableIdFromName(
                        getActivity(), "player" + leagueLeaderboard.Scorer.getString("player_avatar").substring(0, leagueLeaderboard.Scorer.getString("player_avatar").length() - 4)));

                passerName.setText(leagueLeaderboard.Passer.getString("player_name"));
                passerTeam.setText(leagueLeaderboard.Passer.getString("team_name"));
                passerStat.setText(leagueLeaderboard.Passer.getString("stat"));
                passerAvatar.setImageResource(ContextHelper.getDrawableIdFromName(
                        getActivity(), "player" + leagueLeaderboard.Passer.getString("player_avatar").substring(0, leagueLeaderboard.Passer.getString("player_avatar").length() - 4)));

                tacklerName.setText(leagueLeaderboard.Tackler.getString("player_name"));
                tacklerTeam.setText(leagueLeaderboard.Tackler.getString("team_name"));
                tacklerStat.setText(leagueLeaderboard.Tackler.getString("stat"));
                tacklerAvatar.setImageResource(ContextHelper.getDrawableIdFromName(
                        getActivity(), "player" + leagueLeaderboard.Tackler.getString("player_avatar").substring(0, leagueLeaderboard.Tackler.getString("player_avatar").length() - 4)));

                bullyName.setText(leagueLeaderboard.Bully.getString("player_name"));
                bullyTeam.setText(leagueLeaderboard.Bully.getString("team_name"));
                bullyStat.setText(leagueLeaderboard.Bully.getString("stat"));
                bullyAvatar.setImageResource(ContextHelper.getDrawableIdFromName(
                        getActivity(), "player" + leagueLeaderboard.Bully.getString("player_avatar").substring(0, leagueLeaderboard.Bully.getString("player_avatar").length() - 4)));

                goalieName.setText(leagueLeaderboard.Goalie.getString("player_name"));
                goalieTeam.setText(leagueLeaderboard.Goalie.getString("team_name"));
                goalieStat.setText(leagueLeaderboard.Goalie.getString("stat"));
                goalieAvatar.setImageResource(ContextHelper.getDrawableIdFromName(
                        getActivity(), "player" + leagueLeaderboard.Goalie.getString("player_avatar").substring(0, leagueLeaderboard.Goalie.getString("player_avatar").length() - 4)));
            }
            else {
                // INVISIBLE keeps the layout's space, unlike GONE, so the surrounding views do not
                // move when the league has no leaders.
                leaderboardLayout.setVisibility(View.INVISIBLE);
            }

        } catch (Exception e) {
            // Errors from parsing, missing keys or drawable lookup are only printed; nothing is
            // shown to the user.
            e.printStackTrace();
        }
    }
}
