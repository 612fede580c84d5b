package ca.rennevan.kickofflegends.fragments.components;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.custom_views.LineupButton;
import ca.rennevan.kickofflegends.custom_views.LineupView;
import ca.rennevan.kickofflegends.custom_views.StrategySelectorView;
import ca.rennevan.kickofflegends.fragments.bases.KolMainContentFragment;
import ca.rennevan.kickofflegends.fragments.dialogs.PlayerSelector;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.Lineup;
import ca.rennevan.kickofflegends.models.Player;
import ca.rennevan.kickofflegends.models.StrategiesConfig;
import ca.rennevan.kickofflegends.tools.DataMgr;

import java.util.ArrayList;

/**
 * Fragment to display my team's lineup
 *
 * Pre-conditions: Expects existance of a StrategySelectorView with id strategieSelector
 *                 Expects existance of a LineupView with id lineupView
 *                 Expects a Button with id reset to clear current lineup
 *                 Expects a Button with id autoAssign to request an automatic lineup
 *
 * Expects argument MY_TEAM_ID with value my team's id
 */
public class TeamLineupV2Fragment extends KolMainContentFragment implements PlayerSelector.Listener {
    /**
     * Argument key written by buildParams and read back in onCreate.
     */
    private static final String MY_TEAM_ID = "MY_TEAM_ID";

    private int myTeamId;
    private int myLineupId;
    private Lineup currentLineup = null;
    private Lineup modifiedLineup = null;
    private KolData.PlayersNode playersNode;
    private ArrayList<Player> allPlayers = null;
    private Integer currentStrategy;
    private StrategiesConfig strategiesConfig;
    private View rootView;
    private int displayMode;

    public static Bundle buildParams(int teamId) {
        Bundle args = new Bundle();
        args.putInt(MY_TEAM_ID, teamId);
        return args;
    }

