package ca.rennevan.kickofflegends.fragments.components;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.adapters.PlayerListAdapter;
import ca.rennevan.kickofflegends.delegates.PlayerListDelegate;
import ca.rennevan.kickofflegends.fragments.bases.KolBaseFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.PlayerPagerFragment;
import ca.rennevan.kickofflegends.models.Player;
import ca.rennevan.kickofflegends.tools.DataMgr;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the Player lists (team players, watches, offers, free agents, last season). Like
 * StarPlayerListFragment, it owns a PlayerListDelegate for the filters, sorting and list; the
 * subclasses supply the node and the player pager a row opens.
 */
public abstract class PlayerListFragmentBase extends KolBaseFragment
    implements PlayerListDelegate.Parent<Player, PlayerListDelegate.Adapter<Player>, DataMgr.Node<ArrayList<Player>>> {

    protected static final String MY_TEAM_ID = "my_team_id";
    protected static final String INITIAL_TAB = "initial_tab";

    protected int myTeamId;
    protected PlayerListDelegate<Player, DataMgr.Node<ArrayList<Player>>> delegate;

    public PlayerListFragmentBase() { }

    public static Bundle buildParams(int myTeamId) {
        Bundle args = new Bundle();
        args.putInt(MY_TEAM_ID, myTeamId);
        return args;
    }

    /**
     * Returns the pager that a row opens; initialTab comes from the arguments and may be null.
     */
    public abstract PlayerPagerFragment createPager(int[] playerIds, int position, boolean[] myPlayers, String initialTab);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myTeamId = getArguments().getInt(MY_TEAM_ID);
        delegate = new PlayerListDelegate<>(this, myTeamId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The star player list layout holds every view the delegate looks up.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_star_player_list, container, false);
        delegate.onCreateView(getActivity(), rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        delegate.onResume();
    }

    @Override
    public void onPause() {
        delegate.onPause();
        super.onPause();
    }

    @Override
    public PlayerListDelegate.Adapter<Player> allocAdapter(Context context, List<Player> players, int teamId) {
        return new PlayerListAdapter(context, players, teamId);
    }

    /**
     * Opens the pager over the rows currently shown (filtered and sorted), starting at the tapped
     * one. Only players of myTeamId are marked as the user's own.
     */
    @Override
    public void onItemSelected(PlayerListDelegate.Adapter<Player> adapter, int position) {
        int count = adapter.getCount();
        int[] playerIds = new int[count];
        boolean[] myPlayers = new boolean[count];
        for (int i = 0; i < count; i++) {
            Player player = adapter.getItem(i);
            playerIds[i] = player.Player_id;
            myPlayers[i] = player.Team_id != null && player.Team_id == myTeamId;
        }

        PlayerPagerFragment pager = createPager(playerIds, position, myPlayers, getArguments().getString(INITIAL_TAB));

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_fragment_container, pager);
        transaction.addToBackStack("TeamFragment");
        transaction.commit();
    }
}
