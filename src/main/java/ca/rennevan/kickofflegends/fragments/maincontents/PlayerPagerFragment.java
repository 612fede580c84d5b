/*
 * Shows a swipeable pager of player detail pages for one team, opening on a chosen player.
 * newInstance packs the team, the parallel player-id and ownership arrays, the start position and
 * an initial tab into the arguments Bundle. onCreate reads them back into fields, onCreateView
 * attaches an adapter that builds one PlayerDetailMainFragment per player id, and onResume jumps
 * to the start position. The pages share one selected detail tab, which they read and write
 * through the PlayerFragmentContainer methods.
 */
package ca.rennevan.kickofflegends.fragments.maincontents;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.fragments.bases.KolMainContentFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.PlayerDetail.PlayerDetailMainFragment;

public class PlayerPagerFragment extends KolMainContentFragment implements PlayerDetailMainFragment.PlayerFragmentContainer {

    private static final String MY_TEAM_ID = "my_team_id";
    private static final String CUR_TEAM_ID = "cur_team_id";
    private static final String TEAM_NAME = "team_name";
    private static final String PLAYERS = "players";
    private static final String MY_PLAYERS = "my_players";
    private static final String START_INDEX = "start_index";
    private static final String INITIAL_TAB = "initial_tab";

    private int myTeamId, curTeamId;
    private String teamName;
    private int[] players;
    /**
     * Parallel to players: myPlayers[i] goes with players[i] to page i, so it needs at least
     * players.length entries.
     */
    private boolean[] myPlayers;
    /**
     * Boxed, but filled with getInt in onCreate; it is the position the pager jumps to on every
     * resume.
     */
    private Integer startIndex;
    private View rootView;
    private PlayerPagerAdapter pagerAdapter;
    /**
     * Detail tab shared by all pages through getCurrentTab and setCurrentTab; an empty string
     * means no tab was given.
     */
    private String currentPlayerDetailTab;

    /**
     * startIndex must not be null, because putInt unboxes it. A null initialTab is stored as an
     * empty string, so the tab read back in onCreate is never null.
     */
    public static PlayerPagerFragment newInstance(int curTeamId, int myTeamId, String teamName, int[] players, Integer startIndex, boolean[] myPlayers, String initialTab) {
        PlayerPagerFragment fragment = new PlayerPagerFragment();
        Bundle args = new Bundle();
        args.putInt(MY_TEAM_ID, myTeamId);
        args.putInt(CUR_TEAM_ID, curTeamId);
        args.putString(TEAM_NAME, teamName);
        args.putIntArray(PLAYERS, players);
        args.putBooleanArray(MY_PLAYERS, myPlayers);
        args.putInt(START_INDEX, startIndex);
        args.putString(INITIAL_TAB, initialTab != null ? initialTab : "");
        fragment.setArguments(args);
        return fragment;
    }
    public PlayerPagerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Default to an empty tab so getCurrentTab has a value even when no arguments were set.
        currentPlayerDetailTab = "";
        if (arguments != null) {
            Log.i("RenneVan", "with args");
            myTeamId = arguments.getInt(MY_TEAM_ID);
            curTeamId = arguments.getInt(CUR_TEAM_ID);
            teamName = arguments.getString(TEAM_NAME);
            players = arguments.getIntArray(PLAYERS);
            myPlayers = arguments.getBooleanArray(MY_PLAYERS);
            startIndex = arguments.getInt(START_INDEX);
            currentPlayerDetailTab = arguments.getString(INITIAL_TAB);
        } else {
            Log.i("RenneVan", "without args");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.player_pager_fragment, container, false);
        // The child fragment manager ties the page fragments to this fragment's lifecycle, and
        // FragmentStatePagerAdapter keeps only nearby pages alive while saving the state of the
        // others.
        pagerAdapter = new PlayerPagerAdapter(getChildFragmentManager());
        ViewPager vp = (ViewPager)rootView.findViewById(R.id.player_pager);
        vp.setAdapter(pagerAdapter);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewPager viewPager = (ViewPager)rootView.findViewById(R.id.player_pager);
        // Runs on each resume, so coming back to this screen moves the pager to startIndex again;
        // for example, index 3 shows the fourth player.
        viewPager.setCurrentItem(startIndex);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected Fragment allocFooter() {
        return null;
    }

    @Override
    public String getCurrentTab() {
        return currentPlayerDetailTab;
    }

    @Override
    public void setCurrentTab(String tab) {
        // The value lasts for the life of this fragment instance and is what getCurrentTab returns
        // to any page.
        this.currentPlayerDetailTab = tab;
    }

    /**
     * Inner class so it reads the outer fragment's arrays directly, with one page per entry in
     * players.
     */
    public class PlayerPagerAdapter extends FragmentStatePagerAdapter {
        public PlayerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return players.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Each call creates a new detail fragment; for example, position 2 gets players[2] and
            // myPlayers[2] together with the shared team id and name.
            return PlayerDetailMainFragment.newInstance(curTeamId, teamName, players[position], myPlayers[position]);
        }
    }

}
