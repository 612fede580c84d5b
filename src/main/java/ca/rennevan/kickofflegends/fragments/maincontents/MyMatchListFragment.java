package ca.rennevan.kickofflegends.fragments.maincontents;

import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.fragments.bases.KolMainContentFragment;
import ca.rennevan.kickofflegends.fragments.components.LiveMatchListFragment;
import ca.rennevan.kickofflegends.fragments.components.MatchListFragment;
import ca.rennevan.kickofflegends.models.User;

/**
 * The previous fixtures screen: the user's own past matches, with the live matches as a second
 * tab. Both lists are the existing components; this screen only adds the title, status and the
 * default footer.
 */
public class MyMatchListFragment extends KolMainContentFragment {

    private static final String MY_TEAM_ID = "my_team_id";

    private int myTeamId;

    public static MyMatchListFragment newInstance(int myTeamId) {
        MyMatchListFragment fragment = new MyMatchListFragment();
        Bundle args = new Bundle();
        args.putInt(MY_TEAM_ID, myTeamId);
        fragment.setArguments(args);
        return fragment;
    }

    public MyMatchListFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myTeamId = getArguments().getInt(MY_TEAM_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_match_list, container, false);

        FragmentTabHost tabHost = (FragmentTabHost) rootView.findViewById(R.id.tabs_widget);
        tabHost.setup(getActivity(), getChildFragmentManager(), R.id.tab_content);
        // A current team id of -1 makes both lists show the user's own team.
        tabHost.addTab(tabHost.newTabSpec("my_matches").setIndicator(getString(R.string.TEMPLATE_PARTIALS_TOOLBAR_PREVIOUS_FIXTURES)),
                MatchListFragment.class, MatchListFragment.buildParams(myTeamId, -1));
        tabHost.addTab(tabHost.newTabSpec("live").setIndicator(getString(R.string.MY_MATCH_LIST_TAB_LIVE)),
                LiveMatchListFragment.class, LiveMatchListFragment.buildParams(myTeamId, -1));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.TEMPLATE_PARTIALS_TOOLBAR_PREVIOUS_FIXTURES);
        setStatus(User.STATUS_PREVIOUS_FIXTURES);
        getAppTracker().sendScreenName("MyMatches");
    }
}
