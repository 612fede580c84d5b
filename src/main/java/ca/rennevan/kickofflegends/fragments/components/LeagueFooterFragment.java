/*
 * Footer for a league screen that shows the league's name, season, day and team count and drives a
 * single action button. newInstance stores the league values in the arguments bundle, and onCreate
 * reads them once. onResume resets the cached state and listens to the user's Me data. When the
 * user's league changes, it drops any old next-match node and, if the user is in this league,
 * allocates a next-game node whose payload sets nextLeagueGameId. updateActionButton then picks
 * the button from nextLeagueGameId, myGameCount and myMillions, checked in that order.
 */
package ca.rennevan.kickofflegends.fragments.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ca.rennevan.kickofflegends.GameScene;
import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.fragments.bases.KolBaseFragment;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.tools.DataMgr;
import ca.rennevan.kickofflegends.tools.Tools;

import org.json.JSONObject;

public class LeagueFooterFragment extends KolBaseFragment {

    private static final String PARM_TEAM_ID = "team_id" ;
    private static final String PARM_LEAGUE_ID = "league_id" ;
    private static final String PARM_LEAGUE_NAME = "league_name" ;
    private static final String PARM_LEAGUE_DAY = "league_day" ;
    private static final String PARM_LEAGUE_SEASON = "league_season" ;
    private static final String PARM_LEAGUE_TEAMS= "league_teams" ;
    /**
     * League id last seen in Me; null after a resume, so the next Me update goes through the
     * league-change branch.
     */
    private Integer currentMyLeagueId;
    private Integer currentLeagueId;
    private Integer currentTeamId;
    private Integer currentLeagueDay;
    private Integer currentLeagueSeason;
    private Integer currentLeagueTeams;
    private String  currentLeagueName;

    private View rootView;
    /**
     * Id of the next match in this league, or null when there is none or the user plays elsewhere.
     */
    private Integer nextLeagueGameId = null;

    /**
     * Kept so the listener can be removed with dataListeners.reset when the user's league changes.
     */
    private DataMgr.ListenerHandler nextLeagueMatchNodeListener;
    private KolData.SimpleJSONObjectNode nextLeagueMatchNode;
    private KolData.LeaguesNode leagueNode;
    private Integer myGameCount;
    private Integer myMillions;

    public static LeagueFooterFragment newInstance(int myTeamId, String leagueName, int leagueId, int leagueDay, int leagueseason, int leagueTeams)
    {
        LeagueFooterFragment fragment = new LeagueFooterFragment();

        Bundle args = new Bundle();
        args.putInt(PARM_TEAM_ID, myTeamId);
        args.putInt(PARM_LEAGUE_ID, leagueId);
        args.putString(PARM_LEAGUE_NAME, leagueName);
        args.putInt(PARM_LEAGUE_DAY, leagueDay);
        args.putInt(PARM_LEAGUE_SEASON, leagueseason);
        args.putInt(PARM_LEAGUE_TEAMS, leagueTeams);

        fragment.setArguments(args);

        return fragment;
    }