    //region LifeCycle Events
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must come from buildParams, because MY_TEAM_ID is the only value read from
        // them.
        myTeamId = getArguments().getInt(MY_TEAM_ID);
        // Starts on strategy 0 and display mode 2 (jersey), the same mode the jersey button
        // restores.
        currentStrategy = 0;
        displayMode = LineupButton.ModeJersey;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_team_lineup_v2, container, false);
        final LineupView lv = ((LineupView)rootView.findViewById(R.id.lineupView));
        lv.setDisplayMode(displayMode);

        lv.setOnLineupButtonClickedListener(new LineupView.OnLineupButtonClickedListener() {
            @Override
            public void onButtonClicked(int position) {
                onPositionClicked(position);
            }
        });
        ((Button)rootView.findViewById(R.id.reset)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResetClicked();
            }
        });
        ((Button)rootView.findViewById(R.id.autoAssign)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAutoAssignClicked();
            }
        });
        // display mode 3: player energy
        rootView.findViewById(R.id.player_energy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayMode = LineupButton.ModeEnergy;
                lv.setDisplayMode(displayMode);
            }
        });
        // display mode 2: player jersey
        rootView.findViewById(R.id.player_jersey).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayMode = LineupButton.ModeJersey;
                lv.setDisplayMode(displayMode);
            }
        });
        // display mode 1: player average
        rootView.findViewById(R.id.player_average).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayMode = LineupButton.ModeAverage;
                lv.setDisplayMode(displayMode);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lineup values that arrive before the gate has passed are only stored in currentLineup.
        // The gate's own callback then draws them once strategies, lineup and players are all
        // present.
        final DataMgr.ListenerGate lg = new DataMgr.ListenerGate();
        dataListeners.add(lg);

        lg.add(kolData.strategiesConfigNode, new DataMgr.OnChanged<StrategiesConfig>() {
            @Override
            public void onDataChanged(StrategiesConfig value) {
                strategiesConfig = value;
            }
        });

        lg.add(kolData.teamLineupNode, new DataMgr.OnChanged<Lineup>() {
            @Override
            public void onDataChanged(Lineup value) {
                if (lg.passed()) {
                    // all data is ready, refresh the view with the new lineup
                    updatePlayers(value);
                } else {
                    currentLineup = value; // keep it until all data is ready
                }
            }
        });
        try {
            // If either allocation throws, playersNode keeps its previous value.
            KolData.TeamNode teamNode = kolData.allocTeamNode(myTeamId);
            playersNode = kolData.allocPlayersNode(teamNode, kolData.trainingsInProgress);
        } catch (Exception e) {
            e.printStackTrace();
        }
        lg.add(playersNode, new DataMgr.OnChanged<ArrayList<Player>>() {
            @Override
            public void onDataChanged(ArrayList<Player> value) {
                allPlayers = value;
            }
        });

        // setupPositions needs strategiesConfig and must run before updatePlayers, which
        // configures the spinner from currentLineup.formation.
        lg.onChanged(new DataMgr.OnChanged<Boolean>() {
            @Override
            public void onDataChanged(Boolean value) {
                if (value) {
                    setupPositions();
                    updatePlayers(currentLineup);
                }
            }
        });
    }
    //endregion

    //region Data aware lifecycle events
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    //endregion

    //region startSetup
    private void setupStrategySpinner() {
        // Needs both strategiesConfig and a lineup to be set, so call it only after the gate
        // has passed.
        StrategySelectorView view = (StrategySelectorView) rootView.findViewById(R.id.strategieSelector);
        view.setStrategies(strategiesConfig);
        view.setSelectedStrategy(getLineup().formation);
        view.setStrategySelectedListener(new StrategySelectorView.OnStrategySelectedListener() {
            @Override
            public void onStrategySelected(Integer selectedStrategy) {
                // Selecting the strategy that is already current does nothing, so positions are
                // not rebuilt and the lineup is not saved again.
                if (selectedStrategy.equals(currentStrategy))
                    return;
                currentStrategy = selectedStrategy;
                // After an edit the shown lineup is modifiedLineup and currentLineup is null.
                getLineup().formation = currentStrategy;
                setupPositions();
                if (getLineup().isValid()) // no partial update till lineup is completed at least once
                    kolData.saveLineup(getLineup());
            }
        });
    }

    /**
     * Setup UI for displaying current lineup positions squares
     */
    private void setupPositions() {
        // Always 11 positions, each stored as {x, y}; for example positions[3] holds {getX(3),
        // getY(3)}.
        StrategiesConfig.LineupConfig lineup = strategiesConfig.getLineupConfig(currentStrategy);
        int positions[][] = new int[11][2];
        for (int i = 0; i < 11; ++i) {
            positions[i][0] = lineup.getX(i);
            positions[i][1] = lineup.getY(i);
        }
        LineupView view = ((LineupView)rootView.findViewById(R.id.lineupView));
        view.setPositions(positions);
        view.setPositionsLabels(lineup.getPositionLabels());
        if (this.getLineup() != null) {
            view.setLineup(this.getLineup());
        }
    }
    //endregion

    //region Update UI on data change
    public void updatePlayers(Lineup freshLineup) {
        // Once the user has edited the lineup, fresh server values no longer replace it.
        // myLineupId is read from the shown lineup, which is the edited one after an edit.
        if (modifiedLineup == null)
            currentLineup = freshLineup;
        myLineupId = getLineup().getId();
        setupStrategySpinner();
        LineupView view = ((LineupView)rootView.findViewById(R.id.lineupView));
        view.setLineup(getLineup());
    }
    //endregion

    //region Button listeners
    private void onPositionClicked(int position) {
        Log.d("TLF=>", "Position Clicked allPlayers" + getAllPlayers().size());
        // Clicks are ignored until a lineup exists, players are loaded and a strategy is set.
        if ((this.currentLineup == null && this.modifiedLineup == null) || getAllPlayers().size() <= 0 || currentStrategy == null)
            return;
        String[] positionLabel = strategiesConfig.getLineupConfig(currentStrategy).getPositionLabels();
        PlayerSelector playerSelector = PlayerSelector.newInstance(myTeamId, position, positionLabel);
        // The target fragment must belong to the dialog's manager, so the dialog goes in this one's.
        FragmentManager fm = getFragmentManager();
        // The choice comes back through onPlayerSelected, since this fragment implements
        // PlayerSelector.Listener.
        playerSelector.setTargetFragment(this, 1);
        playerSelector.show(fm,"CQUOI");
    }

    @Override
    public void onPlayerSelected(int targetPosition, int id) {
        Log.d("TLF=>", "Player Selected");
        Player player = null;
        // An id that matches no loaded player leaves the lineup unchanged.
        for (Player p : allPlayers) {
            if (p.Player_id.intValue() == id) {
                player = p;
                break;
            }
        }
        if (player == null) {
            return;
        }

        // The first edit moves the lineup reference into modifiedLineup and clears currentLineup,
        // so getLineup returns the edited lineup and updatePlayers stops overwriting it.
        if (this.currentLineup != null) {
            this.modifiedLineup = currentLineup;
            this.currentLineup = null;
        }
        // LineupView positions are 0-based while lineup positions are 1-based: view position 0
        // becomes lineup position 1.
        modifiedLineup.setPlayerAtPosition(targetPosition + 1, player);
        // Only complete lineups are saved, so partial edits stay local.
        if (modifiedLineup.isValid()) {
            kolData.saveLineup(modifiedLineup);
        }

        LineupView lv = ((LineupView)rootView.findViewById(R.id.lineupView));
        lv.setLineup(modifiedLineup);
    }

    private void onResetClicked() {
        // Nothing to reset until a lineup has been received.
        if (this.currentLineup == null && this.modifiedLineup == null)
            return;
        if (this.currentLineup != null) {
            this.modifiedLineup = currentLineup;
            this.currentLineup = null;
        }
        // The reset is only drawn here; nothing is saved.
        modifiedLineup.resetAll();
        LineupView lv = ((LineupView)rootView.findViewById(R.id.lineupView));
        lv.setLineup(modifiedLineup);
    }

    private void onAutoAssignClicked() {
        // The request uses the id taken from the last lineup shown by updatePlayers.
        kolData.getAutoAssign(myLineupId, new KolData.OnAutoAssignResult() {
            @Override
            public void onLineupReceived(Lineup autoLineup) {
                // On the first change, the shown lineup becomes modifiedLineup and currentLineup is
                // cleared, as an edit does. The auto result is then merged into modifiedLineup.
                if (TeamLineupV2Fragment.this.currentLineup != null) {
                    TeamLineupV2Fragment.this.modifiedLineup = currentLineup;
                    TeamLineupV2Fragment.this.currentLineup = null;
                }
                TeamLineupV2Fragment.this.modifiedLineup.updateFromAuto(autoLineup);
                LineupView lv = ((LineupView)TeamLineupV2Fragment.this.rootView.findViewById(R.id.lineupView));
                lv.setLineup(modifiedLineup);
            }
        });
    }
    //endregion

    @Override
    public ArrayList<Player> getAllPlayers() {
        return allPlayers;
    }

    @Override
    public Lineup getLineup() {
        // An edited lineup always takes precedence over the last received one.
        return modifiedLineup == null ? currentLineup : modifiedLineup;
    }
}
