/*
 * Shows three tabs for one team (daily objectives, achievements and league rewards) in a
 * FragmentTabHost, and each tab's fragment receives the team id. The id travels from newInstance
 * through the argument bundle into onCreate. onCreateView then hands it to each tab's buildParams,
 * so onCreate must have read it before the view is built.
 */
package ca.rennevan.kickofflegends.fragments.maincontents;

import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TabHost;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.fragments.bases.KolMainContentFragment;
import ca.rennevan.kickofflegends.fragments.components.TeamAchievementsFragment;
import ca.rennevan.kickofflegends.fragments.components.TeamObjectivesFragment;
import ca.rennevan.kickofflegends.fragments.components.TeamRewardsFragment;

public class AchievementsObjectivesRewardsFragment extends KolMainContentFragment {
    /**
     * Bundle key shared by newInstance and onCreate; both must use the same string, or the id
     * reads back as 0.
     */
    private static final String MY_TEAM_ID = "my_team_id";
    private int myTeamId;

    public static AchievementsObjectivesRewardsFragment newInstance(int myTeamId) {
        AchievementsObjectivesRewardsFragment fragment = new AchievementsObjectivesRewardsFragment();
        Bundle args = new Bundle();
        args.putInt(MY_TEAM_ID, myTeamId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // With no arguments, for example when the fragment is made by the default constructor,
        // myTeamId stays 0 and that 0 is what every tab receives.
        if (bundle != null) {
            myTeamId = bundle.getInt(MY_TEAM_ID);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // These run on every onResume, so the status, tracked screen name and title are set again
        // each time the screen returns, including from the back stack.
        setStatus("ranking");
        getAppTracker().sendScreenName("TeamRewards");
        getActivity().setTitle(R.string.TEMPLATE_PARTIALS_DASHBOARD_TEAM_LEAGUE_REWARD_TITLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.fragment_achievements_objects_rewards, container, false);
        FragmentTabHost tabs = (FragmentTabHost) layout.findViewById(R.id.tabs_widget);
        // The tabs go through the child fragment manager, so the tab fragments live and are
        // restored together with this fragment; setup must run before any addTab.
        tabs.setup(getActivity(), this.getChildFragmentManager(), R.id.tab_content);

        // Each tab tag must be unique within the host; the order of the addTab calls sets the tab
        // order.
        TabHost.TabSpec spec = tabs.newTabSpec("daily_objectives").setIndicator(getString(R.string.TEMPLATE_PARTIALS_DASHBOARD_DAILY_OBJECTIVE_TITLE));
        tabs.addTab(spec, TeamObjectivesFragment.class, TeamObjectivesFragment.buildParams(myTeamId));

        spec = tabs.newTabSpec("team_achievements").setIndicator(getString(R.string.GENERIC_WORDS_ACHIEVEMENTS));
        tabs.addTab(spec, TeamAchievementsFragment.class, TeamAchievementsFragment.buildParams(myTeamId));

        spec = tabs.newTabSpec("league_rewards").setIndicator(getString(R.string.TEMPLATE_PARTIALS_DASHBOARD_TEAM_LEAGUE_REWARD_TITLE));
        tabs.addTab(spec, TeamRewardsFragment.class, TeamRewardsFragment.buildParams(myTeamId));

        return layout;
    }
}