    public LeagueFooterFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        // Keys match those written in newInstance; Bundle.getInt returns 0 for a missing key, so
        // these boxed fields are never null.
        currentTeamId = b.getInt(PARM_TEAM_ID);
        currentLeagueId = b.getInt(PARM_LEAGUE_ID);
        currentLeagueName = b.getString(PARM_LEAGUE_NAME);
        currentLeagueDay = b.getInt(PARM_LEAGUE_DAY);
        currentLeagueSeason = b.getInt(PARM_LEAGUE_SEASON);
        currentLeagueTeams = b.getInt(PARM_LEAGUE_TEAMS);
        nextLeagueMatchNode = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_league_footer, container, false);
        setHasOptionsMenu(true);

        ((TextView)rootView.findViewById(R.id.leagueName)).setText(currentLeagueName);
        ((TextView)rootView.findViewById(R.id.leagueSeason)).setText(currentLeagueSeason.toString());
        ((TextView)rootView.findViewById(R.id.leagueDay)).setText(currentLeagueDay.toString());
        ((TextView)rootView.findViewById(R.id.leagueTeams)).setText(currentLeagueTeams.toString());

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        currentMyLeagueId = null; // forces the league check on the next data update.
        nextLeagueGameId = null; // the next-match node tells it again.
        nextLeagueMatchNodeListener = null;
        nextLeagueMatchNode = null;
        myMillions = myGameCount = 0;


        // The button stays hidden until the first Me update decides which action to offer.
        hideActionButton();

        dataListeners.add(kolData.me.addListener(new DataMgr.OnChanged<KolData.Me>() {
            @Override
            public void onDataChanged(KolData.Me item) {

                // Stored before the league check so that updateActionButton sees the new counts.
                myGameCount = item.getMyGameCount();
                myMillions = item.getMyMillions();

                Integer myLeagueId = item.getMyLeagueId();


                // Only a change of league rebuilds the next-match node; other Me updates just
                // refresh the button at the end.
                if( !Tools.equals( myLeagueId, currentMyLeagueId ) )
                {

                    if(nextLeagueMatchNode != null) // destroy non-null previous node/listener
                    {
                        dataListeners.reset(nextLeagueMatchNodeListener); //destroy listener.
                        nextLeagueMatchNode = null; //drop node reference
                        nextLeagueMatchNodeListener = null; // drop listener reference
                    }

                    currentMyLeagueId = myLeagueId;

                    // If the user has no league or belongs to a different one, there is no next
                    // match to offer.
                    if(
                            currentMyLeagueId == null
                                    ||
                                    !Tools.equals( currentMyLeagueId, currentLeagueId )
                            )
                    {
                        nextLeagueGameId = null;
                        updateActionButton();
                    }
                    else // my league
                    {
                        try
                        {

                            // If allocation or listener registration throws, the error is logged
                            // and the button falls back to the game-count and millions cases.
                            nextLeagueMatchNode = kolData.allocNextleagueGame(currentTeamId);
                            nextLeagueMatchNodeListener = nextLeagueMatchNode.addListener(new DataMgr.OnChanged<JSONObject>() {
                                @Override
                                public void onDataChanged(JSONObject result)
                                {
                                    if(result!= null)
                                    {
                                        // A missing or non-positive id means no match: {"id":0}
                                        // and {} both give null, while {"id":42} gives 42.
                                        int gameId = result.optInt("id", -1);
                                        nextLeagueGameId = gameId > 0 ? gameId : null;
                                    }
                                    else
                                    {
                                        nextLeagueGameId = null;
                                    }
                                    updateActionButton();
                                }
                            }); // create new node & listener
                            dataListeners.add(nextLeagueMatchNodeListener); // add listener so it auto-dies with fragment.


                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                }
                // Runs on every Me update, so a change in game count or millions updates the
                // button even when the league is unchanged.
                updateActionButton();
            }

        }));
    }

    private void hideActionButton()
    {
        Button bt;
        bt = (Button) rootView.findViewById(R.id.leagueBt);
        bt.setVisibility(View.INVISIBLE);
        bt.setOnClickListener(null); // purge previous listener.
    }

    /**
     * Replaces the button's text, click handler and enabled state, and makes it visible.
     */
    private void setActionButton( int buttonTextResId, boolean enabled, View.OnClickListener listener )
    {
        Button bt;

        bt = (Button) rootView.findViewById(R.id.leagueBt);
        bt.setText(getString(buttonTextResId));
        bt.setOnClickListener(listener);
        bt.setEnabled(enabled);
        bt.setVisibility(View.VISIBLE);
    }

    /**
     * Priority order: hide only when the user is outside this league and canJoinLeague is true,
     * then the next league game, then a regular game while myGameCount > 0, and otherwise
     * replenish. Example: a user in this league with no next match, 0 games and 10 millions gets a
     * disabled replenish button; with 20 millions it is enabled.
     */
    private void updateActionButton()
    {
        if( !Tools.equals( currentMyLeagueId, currentLeagueId ) )
        {
            if(canJoinLeague())
            {
                hideActionButton();
                return;
            }
        }

        if( nextLeagueGameId != null )
        {
            setActionButton(R.string.TEMPLATE_BOTTOM_BAR_PLAY_NEXT_GAME, true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // nextLeagueGameId is read at click time, so the value used is the one current
                    // when the button is pressed.
                    toggleGameScene(GameScene.buildLeagueGameParams(nextLeagueGameId));
                }
            });
            return; // this is a match for MY league.
        }

        if( myGameCount > 0 ) // if no match, but games available, can train
        {
            setActionButton(R.string.TEMPLATE_BOTTOM_BAR_PLAY_GAME, true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Null parameters open the game scene without league game parameters.
                    toggleGameScene(null);
                }
            });
            return;
        }

        if( true ) // if no match && no games, then show "fill games" button.
        {
            // The button is enabled from 15 millions upward, so exactly 15 enables it and 14 does
            // not.
            setActionButton(R.string.PARTIALS_DIALOG_REPLENISH_GAMES_COUNT_TITLE,
                    myMillions < 15 ? false : true
                    ,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            replenishGames();
                        }
                    }
            );
            return;
        }
    }

    /**
     * Returns false as written, so updateActionButton never takes its hide branch.
     */
    private boolean canJoinLeague()
    {
        return false;
    }

}
