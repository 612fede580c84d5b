/*
 * Runs the dashboard screen of the app. On each resume it subscribes to the current user's data;
 * when that data names no team (team id 0) it opens team creation, and otherwise it fills the stat
 * counters and subscribes to three more data nodes: the previous match, the next league game and
 * the league. Each of those nodes redraws its own widget when it reports. Wall posts come in
 * through a separate gated subscription, are filtered into a list, and tapping one opens a dialog
 * whose actions, chosen by the post's category, move to other fragments or a game scene. A
 * GoogleApiClient built in onCreate is connected in onStart and disconnected in onStop, around a
 * matching start and end of an app-indexing view action.
 */
package ca.rennevan.kickofflegends.fragments.maincontents;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ca.rennevan.kickofflegends.CreateTeam;
import ca.rennevan.kickofflegends.GameScene;
import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.adapters.ResultAdapter;
import ca.rennevan.kickofflegends.adapters.WallPostAdapter;
import ca.rennevan.kickofflegends.custom_views.AvatarView;
import ca.rennevan.kickofflegends.fragments.bases.KolMainContentFragment;
import ca.rennevan.kickofflegends.intros.intros.dashboard.DashboardIntro;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.League;
import ca.rennevan.kickofflegends.models.MatchResult;
import ca.rennevan.kickofflegends.models.WallPost;
import ca.rennevan.kickofflegends.tools.DataMgr;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields used below such as dataListeners, kolData and the showTeam, showPlayer, initFragment and
 * toggleGameScene helpers are not declared here, so they come from KolMainContentFragment.
 */
public class DashboardFragment extends KolMainContentFragment {
    /**
     * Kept from onCreateView so updatePreviousMatches can look up views inside this fragment's own
     * layout; most other lookups go through the activity instead.
     */
    private View rootView;
    /**
     * Built in onCreate, connected in onStart and disconnected in onStop, so it is only usable
     * between those two callbacks.
     */
    private GoogleApiClient client;

    /**
     * Takes no arguments because all content arrives later through the data listeners registered
     * in onResume.
     */
    public static DashboardFragment newInstance() {
        return new DashboardFragment();
    }

    /**
     * Copied from every Me update so the wall-post dialog handlers, which run outside the Me
     * listener and cannot reach its parameter, still know the current team and user; both stay
     * null until the first update arrives.
     */
    private Integer myTeamId;
    private Integer myUserId;

    /**
     * matchListNode is allocated at most once per fragment instance, while nextLeagueMatchNode and
     * leagueNode are allocated again on every Me update.
     */
    private KolData.SimpleJSONArrayNode matchListNode;
    private KolData.WallNode wallNode;
    private KolData.SimpleJSONObjectNode nextLeagueMatchNode;
    private KolData.SimpleJSONObjectNode leagueNode;

    private ListView wallList;
    /**
     * Starts with an empty list in onCreateView; updateWallList clears it and fills it on each
     * wall update.
     */
    private WallPostAdapter wallPostAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the intro class; checkIntro is only called later, once a Me update shows the
        // user already has a team.
        setIntro(DashboardIntro.class);

        // Clearing matchListNode here is what lets the first Me update allocate it, because that
        // allocation only happens while the field is null.
        this.matchListNode = null;
        this.wallNode = null;
        this.nextLeagueMatchNode = null;

