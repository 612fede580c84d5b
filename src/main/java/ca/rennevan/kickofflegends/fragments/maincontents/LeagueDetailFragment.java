/*
 * Shows one league in three tabs (today's matches, ranking and player leaderboard) plus a league
 * footer. newInstance packs the league's id, name, team count, day, season and level, together
 * with the caller's own league and team ids, into arguments. onCreate unpacks them into fields.
 * onCreateView passes subsets of those fields to each tab's buildParams, and allocFooter passes
 * another subset to the footer. A fixed title is set in onCreate and replaced by the league name
 * on every onResume.
 */
package ca.rennevan.kickofflegends.fragments.maincontents;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TabHost;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.fragments.bases.KolMainContentFragment;
import ca.rennevan.kickofflegends.fragments.components.LeagueFooterFragment;
import ca.rennevan.kickofflegends.fragments.components.LeagueLeaderboardFragment;
import ca.rennevan.kickofflegends.fragments.components.LeagueMatchFragment;
import ca.rennevan.kickofflegends.fragments.components.LeagueRankFragment;
import ca.rennevan.kickofflegends.models.KolData;

public class LeagueDetailFragment extends KolMainContentFragment {

    /**
     * Argument keys; each one is written in newInstance and read in onCreate under the same
     * string.
     */
    private static final String LEAGUE_ID = "league_id";
    private static final String LEAGUE_NAME = "league_name";
    private static final String LEAGUE_TEAMS = "league_teams";
    private static final String LEAGUE_DAY = "league_day";
    private static final String LEAGUE_SEASON = "league_season";
    private static final String LEAGUE_LEVEL = "league_level";
    private static final String MY_TEAM_ID = "my_team_id";
    private static final String MY_LEAGUE_ID = "my_league_id";

    private int currentLeagueId;
    private String currentLeagueName;
    private Integer currentLeagueSeason;
    private Integer currentLeagueTeams;
    private Integer currentLeagueDay;
    private Integer currentLeagueLevel;
    /**
     * Id of the league the user's own team plays in, as distinct from currentLeagueId, the league
     * being shown; only the match tab receives it.
     */
    private int myLeagueId = 0;
    private Integer teamId;
    private KolData.MeNode meNode;

    /**
     * None of the Integer parameters may be null, because putInt unboxes each one.
     */
    public static LeagueDetailFragment newInstance(Integer myLeagueId, Integer leagueId, String leagueName, Integer leagueTeams, Integer leagueDay, Integer leagueSeason, Integer leagueLevel, Integer myTeamId) {
        LeagueDetailFragment fragment = new LeagueDetailFragment();
        Bundle args = new Bundle();
        args.putInt(LEAGUE_ID, leagueId);
        args.putString(LEAGUE_NAME, leagueName);
        args.putInt(LEAGUE_TEAMS, leagueTeams);
        args.putInt(LEAGUE_SEASON, leagueSeason);
        args.putInt(LEAGUE_DAY, leagueDay);
        args.putInt(LEAGUE_LEVEL, leagueLevel);
        args.putInt(MY_TEAM_ID, myTeamId);
        args.putInt(MY_LEAGUE_ID, myLeagueId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fixed title shown until onResume sets the league name.
        getActivity().setTitle(R.string.TEMPLATE_PARTIALS_TEAM_VIEW_TITLE);

        // getArguments is used without a null check, so this fragment must be created through
        // newInstance.
        Bundle bundle = getArguments();
        currentLeagueId = bundle.getInt(LEAGUE_ID);
        currentLeagueName = bundle.getString(LEAGUE_NAME);
        // getInt returns 0 for a missing key, and that 0 is boxed into the Integer field.
        currentLeagueSeason = bundle.getInt(LEAGUE_SEASON);
        currentLeagueTeams = bundle.getInt(LEAGUE_TEAMS);
        currentLeagueDay = bundle.getInt(LEAGUE_DAY);
        currentLeagueLevel = bundle.getInt(LEAGUE_LEVEL);
        myLeagueId = bundle.getInt(MY_LEAGUE_ID);
        teamId = bundle.getInt(MY_TEAM_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.fragment_leaguedetails, container, false);

        FragmentTabHost tabs = (FragmentTabHost) layout.findViewById(R.id.tabs_widget);
        tabs.setup(getActivity(), this.getChildFragmentManager(), R.id.tab_content);

        TabHost.TabSpec spec = tabs.newTabSpec("league_matches").setIndicator(getString(R.string.TEMPLATE_PARTIALS_LEAGUE_TODAY_GAMES_TITLE));
        // Only the match tab gets myLeagueId, alongside the shown league's data and the team id.
        tabs.addTab(spec, LeagueMatchFragment.class, LeagueMatchFragment.buildParams(myLeagueId, currentLeagueId, currentLeagueName, currentLeagueTeams, currentLeagueDay, currentLeagueSeason, teamId));

        spec = tabs.newTabSpec("league_ranking").setIndicator(getString(R.string.TEMPLATE_PARTIALS_LEAGUE_RANKING_TITLE));
        // The rank tab is the only one given the league level.
        tabs.addTab(spec, LeagueRankFragment.class, LeagueRankFragment.buildParams(currentLeagueId, currentLeagueName, currentLeagueTeams, currentLeagueDay, currentLeagueSeason, currentLeagueLevel, teamId));

        spec = tabs.newTabSpec("league_leaderboard").setIndicator(getString(R.string.TEMPLATE_PARTIALS_LEAGUE_PLAYER_LEADERBORD_TITLE));
        tabs.addTab(spec, LeagueLeaderboardFragment.class, LeagueLeaderboardFragment.buildParams(currentLeagueId, currentLeagueName, currentLeagueTeams, currentLeagueDay, currentLeagueSeason, teamId));

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs after onCreate, so the league name replaces the fixed title each time the
        // screen comes back, for example when returning from the back stack.
        getActivity().setTitle(currentLeagueName);
        setStatus("leagues");
        getAppTracker().sendScreenName("LeagueDetails");
    }

    @Override
    protected Fragment allocFooter() {
        return LeagueFooterFragment.newInstance(teamId, currentLeagueName, currentLeagueId, currentLeagueDay, currentLeagueSeason, currentLeagueTeams);
    }
}
