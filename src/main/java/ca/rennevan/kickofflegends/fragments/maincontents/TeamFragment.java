/*
 * Shows either the user's own team or another team, depending on currentTeamId, where -1 means the
 * user's own team. newInstance stores the ids in the fragment arguments, and onCreate reads them
 * back. onCreateView builds a tab host with six tabs for the own team, or with players and
 * previous games for another team. onResume records the status and screen name, subscribes to user
 * and team data through a listener gate, and sets the title. allocFooter adds a footer only for
 * another team.
 */
package ca.rennevan.kickofflegends.fragments.maincontents;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.fragments.bases.KolMainContentFragment;
import ca.rennevan.kickofflegends.fragments.components.MatchListFragment;
import ca.rennevan.kickofflegends.fragments.components.OtherTeamFooterFragment;
import ca.rennevan.kickofflegends.fragments.components.PlayerListFragment;
import ca.rennevan.kickofflegends.fragments.components.TeamBudgetFragment;
import ca.rennevan.kickofflegends.fragments.components.TeamItemsFragment;
import ca.rennevan.kickofflegends.fragments.components.TeamLineupV2Fragment;
import ca.rennevan.kickofflegends.fragments.components.TeamStrategiesFragment;
import ca.rennevan.kickofflegends.fragments.components.TeamWatchesFragment;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.tools.DataMgr;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamFragment extends KolMainContentFragment {

    /**
     * Argument keys; newInstance writes them and onCreate reads them.
     */
    private static final String CUR_TEAM_ID = "current_team_id";
    private static final String MY_TEAM_ID = "my_team_id";
    private static final String MY_USER_ID = "my_user_id";

    private int currentTeamId;
    private int myTeamId;
    private int myUserId;
    private JSONObject teamInfo;
    private KolData.TeamNode teamNode;

    /**
     * Omitting the team to view passes -1, which selects the own-team layout throughout this
     * class.
     */
    public static TeamFragment newInstance(int myTeamId, int myUserId) {
        return newInstance(myTeamId, myUserId, -1);
    }

    public static TeamFragment newInstance(int myTeamId, int myUserId, int currentTeamId) {
        TeamFragment instance = new TeamFragment();

        Bundle args = new Bundle();
        args.putInt(MY_TEAM_ID, myTeamId);
        args.putInt(MY_USER_ID, myUserId);
        args.putInt(CUR_TEAM_ID, currentTeamId);
        instance.setArguments(args);

        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Assumes the fragment was built by newInstance; without arguments, getArguments returns
        // null here.
        myTeamId = args.getInt(MY_TEAM_ID);
        currentTeamId = args.getInt(CUR_TEAM_ID);
        myUserId = args.getInt(MY_USER_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_team, container, false);

        FragmentTabHost mTabHost = (FragmentTabHost)rootView.findViewById(R.id.tabs_widget);
        // setup must come before any addTab. Using the child fragment manager nests the tab
        // fragments under this one.
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.tab_content);

        // Items and watches are keyed by the user id, while the other own-team tabs use the team
        // id.
        if (currentTeamId == -1) {
            mTabHost.addTab(mTabHost.newTabSpec("players").setIndicator(getString(R.string.TEMPLATE_PARTIALS_OTHER_TEAM_PLAYER_TITLE)),
                    PlayerListFragment.class, PlayerListFragment.buildParams(myTeamId, null));
            mTabHost.addTab(mTabHost.newTabSpec("my_strategies").setIndicator(getString(R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_TITLE_OTHER)),
                    TeamStrategiesFragment.class, TeamStrategiesFragment.buildParams(myTeamId));
            mTabHost.addTab(mTabHost.newTabSpec("my_lineup").setIndicator(getString(R.string.TEMPLATE_PARTIALS_TEAM_VIEW_LINEUP_TITLE)),
                    TeamLineupV2Fragment.class, TeamLineupV2Fragment.buildParams(myTeamId));
            mTabHost.addTab(mTabHost.newTabSpec("items").setIndicator(getString(R.string.GENERIC_WORDS_TEAM_ITEMS)),
                    TeamItemsFragment.class, TeamItemsFragment.buildParams(myUserId));
            mTabHost.addTab(mTabHost.newTabSpec("watches").setIndicator(getString(R.string.GENERIC_WORDS_WATCHED)),
                    TeamWatchesFragment.class, TeamWatchesFragment.buildParams(myUserId));
            mTabHost.addTab(mTabHost.newTabSpec("budget").setIndicator(getString(R.string.GENERIC_SENTENCE_BUDGET)),
                    TeamBudgetFragment.class, TeamBudgetFragment.buildParams(myTeamId));
        } else {
            // Another team's tabs get both the user's team id and the viewed team's id.
            mTabHost.addTab(mTabHost.newTabSpec("players").setIndicator(getString(R.string.TEMPLATE_PARTIALS_OTHER_TEAM_PLAYER_TITLE)),
                    PlayerListFragment.class, PlayerListFragment.buildParams(myTeamId, currentTeamId, null));
            mTabHost.addTab(mTabHost.newTabSpec("previous_games").setIndicator(getString(R.string.TEMPLATE_PARTIALS_TOOLBAR_PREVIOUS_FIXTURES)),
                    MatchListFragment.class, MatchListFragment.buildParams(myTeamId, currentTeamId));
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (currentTeamId == -1) {
            setStatus("own_team");
            getAppTracker().sendScreenName("MyTeam");
        } else {
            setStatus("other_team");
            getAppTracker().sendScreenName("OtherTeam");
        }

        DataMgr.ListenerGate appGate = new DataMgr.ListenerGate();
        dataListeners.add(appGate);

        // Only the field is updated; the tabs were already built with the argument value and are
        // not rebuilt.
        appGate.add(kolData.me, new DataMgr.OnChanged<KolData.Me>() {
            @Override
            public void onDataChanged(KolData.Me me) {
                myTeamId = me.getMyTeamId();
            }
        });

        // The own team uses the shared kolData.teamNode, while another team gets a node allocated
        // for its id. If allocation fails, onResume returns before the team listener and the title
        // callback are registered, so the title stays as it was.
        if (currentTeamId == -1) {
            teamNode = kolData.teamNode;
        } else {
            try {
                teamNode = kolData.allocTeamNode(currentTeamId);
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
        }

        appGate.add(teamNode, new DataMgr.OnChanged<JSONObject>() {
            @Override
            public void onDataChanged(JSONObject data) {
                teamInfo = data;
            }
        });

        // Another team's title comes from the "name" field of its team data; the own team gets a
        // fixed string.
        appGate.onChanged(new DataMgr.OnChanged<Boolean>() {
            @Override
            public void onDataChanged(Boolean dummy) {
                if (-1 != currentTeamId) {
                    try {
                        getActivity().setTitle(teamInfo.getString("name"));
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                } else {
                    getActivity().setTitle(R.string.TEMPLATE_PARTIALS_TOOLBAR_TEAM);
                }
            }
        });
    }

    @Override
    protected  Fragment allocFooter() {
        // Returning null gives the own-team view no footer.
        if (-1 == currentTeamId) {
            return null;
        }
        return OtherTeamFooterFragment.newInstance(currentTeamId);
    }
}
