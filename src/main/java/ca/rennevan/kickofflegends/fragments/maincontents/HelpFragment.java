package ca.rennevan.kickofflegends.fragments.maincontents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.fragments.bases.KolMainContentFragment;
import ca.rennevan.kickofflegends.intros.fragments.KolIntroMainMenuFragment;
import ca.rennevan.kickofflegends.intros.intros.dashboard.DashboardIntro;

/**
 * The generic help screen, shown when the current screen has no intro of its own. It explains the
 * menu with the tutorial's menu page and offers to replay the whole tutorial, which is also this
 * screen's own intro.
 */
public class HelpFragment extends KolMainContentFragment {

    public static HelpFragment newInstance() {
        return new HelpFragment();
    }

    public HelpFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setIntro(DashboardIntro.class);
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.help_menu_guide, KolIntroMainMenuFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_help, container, false);
        rootView.findViewById(R.id.help_replay_tutorial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewIntro();
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.menu_help);
        getAppTracker().sendScreenName("Help");
    }
}
