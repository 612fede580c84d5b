/*
 * Shows a full-screen dialog for choosing which player fills one lineup slot, either a pitch
 * position or a bench place picked by the index argument. All data comes from the target fragment,
 * which must implement Listener: it supplies every player and the current Lineup, and it receives
 * the chosen player id. onResume looks for the player already in the slot and shows him in a
 * one-row list, or shows a placeholder button naming the position when the slot is empty. The
 * candidate list comes through PlayerListDelegate. For it this class builds a node of players
 * filtered by the goalkeeper rule and, for outfield and bench slots, ranked by how well each
 * player's current place and the target position suit him.
 */
package ca.rennevan.kickofflegends.fragments.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.adapters.PlayerListAdapter;
import ca.rennevan.kickofflegends.custom_views.LineupButton;
import ca.rennevan.kickofflegends.delegates.PlayerListDelegate;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.Lineup;
import ca.rennevan.kickofflegends.models.Player;
import ca.rennevan.kickofflegends.models.PlayerFilterCondition;
import ca.rennevan.kickofflegends.models.PositionInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class PlayerSelector extends DialogFragment implements PlayerListDelegate.Parent<Player, PlayerListAdapter, KolData.PlayersNode> {
    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String MY_TEAM_ID = "my_team_id";
    private static final String INDEX = "index";
    private static final String LABELS = "labels";



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
         *  Initialise
         */
        final Bundle args = getArguments();
        // Arguments are expected to come from newInstance, since getArguments() is used without a
        // null check.
        myTeamId = args.getInt(MY_TEAM_ID);
        positionToFullfillIndex = args.getInt(INDEX);
        positionLabels = args.getStringArray(LABELS);
        positionToPointMap = new HashMap<>();

        // A pitch position or the bench?
        if (positionToFullfillIndex < positionLabels.length) {
            // Example: with 11 labels, index 3 fills labels[3], while index 11 or above is a bench
            // slot with no position label.
            positionToFullfill = positionLabels[positionToFullfillIndex];
            selectingBenchPlayer = false;
        } else {
            positionToFullfill = null;
            selectingBenchPlayer = true;
        }


        /*
         *  Build the points map
         */
        final String rankedKeys[] = new String[]{
            "X2", "02", "B2", "12", "22", "X1", "B1", "01", "11", "X0", "00", "B0", "B3", "B4", "10", "21", "20", "XB", "0B", "1B", "2B", "BB",
        };
        // Each key scores by its place in the array: the first, X2, gets 22 and the last, BB, gets
        // 1, so sortPlayers puts higher scores first. The first character is where the player
        // stands now: X means not in the lineup, B means the bench, and a digit is the match score
        // of his current pitch label. The second character is B for a bench pick, or else the
        // match score for the target position.
        int n = rankedKeys.length;
        for (String k : rankedKeys) {
            positionToPointMap.put(k,n);
            --n;
        }

        /*
         *  Go parent
         */
        delegate = new PlayerListDelegate(this, myTeamId);
    }


    @Override
    public View onCreateView(LayoutInflater inflater
        , ViewGroup container
        , Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.player_selector_dialog, container);

        /*
         *  Build the UI elements
         */

        // Build the list view
        currentPlayerListView = (ListView)rootView.findViewById(R.id.current_player_selector_list_view);
        // The row holds the current occupant, so tapping it just closes the dialog without calling
        // onPlayerSelected, which leaves the lineup unchanged.
        currentPlayerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 0.- Is the item enabled?
                if (position < getAllPlayers().size()) {
                    // 1.- Dismiss the dialog
                    dismiss();
                }
            }
        });

        // Delegate to deal with the player assortment
        delegate.onCreateView(getActivity(), rootView);

        // Build the disabled UI elements
        noCurrentPlayerView = rootView.findViewById(R.id.no_current_player_indicator);
        // The button sits inside the placeholder view, so it is looked up there rather than in the
        // root.
        lineupButton = (LineupButton)noCurrentPlayerView.findViewById(R.id.current_player_selector_lineup_button);
        /*
         *  Done
         */
        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Set the dialog style
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // Set in onResume because the dialog window exists by then. MATCH_PARENT on both sides
        // makes the dialog fill the screen.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(params);

        // What is the player being selected if any
        currentSelectedPlayer = getCurrentSelectedPlayer();



        // Deal with the list view assortment
        if (currentSelectedPlayer != null) {
            // Adapter
            currentPlayerListView.setVisibility(View.VISIBLE);
            noCurrentPlayerView.setVisibility(View.GONE);
            // Built from a one-element list that holds only the occupant.
            final PlayerListAdapter adapter = new PlayerListAdapter(getContext()
                , buildCurrentPlayerArray(currentSelectedPlayer)
                , getLineup()
                , positionToFullfill
                , positionToFullfillIndex
                , positionLabels
            );
            currentPlayerListView.setAdapter(adapter);
            // Trigger the initial filtering
            adapter.getFilter().filter("");
        } else {
            // Empty slot. For a bench slot positionToFullfill is null and is passed to the button
            // as is.
            currentPlayerListView.setVisibility(View.GONE);
            noCurrentPlayerView.setVisibility(View.VISIBLE);

            // Show the position to fill
            lineupButton.setPostPostion(positionToFullfill);
        }

        // Delegate to deal with the player assortment
        delegate.onResume();
    }


    @Override
    public void onPause() {
        // The delegate is paused before the fragment itself.
        delegate.onPause();
        super.onPause();
    }


    /**
     * Reports the choice to the target fragment under this dialog's slot index. If the target is
     * not a Listener, the choice is dropped with no error.
     */
    private void updateLineup(int playerId) {
        final Fragment parant = getTargetFragment();

        if (parant instanceof Listener) {
            ((Listener)parant).onPlayerSelected(positionToFullfillIndex, playerId);
        }
    }

    /**
     * A null player gives an empty list, though onResume only calls this with a non-null one.
     */
    private ArrayList<Player> buildCurrentPlayerArray(Player currentPlayer) {
        final ArrayList<Player> result = new ArrayList<>();

        if (currentPlayer != null) {
            result.add(currentPlayer);
        }

        return result;
    }



    /**
     * Index 0 takes goalkeepers, indexes 1 to 10 take outfielders, and 11 and above take bench
     * candidates.
     */
    private ArrayList<Player> buildSelectablePlayerArray(Player currentPlayer) {
        if (positionToFullfillIndex == 0) {
            return buildSelectableGoalkeeperArray(currentPlayer);
        } else if (positionToFullfillIndex < 11) {
            return buildSelectableNotGoalkeeperArray(currentPlayer);
        } else {
            return buildSelectableBenchArray(currentPlayer);
        }
    }

    /**
     * Every player except the occupant, goalkeepers included, ranked by sortPlayers.
     */
    private ArrayList<Player> buildSelectableBenchArray(Player currentPlayer) {
        final ArrayList<Player> result = new ArrayList<>();

        for (Player player : getAllPlayers()) {
            // Is it not the current player
            if (!samePlayer(player, currentPlayer)) {
                // Add to the list
                result.add(player);
            }
        }

        // Done
        return sortPlayers(result);
    }

    /**
     * Goalkeepers are left out, and so is the occupant.
     */
    private ArrayList<Player> buildSelectableNotGoalkeeperArray(Player currentPlayer) {
        final ArrayList<Player> result = new ArrayList<>();

        for (Player player : getAllPlayers()) {
            // Is this a goalkeeper guy?
            if (!player.isGoalkeeper()) {
                // Is it not the current player
                if (!samePlayer(player, currentPlayer)) {
                    // Add to the list
                    result.add(player);
                }
            }
        }

        // Done
        return sortPlayers(result);
    }


    /**
     * Points are worked out once per player into a map keyed by Player_id, so the comparator does
     * no Lineup lookups. Players sort by points descending, then by Average descending: a player
     * with key X2 (22) comes before one with BB (1), and on equal points an Average of 80 comes
     * before 75. The list is sorted in place and the same list is returned.
     */
    private ArrayList<Player> sortPlayers(ArrayList<Player> players) {
        final Lineup lyn = getLineup();

        // Build a player to points mapping
        final HashMap<Integer, Integer> playerPointMap = new HashMap<>();
        for (Player player : players) {
            playerPointMap.put(player.Player_id
                ,calcPlayerPositionningPonderation(lyn, player)
            );
        }

        // Sort the guys
        Collections.sort(players, new Comparator<Player>() {
            @Override
            public int compare(Player left, Player right) {
                // Get the positioning
                final int diff = playerPointMap.get(right.Player_id) - playerPointMap.get(left.Player_id);
                if (diff != 0) {
                    return diff;
                } else {
                    return right.Average - left.Average;
                }
            }
        });

        // Done
        return players;
    }


    /**
     * Lineup positions are 1-based, hence fieldPos - 1 as the label index, and a position past the
     * label count means the bench. Example: a player at position 4 whose labels[3] match scores 1,
     * with a target match of 2, gets key "12", the fourth entry, worth 19 points. The same player
     * not in the lineup, during a bench pick, gets "XB", worth 5.
     */
    private int calcPlayerPositionningPonderation(Lineup lyn, Player player) {
        // What is the field position of the model player
        final Integer fieldPos = lyn.getPlayerPosition(player.Player_id);

        // Build the key
        final String key =
            (fieldPos == null
                ? "X"
                : (fieldPos <= positionLabels.length
                    ? String.format(Locale.ROOT, "%d"
                        , PositionInfo.positionMatches(positionLabels[fieldPos - 1], player.getPositions())
                    )
                    : "B"
                )
            ) +
            (selectingBenchPlayer
                ? "B"
                : String.format(Locale.ROOT, "%d"
                    , PositionInfo.positionMatches(positionToFullfill, player.getPositions())
                )
            )
        ;

        return positionToPointMap.get(key);
    }


    /**
     * Unlike the other two builders this list is not ranked, so it keeps the order from
     * getAllPlayers.
     */
    private ArrayList<Player> buildSelectableGoalkeeperArray(Player currentPlayer) {
        final ArrayList<Player> result = new ArrayList<>();

        for (Player player : getAllPlayers()) {
            // Is this a goalkeeper guy?
            if (player.isGoalkeeper()) {
                // Is it not the current player
                if (!samePlayer(player, currentPlayer)) {
                    // Add to the list
                    result.add(player);
                }
            }
        }

        // Done
        return result;
    }


    /**
     * Slot index i is occupied by the player whose 1-based position equals i + 1. The first match
     * wins, and null means the slot is empty.
     */
    private Player getCurrentSelectedPlayer() {
        final ArrayList<Player> players = getAllPlayers();
        final Lineup lyn = getLineup();

        // Parse the players
        for (Player player : players) {
            final Integer fieldPos = lyn.getPlayerPosition(player.Player_id);

            // Is this the guy at the position we are filling
            if ((fieldPos != null) && fieldPos.equals(positionToFullfillIndex + 1)) {
                return player;
            }
        }

        // Not found
        return null;
    }

    /**
     * Casts the target fragment without a check. Both getters read from the host on every call, so
     * they always reflect its current data.
     */
    private ArrayList<Player> getAllPlayers() {
        return ((Listener)getTargetFragment()).getAllPlayers();
    }


    private Lineup getLineup() {
        return ((Listener)getTargetFragment()).getLineup();
    }


    /**
     * Any null player or null id counts as different, so a null occupant excludes nobody. Ids are
     * compared with equals because Player_id is a boxed value.
     */
    static private boolean samePlayer(Player lPlayer, Player rPlayer) {
        if ((lPlayer == null)
            || (rPlayer == null)
            || (lPlayer.Player_id == null)
            || (rPlayer.Player_id == null)
        ) {
            return false;
        } else {
            return lPlayer.Player_id.equals(rPlayer.Player_id);
        }
    }


    /**
     * The caller must also set a target fragment that implements Listener, because every player
     * and lineup lookup goes through it.
     */
    public static PlayerSelector newInstance(int myTeamId, int index, String[] labels) {
        final PlayerSelector result = new PlayerSelector();
        final Bundle args = new Bundle();
        args.putInt(MY_TEAM_ID, myTeamId);
        args.putInt(INDEX, index);
        args.putStringArray(LABELS, labels);
        result.setArguments(args);
        return result;
    }


    public interface Listener {
        ArrayList<Player> getAllPlayers();
        Lineup getLineup();
        void onPlayerSelected(int index, int playerId);
    }

    /*
     *  Data members
     */
    private int myTeamId;
    private int positionToFullfillIndex;
    private String positionToFullfill;
    private String positionLabels[];
    private LineupButton lineupButton;
    private PlayerListDelegate delegate;
    private ListView currentPlayerListView;
    private View noCurrentPlayerView;
    /**
     * Refreshed on every onResume, and read by allocPlayersNode to leave the occupant out of the
     * candidates.
     */
    private Player currentSelectedPlayer;
    /**
     * Filled in onCreate from rankedKeys, and looked up by calcPlayerPositionningPonderation.
     */
    private HashMap<String, Integer> positionToPointMap;
    private boolean selectingBenchPlayer;


    /*
     *  Delegate parent implementation
     */
    @Override
    public PlayerListAdapter allocAdapter(Context context, List<Player> players, int teamId) {
        // The context and teamId parameters are ignored. The fragment's own context and slot data
        // are used instead.
        return new PlayerListAdapter(getContext()
            , players
            , getLineup()
            , positionToFullfill
            , positionToFullfillIndex
            , positionLabels
        );
    }

    @Override
    public KolData.PlayersNode allocPlayersNode
        (Set<PlayerFilterCondition> conditions
        , Integer limit
        , String orderField
        , Boolean orderAscending) {

        // The filter conditions, limit, order field and direction are ignored; the node always
        // holds the full selectable list. Any failure is printed and yields null.
        try {
            final KolData.PlayersNode result = KolData.get().allocPlayersNode();
            // Relies on currentSelectedPlayer as set in onResume.
            result.set(buildSelectablePlayerArray(currentSelectedPlayer));
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Left empty: a change of conditions does not rebuild the node.
     */
    @Override
    public void refreshPlayersNodeOnConditionsChanged
        (KolData.PlayersNode node
        , Set<PlayerFilterCondition> conditions
        , Integer limit
        , String orderField
        , Boolean orderAscending) {
    }

    @Override
    public void onItemSelected(PlayerListAdapter adapter, int position) {
        // Only a real item writes the lineup. The target fragment is told first, then the dialog
        // closes.
        if (position < adapter.getCount()) {
            final Player selectedPlayer = (Player) adapter.getItem(position);

            // Update the lineup
            updateLineup(selectedPlayer.Player_id);

            // Dismiss the dialog
            dismiss();
        }
    }
}