        // Building the client does not connect it; onStart does that, so nothing here touches the
        // index yet.
        client = new GoogleApiClient.Builder(getActivity()).addApi(AppIndex.API).build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        this.rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);

        this.wallList = (ListView) rootView.findViewById(R.id.wallList);
        wallPostAdapter = new WallPostAdapter(getActivity(), new ArrayList<WallPost>());
        wallList.setAdapter(wallPostAdapter);
        wallList.setClickable(true);
        // Each tap reads the WallPost at the tapped position and opens its action dialog; a
        // JSONException thrown while building that dialog is only printed, so no dialog appears
        // for that tap.
        wallList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                WallPost wallPost = (WallPost) wallList.getItemAtPosition(position);

                try {
                    selectWallItem(wallPost);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        return this.rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The Me subscription is kept in dataListeners, together with the node subscriptions it
        // creates on each update and the wall gate added below.
        dataListeners.add(kolData.me.addListener(new DataMgr.OnChanged<KolData.Me>() {
            public void onDataChanged(final KolData.Me me) {
                myTeamId = me.getMyTeamId();
                myUserId = me.getMyUserId();

                // getMyTeamId is compared with equals, so it is an object. A value of 0 means the
                // user has no team yet, and the rest of the dashboard is skipped in favour of the
                // CreateTeam activity.
                if (me.getMyTeamId().equals(0)) {
                    toggleTeamCreation();
                } else {
                    checkIntro();
                    setStatus("dashboard");
                    getAppTracker().sendScreenName("Dashboard");

                    // The title, the status and the tracked screen name are only set once the user
                    // is known to own a team.
                    getActivity().setTitle(R.string.TEMPLATE_PARTIALS_TOOLBAR_DASHBOARD);

                    // buildDashboard finds its views through the activity, so it relies on this
                    // fragment's layout already being attached when Me reports.
                    buildDashboard(me);

                    // The previous-match node is only allocated when none exists yet, so later Me
                    // updates reuse it. updatePreviousMatches reads only the first element of the
                    // array it delivers.
                    if (matchListNode == null) {
                        try {
                            matchListNode = kolData.allocPreviousMatchByTeamNode(me.getMyTeamId(), 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        // Both nodes are allocated again on every update. When the league id is 0,
                        // leagueNode is not assigned and keeps whatever value it had before.
                        nextLeagueMatchNode = kolData.allocNextleagueGame(me.getMyTeamId());

                        if (me.getMyLeagueId() != 0) {
                            leagueNode = kolData.allocLeague(me.getMyLeagueId());
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Each listener captures this update's me, so its later callbacks use the team
                    // id from that snapshot. Every Me update appends a fresh set of these
                    // listeners to dataListeners.
                    dataListeners.add(matchListNode.addListener(new DataMgr.OnChanged<JSONArray>() {
                        public void onDataChanged(JSONArray jsonArray) {
                            updatePreviousMatches(me, jsonArray);
                        }
                    }));

                    dataListeners.add(nextLeagueMatchNode.addListener(new DataMgr.OnChanged<JSONObject>() {
                        public void onDataChanged(JSONObject jsonObject) {
                            updateNextLeagueMatch(me, jsonObject);
                        }
                    }));

                    // leagueNode stays null until a Me update with a nonzero league id has
                    // arrived, so the league button has no listener before then.
                    if (leagueNode != null) {
                        dataListeners.add(leagueNode.addListener(new DataMgr.OnChanged<JSONObject>() {
                            public void onDataChanged(JSONObject leagueJson) {
                                updateLeagueButton(leagueJson, me.getMyTeamId());
                            }
                        }));
                    }
                }
            }
        }));

        // The wall subscription goes through a ListenerGate, and the gate itself is what gets
        // stored in dataListeners. It reads kolData.wallNode, not this fragment's wallNode field.
        DataMgr.ListenerGate dataGate = new DataMgr.ListenerGate();
        dataListeners.add(dataGate);

        dataGate.add(kolData.wallNode, new DataMgr.OnChanged<ArrayList<WallPost>>() {
            public void onDataChanged(ArrayList<WallPost> wallPosts) {
                updateWallList(wallPosts);
            }
        });
    }

    /**
     * Fills the header counters from a Me snapshot; the wins value is passed straight to setText
     * and the millions value gets a " M" suffix, so 12 shows as "12 M".
     */
    private void buildDashboard(KolData.Me me) {
        Activity activity = getActivity();

        TextView winCount = (TextView) activity.findViewById(R.id.wincount);
        winCount.setText(me.getMyWins());

        TextView moneyCount = (TextView) activity.findViewById(R.id.millions);
        moneyCount.setText(me.getMyMillions() + " M");

        TextView allGames = (TextView) activity.findViewById(R.id.totalGamesCount);
        TextView allWins = (TextView) activity.findViewById(R.id.victoryCount);
        TextView allGoals = (TextView) activity.findViewById(R.id.goalCount);

        // The three stats are read in order from the same JSON object, and a missing key ends the
        // block. For example, if nb_wins is absent, the games counter is already set while the
        // victory and goal counters keep their old text.
        try {
            Integer games_played = me.getMyStats().getInt("games_played");
            // Formatting with getLocale() and %d renders the integer with that locale's digits; 42
            // games show as "42" in an English locale.
            String games_played_to_s = String.format(getLocale(), "%d", games_played);
            allGames.setText(games_played_to_s);

            Integer nb_wins = me.getMyStats().getInt("nb_wins");
            String nb_wins_to_s = String.format(getLocale(), "%d", nb_wins);
            allWins.setText(nb_wins_to_s);

            Integer goals_scored = me.getMyStats().getInt("goals_scored");
            String goals_scored_to_s = String.format(getLocale(), "%d", goals_scored);
            allGoals.setText(goals_scored_to_s);

        } catch (JSONException e) {
            Log.d("RenneVan", "That didn't work...");
            e.printStackTrace();
        }
    }

    /**
     * Draws the last-match widget from the node's array. An empty array returns at once and leaves
     * the widget as it was, and only element 0 is ever turned into a MatchResult.
     */
    private void updatePreviousMatches(final KolData.Me me, JSONArray jsonArray) {
        if (jsonArray.length() < 1) {
            return;
        }

        List<MatchResult> matches = new ArrayList<MatchResult>();
        try {
            JSONObject jsonObj = jsonArray.getJSONObject(0);

            // A parse failure on the first entry logs, prints the trace and returns before any
            // adapter is bound, so the previous list keeps its old contents.
            matches.add(MatchResult.fromJSONObject(jsonObj));
        } catch (JSONException e) {
            Log.d("RenneVan", "That didn't work...");
            e.printStackTrace();
            return;
        }

        // The adapter is bound with the current team id so the single row can be shown relative to
        // this user's team.
        ResultAdapter previousMatches = new ResultAdapter(getActivity(), me.getMyTeamId(), -1, false, matches, getTeamActionListener(), null);
        ListView previousMatchesList = (ListView) rootView.findViewById(R.id.previous);
        previousMatchesList.setAdapter(previousMatches);

        // Screen size class: 2 = large, 1 = normal, 0 = small or other
        Context context = getActivity();
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        Integer screenSize = 0;

        // screenLayout packs several fields into one int, so it is masked with
        // SCREENLAYOUT_SIZE_MASK before comparing. An xlarge screen matches no branch, leaves
        // screenSize at 0 and logs "Weird screen".
        if ((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            screenSize = 2;
            Log.d("RenneVan", "Large screen");

        } else if ((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            screenSize = 1;
            Log.d("RenneVan", "Normal screen");

        } else if ((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            screenSize = 0;
            Log.d("RenneVan", "Small screen");

        } else {
            Log.d("RenneVan", "Weird screen");
        }

        LinearLayout lastMatch = (LinearLayout) rootView.findViewById(R.id.lastMatch);
        // getWin takes the viewer's team id. The codes HW and AW pick the win box, HL and AL the
        // loss box, and HD, AD and "0" the draw box. Any other string matches no case and leaves
        // the background unchanged.
        switch (matches.get(0).getWin(me.getMyTeamId())) {
            case "HW":
            case "AW":
                if (screenSize < 2) {
                    lastMatch.setBackgroundResource(R.drawable.win_box);
                } else {
                    lastMatch.setBackgroundResource(R.drawable.win_box);
                }
                break;

            case "HL":
            case "AL":
                if (screenSize < 2) {
                    lastMatch.setBackgroundResource(R.drawable.loss_box);
                } else {
                    lastMatch.setBackgroundResource(R.drawable.loss_box);
                }
                break;

            case "HD":
            case "AD":
            case "0":
                if (screenSize < 2) {
                    lastMatch.setBackgroundResource(R.drawable.draw_box);
                } else {
                    lastMatch.setBackgroundResource(R.drawable.draw_box);
                }
                break;
        }

        // A final local copy is needed because the anonymous click handler cannot read me's getter
        // later through a non-final reference; the click opens this team's match list.
        final int myTeamId = me.getMyTeamId();
        lastMatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initFragment(MyMatchListFragment.newInstance(myTeamId));
            }
        });
    }

    /**
     * Shows the next league match, or hides the widget when the node delivers null. The opponent
     * is whichever side is not this team: with my team id 7 and home_team_id 7, away_team is the
     * opponent; with home_team_id 3, home_team is.
     */
    private void updateNextLeagueMatch(final KolData.Me me, JSONObject jsonObject) {
        Activity activity = getActivity();
        LinearLayout nextMatchWidget = (LinearLayout) activity.findViewById(R.id.next_league_match);
        LinearLayout pastMatchWidget = (LinearLayout) rootView.findViewById(R.id.lastMatch);
        if (jsonObject == null) {
            nextMatchWidget.setVisibility(View.GONE);
        } else {
            try {
                JSONObject nextOpponent = null;

                // Read first and made final so the play button's handler can build the league game
                // parameters from it after this method returns.
                final int gameId = jsonObject.getInt("id");
                if (jsonObject.getInt("home_team_id") == me.getMyTeamId()) {
                    nextOpponent = jsonObject.getJSONObject("away_team");
                } else {
                    nextOpponent = jsonObject.getJSONObject("home_team");
                }

                // The opponent's owner details come from its nested user_info object, which
                // supplies the avatar URI and the first and last names joined with a space.
                JSONObject nextOpponentUser = nextOpponent.getJSONObject("user_info");

                AvatarView avatar = (AvatarView) activity.findViewById(R.id.avatar);
                TextView teamOwner = (TextView) activity.findViewById(R.id.teamOwner);
                TextView teamName = (TextView) activity.findViewById(R.id.teamName);

                avatar.setAvatarUri(nextOpponentUser.getString("avatar"));
                avatar.setVisibility(View.VISIBLE);
                teamOwner.setText(nextOpponentUser.getString("first_name") + " " + nextOpponentUser.getString("last_name"));
                teamName.setText(nextOpponent.getString("name"));

                Button playMatchBtn = (Button) activity.findViewById(R.id.play_league_match);
                playMatchBtn.setVisibility(View.VISIBLE);
                playMatchBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleGameScene(GameScene.buildLeagueGameParams(gameId));
                    }
                });

                // On success the next-match widget is shown and the last-match widget is hidden. A
                // JSON failure hides only the next-match widget and does not show the last-match
                // widget again.
                nextMatchWidget.setVisibility(View.VISIBLE);
                pastMatchWidget.setVisibility(View.GONE);
            } catch (JSONException e) {
                nextMatchWidget.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Attaches a click handler to the league calendar button once the league JSON parses. If
     * parsing throws, the error is printed and the button keeps whatever handler it had before.
     */
    private void updateLeagueButton(JSONObject leagueJson, int teamId) {
        Button leagueBtn = (Button) getActivity().findViewById(R.id.league_calendar);
        try {
            final League myLeague = League.fromJSONObject(leagueJson);
            final Integer myTeam = teamId;
            leagueBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The transaction replaces the main container with the league detail and is
                    // added to the back stack, so pressing back returns to the dashboard.
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(
                            R.id.main_fragment_container,
                            LeagueDetailFragment.newInstance(myLeague.id, myLeague.id, myLeague.name, myLeague.nbTeams, myLeague.day, myLeague.season, myLeague.level, myTeam)
                    );
                    transaction.addToBackStack("LeaguesFragment");
                    transaction.commit();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the wall from scratch on every update and drops posts whose category is "news" or
     * "user_post". For example, posts [news, game_result, user_post] leave one row, the
     * game_result.
     */
    private void updateWallList(ArrayList<WallPost> wallPosts) {
        wallPostAdapter.clear();

        for (final WallPost wallPost : wallPosts) {
            if (!wallPost.category.equals("news") && !wallPost.category.equals("user_post")) {
                wallPostAdapter.add(wallPost);
            }
        }
    }

    /**
     * Starts CreateTeam on top of the current activity without finishing it.
     */
    private void toggleTeamCreation() {
        startActivity(new Intent(getActivity(), CreateTeam.class));
    }

    /**
     * Builds a cancelable dialog whose items depend on the post's category. The which index in
     * each handler is the position in that item array, so items and switch cases must stay in the
     * same order. Categories with no branch, or with an empty one, reach show() with no items set.
     */
    private void selectWallItem(WallPost wallPost) throws JSONException {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setCancelable(true);

        switch (wallPost.category) {
            // The author object carries the posting team's team_id, which the single item passes
            // to showTeam.
            case "new_team_created":
                final JSONObject ntcTeamData = wallPost.author;
                alertDialog.setItems(new String[] {
                    getString(R.string.TEMPLATE_PARTIALS_USERS_AVATAR_VIEW_TEAM)
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            showTeam(myTeamId, myUserId, ntcTeamData.getInt("team_id"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;

            case "achievement_claimed":
                final JSONObject acTeamData = wallPost.author;
                alertDialog.setItems(new String[] {
                        getString(R.string.TEMPLATE_PARTIALS_USERS_AVATAR_VIEW_TEAM)
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                showTeam(myTeamId, myUserId, acTeamData.getInt("team_id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                break;

            case "game_result":
                // The first tagged entry is the game itself. A bot away team gives two items,
                // viewing the game and viewing the home team, while a human away team adds a third
                // item for viewing the away team.
                final JSONObject gameData = wallPost.tagged.getJSONObject(0);
                String[] gameActions;
                String gameOutcome = gameData.getString("status");

                if(gameData.getJSONObject("away_team").getJSONObject("user_info").getString("role").equals("bot")) {
                    gameActions = new String[2];
                } else {
                    gameActions = new String[3];
                }

                // An "end_game" status labels the first item as results; any other status labels
                // it as watching.
                switch(gameOutcome) {
                    case "end_game":
                        gameActions[0] = getString(R.string.TEMPLATE_PARTIALS_DASHBOARD_FIXTURES_TITLE);
                        break;

                    default:
                        gameActions[0] = getString(R.string.TEMPLATE_PARTIALS_DASHBOARD_MATCH_WATCH);
                        break;
                }

                gameActions[1] = getString(R.string.TEMPLATE_PARTIALS_ADMIN_ACTIONS_VIEW) + " " + gameData.getJSONObject("home_team").getString("name");

                if (!gameData.getJSONObject("away_team").getJSONObject("user_info").getString("role").equals("bot")) {
                    gameActions[2] = getString(R.string.TEMPLATE_PARTIALS_ADMIN_ACTIONS_VIEW) + " " + gameData.getJSONObject("away_team").getString("name");
                }

                // Item 0 reads the status again at click time: "end_game" opens
                // MatchResultFragment on the back stack, and anything else starts the game scene
                // in watch mode for the game id.
                alertDialog.setItems(gameActions,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    try {
                                        switch (gameData.getString("status")) {
                                            case "end_game":
                                                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                                transaction.replace(
                                                        R.id.main_fragment_container,
                                                        MatchResultFragment.newInstance(myTeamId, gameData.getInt("home_team_id"), gameData.getInt("id"))
                                                );
                                                transaction.addToBackStack("MatchResultFragment");
                                                transaction.commit();
                                                break;

                                            default:
                                                toggleGameScene(GameScene.buildWatchParams(gameData.getInt("id")));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    break;

                                case 1:
                                    try {
                                        // Items 1 and 2 go to the chosen team, except that when it
                                        // is this user's own team they open TeamFragment with the
                                        // user's id instead of the generic team view.
                                        if (gameData.getInt("home_team_id") != myTeamId) {
                                            showTeam(myTeamId, myUserId, gameData.getInt("home_team_id"));
                                        } else {
                                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                            transaction.replace(
                                                    R.id.main_fragment_container,
                                                    TeamFragment.newInstance(myTeamId, myUserId)
                                            );
                                            transaction.addToBackStack("TeamFragment");
                                            transaction.commit();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    break;

                                case 2:
                                    try {
                                        if (gameData.getInt("away_team_id") != myTeamId) {
                                            showTeam(myTeamId, myUserId, gameData.getInt("away_team_id"));
                                        } else {
                                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                            transaction.replace(
                                                    R.id.main_fragment_container,
                                                    TeamFragment.newInstance(myTeamId, myUserId)
                                            );
                                            transaction.addToBackStack("TeamFragment");
                                            transaction.commit();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                            }
                        }
                    });
                break;

            case "star_player_signed":
                // The tagged entry supplies player_id, while the author supplies team_id and
                // team_name. Item 0 shows the team and item 1 shows the player.
                final JSONObject spPlayerData = wallPost.tagged.getJSONObject(0);
                final JSONObject spTeamData = wallPost.author;

                alertDialog.setItems(new String[] {
                        getString(R.string.TEMPLATE_PARTIALS_USERS_AVATAR_VIEW_TEAM),
                        getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_TRAINING_COMPLETED_BUTTON_GOTO)
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0 :
                                    try {
                                        showTeam(myTeamId, myUserId, spTeamData.getInt("team_id"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    break;

                                case 1 :
                                    try {
                                        int[] playerIdArray = new int[] { spPlayerData.getInt("player_id") };
                                        // showPlayer receives one-element arrays with index 0. The
                                        // own-team flag compares the Integer myTeamId with the
                                        // author's int team id by unboxing, so with 7 and 7 it is
                                        // true.
                                        boolean[] isMyTeamArray = new boolean[] { myTeamId == spTeamData.getInt("team_id") };

                                        showPlayer(myTeamId, spTeamData.getInt("team_id"), spTeamData.getString("team_name"), playerIdArray, 0, isMyTeamArray);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                            }
                        }
                    });
                break;

            case "free_agent_signed":
                // Uses the same two-item layout and player lookup as star_player_signed, taking
                // the team from the author and the player from the first tagged entry.
                final JSONObject faPlayerData = wallPost.tagged.getJSONObject(0);
                final JSONObject faTeamData = wallPost.author;

                alertDialog.setItems(new String[] {
                        getString(R.string.TEMPLATE_PARTIALS_USERS_AVATAR_VIEW_TEAM),
                        getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_TRAINING_COMPLETED_BUTTON_GOTO)
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0 :
                                    try {
                                        showTeam(myTeamId, myUserId, faTeamData.getInt("team_id"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    break;

                                case 1 :
                                    try {
                                        int[] playerIdArray = new int[] { faPlayerData.getInt("player_id") };
                                        boolean[] isMyTeamArray = new boolean[] { myTeamId == faTeamData.getInt("team_id") };

                                        showPlayer(myTeamId, faTeamData.getInt("team_id"), faTeamData.getString("team_name"), playerIdArray, 0, isMyTeamArray);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                            }
                        }
                    });
                break;

            case "player_offer":
                // Uses the same two-item layout as the signing posts; the player comes from the
                // first tagged entry and the team from the author.
                final JSONObject poPlayerData = wallPost.tagged.getJSONObject(0);
                final JSONObject poTeamData = wallPost.author;

                alertDialog.setItems(new String[]{
                                getString(R.string.TEMPLATE_PARTIALS_USERS_AVATAR_VIEW_TEAM),
                                getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_TRAINING_COMPLETED_BUTTON_GOTO)
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        try {
                                            showTeam(myTeamId, myUserId, poTeamData.getInt("team_id"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        break;

                                    case 1:
                                        try {
                                            int[] playerIdArray = new int[]{poPlayerData.getInt("player_id")};
                                            boolean[] isMyTeamArray = new boolean[]{myTeamId == poTeamData.getInt("team_id")};

                                            showPlayer(myTeamId, poTeamData.getInt("team_id"), poTeamData.getString("team_name"), playerIdArray, 0, isMyTeamArray);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                }
                            }
                        });
                break;

            case "training_completed":
                // Uses the same team and player items again, with the trained player taken from
                // the first tagged entry.
                final JSONObject playerData = wallPost.tagged.getJSONObject(0);
                final JSONObject teamData = wallPost.author;

                alertDialog.setItems(new String[]{
                                getString(R.string.TEMPLATE_PARTIALS_USERS_AVATAR_VIEW_TEAM),
                                getString(R.string.TEMPLATE_TOP_NOTIFICATIONS_TRAINING_COMPLETED_BUTTON_GOTO)
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        try {
                                            showTeam(myTeamId, myUserId, teamData.getInt("team_id"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        break;

                                    case 1:
                                        try {
                                            int[] playerIdArray = new int[]{playerData.getInt("player_id")};
                                            boolean[] isMyTeamArray = new boolean[]{myTeamId == teamData.getInt("team_id")};

                                            showPlayer(myTeamId, teamData.getInt("team_id"), teamData.getString("team_name"), playerIdArray, 0, isMyTeamArray);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                }
                            }
                        });
                break;

            case "objective_claimed":
                // Offers a single item, which opens the author's team.
                final JSONObject ocTeamData = wallPost.author;
                alertDialog.setItems(new String[] {
                        getString(R.string.TEMPLATE_PARTIALS_USERS_AVATAR_VIEW_TEAM)
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                showTeam(myTeamId, myUserId, ocTeamData.getInt("team_id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                break;

            // These three categories add no items to the dialog.
            case "player_expulsed":
                break;

            case "player_retired":
                break;

            case "contract_renewed":
                break;

            case "user_level_up":
                Log.i("RenneVan", "user_level_up Wall Post");
                // The author data is logged before the single view-team item is built from its
                // team_id.
                final JSONObject uluTeamData = wallPost.author;
                Log.i("RenneVan", "User Level Up Team Data: " + uluTeamData);
                alertDialog.setItems(new String[] {
                                getString(R.string.TEMPLATE_PARTIALS_USERS_AVATAR_VIEW_TEAM)
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    showTeam(myTeamId, myUserId, uluTeamData.getInt("team_id"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                break;

            case "item_activated":
                final JSONObject iaTeamData = wallPost.author;
                // Three items: index 0 opens the author's team, index 1 opens this user's own
                // TeamFragment, and index 2 opens MarketFragment for this team.
                alertDialog.setItems(new String[] {
                        getString(R.string.TEMPLATE_PARTIALS_USERS_AVATAR_VIEW_TEAM),
                        getString(R.string.TEMPLATE_PARTIALS_MARKET_ITEM_DETAILS_DIALOG_VIEW_INVENTORY_VIEW),
                        getString(R.string.TEMPLATE_PARTIALS_TOOLBAR_TEAM_ITEM)
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 2:
                                    // The transaction variable is declared in case 2 and
                                    // reassigned in case 1. Java switch scoping allows this only
                                    // while its declaration stays textually before the later case.
                                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                    transaction.replace(
                                            R.id.main_fragment_container,
                                            MarketFragment.newInstance(myTeamId)
                                    );
                                    transaction.addToBackStack("MarketFragment");
                                    transaction.commit();
                                    break;

                                case 1:
                                    transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                    transaction.replace(
                                            R.id.main_fragment_container,
                                            TeamFragment.newInstance(myTeamId, myUserId)
                                    );
                                    transaction.addToBackStack("TeamFragment");
                                    transaction.commit();
                                    break;

                                case 0:
                                    try {
                                        showTeam(myTeamId, myUserId, iaTeamData.getInt("team_id"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                            }
                        }
                    });
                break;
        }

        // The dialog is created and shown for every category that did not throw while its items
        // were being built.
        alertDialog.create().show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The client is connected first because AppIndexApi.start below takes it as an argument.
        client.connect();

        Uri webUri = Uri.parse("http://host/path");
        Uri appUri = Uri.parse("android-app://ca.rennevan.kickofflegends/http/host/path");

        // The view action is built from a fixed title and two fixed URIs; onStop builds an
        // identical action so that end matches this start.
        Action action = Action.newAction(
                Action.TYPE_VIEW,
                "Dashboard Page",
                webUri,
                appUri
        );
        AppIndex.AppIndexApi.start(client, action);
    }

    @Override
    public void onStop() {
        super.onStop();

        Uri webUri = Uri.parse("http://host/path");
        Uri appUri = Uri.parse("android-app://ca.rennevan.kickofflegends/http/host/path");

        Action action = Action.newAction(
                Action.TYPE_VIEW,
                "Dashboard Page",
                webUri,
                appUri
        );
        // The view action is ended before the client is disconnected, because ending it goes
        // through the client.
        AppIndex.AppIndexApi.end(client, action);
        client.disconnect();
    }

}
