/*
 * Intro slide that shows where the player chosen on the free-agent slide could play in the current
 * lineup. setPlayer stores the id and the data callback marks the data ready; setupUI acts only
 * once both have happened. It then finds the player, groups lineup positions by how well they
 * match him, and shows the first candidate. Each tap on the load button shows the next candidate,
 * alternating between groups, and the replace button appears only for occupied positions with
 * match value 2.
 */
package ca.rennevan.kickofflegends.intros.fragments;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.custom_drawable.FieldPartDrawable;
import ca.rennevan.kickofflegends.custom_views.LineupButton;
import ca.rennevan.kickofflegends.delegates.PlayerBasicInfoViewDelegate;
import ca.rennevan.kickofflegends.models.Lineup;
import ca.rennevan.kickofflegends.models.Player;
import ca.rennevan.kickofflegends.models.PositionInfo;
import ca.rennevan.kickofflegends.models.StrategiesConfig;

import java.util.ArrayList;
import java.util.Arrays;

public class KolIntroLineupFragments extends KolIntroPlayerDemoBaseFragments {

    private View rootView;
    private LineupButton lineupButton;
    /**
     * A queue of groups, each itself a queue of lineup indices; updateLineup rotates both.
     */
    private ArrayList<ArrayList<Integer>> positionGroups;
    private ArrayList<String> positionLabels;
    private Player selectedPlayer;
    private View buttonReplace;
    private TextView directiveText;
    /**
     * Id received through setPlayer; it stays null until the free-agent slide passes a choice, and
     * every button checks it.
     */
    private Integer selectedPlayerId;
    private Integer playerToReplace;

    public static KolIntroLineupFragments newInstance () {
        return new KolIntroLineupFragments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.intro_lineup, container, false);

        rootView.findViewById(R.id.lineup_field).setBackground(new FieldPartDrawable(getActivity().getResources()));
        lineupButton = (LineupButton) rootView.findViewById(R.id.player_post);

        rootView.findViewById(R.id.load_new_player).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cycling positions needs a chosen player and the position list that setupUI
                // builds once all data is loaded.
                if (selectedPlayerId != null && positionGroups != null) {
                    updateLineup();
                }
            }
        });

        rootView.findViewById(R.id.button_not_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedPlayerId != null) {
                    gotoNextPage();
                }
            }
        });

        buttonReplace = rootView.findViewById(R.id.button_yes_replace);
        buttonReplace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Advances only once a player is chosen and the data has arrived.
                if (selectedPlayerId != null && allDataAvailable) {
                    gotoNextPage();
                }
            }
        });

        directiveText = (TextView) rootView.findViewById(R.id.directive_text);

       return rootView;
    }

    @Override
    protected void onDataChanged(Boolean allDataAvailable) {
        setupUI();
    }

    @Override
    protected void setPlayer(int id) {
        selectedPlayerId = id;
        setupUI();
    }

    private void setupUI() {
        // Needs both a player id and loaded data, which may arrive in either order, so both
        // setPlayer and onDataChanged call this.
        if (selectedPlayerId !=  null && allDataAvailable != null && allDataAvailable) {
            updateSelectedPlayer();
            buildPositionList();
            updateLineup();
        }
    }

    private void updateSelectedPlayer() {
        if (players == null) {
            return;
        }
        for (Player player : players) {
            // If no player has this id, selectedPlayer keeps its earlier value and the view is not
            // updated.
            if (player.Player_id.equals(selectedPlayerId)) {
                selectedPlayer = player;
                PlayerBasicInfoViewDelegate.updatePlayerUI(getContext(), rootView, selectedPlayer);
            }
        }
    }

    private void buildPositionList() {
        // The labels come from the lineup layout of the current strategy, which is 0 when the
        // strategies data has no numeric strategy value.
        StrategiesConfig.LineupConfig config = strategiesConfig.getLineupConfig(currentStrategy);
        positionLabels = new ArrayList<>(Arrays.asList(config.getPositionLabels()));
        SparseArray<ArrayList<Integer>> matchingPositions = new SparseArray<>();

        // Only label indices 1 through 10 are grouped, so index 0 is never offered, and the labels
        // array needs at least 11 entries.
        for (int i = 1; i < 11; i++) {
            int match = PositionInfo.positionMatches(positionLabels.get(i), selectedPlayer.getPositions());
            if (matchingPositions.get(match) == null) {
                matchingPositions.put(match, new ArrayList<Integer>());
            }
            matchingPositions.get(match).add(i);
        }

        // Group the positions by how well they match the player
        positionGroups = new ArrayList<>();
        // SparseArray keeps its keys ascending, so groups run from the lowest match value up; for
        // example, value 0 for 1-7 and value 2 for 8-10 give [[1..7],[8,9,10]].
        for (int i = 0; i < matchingPositions.size(); i++) {
            positionGroups.add(matchingPositions.valueAt(i));
        }
    }

    /**
     * Round robin: with groups [[1,2],[8,9]], successive calls show 1, 8, 2, 9 and then 1 again,
     * because each used position goes to the back of its group and the group goes to the back of
     * the list.
     */
    private void updateLineup() {
        // Get a position
        ArrayList<Integer> options = positionGroups.remove(0);
        Integer pos = options.remove(0);

        // Recycle this position
        options.add(pos);
        positionGroups.add(options);


        // The player now in that slot, whom the chosen player would replace.
        Lineup.PlayerLineupInfo currentPlayerinfo = lineup.getPlayerAtPosition(pos);

        lineupButton.setPostPostion(positionLabels.get(pos));
        if (currentPlayerinfo != null &&  currentPlayerinfo.player != null) {
            lineupButton.setJersey(currentPlayerinfo.player.Jersey);
            // The match is recomputed from the label the button now holds, and only value 2 offers
            // replacement.
            int posMatch = PositionInfo.positionMatches(lineupButton.getPostPostion(), selectedPlayer.getPositions());
            lineupButton.setBestPosition(posMatch);
            if (posMatch == 2) {
                directiveText.setText(R.string.TUTO_LINEUP_DIRECTIVE_GOOD);
                buttonReplace.setVisibility(View.VISIBLE);
            } else {
                directiveText.setText(R.string.TUTO_LINEUP_DIRECTIVE_BAD);
                buttonReplace.setVisibility(View.GONE);
            }
        } else {
            // An empty slot clears the jersey and the match marker and never offers replacement.
            lineupButton.setJersey(null);
            lineupButton.setBestPosition(0);
            directiveText.setText(R.string.TUTO_LINEUP_DIRECTIVE_BAD);
            buttonReplace.setVisibility(View.GONE);
        }
    }
}
