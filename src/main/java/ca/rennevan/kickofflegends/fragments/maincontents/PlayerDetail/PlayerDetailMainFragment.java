/*
 * Hosts the player detail screen as a tab host with contract, stats and three skill-category tabs,
 * and acts as the PlayerController their editors report to. On each resume it registers one
 * DataMgr.ListenerGate for the me data, the player, the watch list and, for the user's own player,
 * the training lists. When the gate fires, every active editor receives the stored values and the
 * tab titles are recomputed. Editors report unsaved edits through setDirty, which switches the
 * options menu to edit actions. Save and Cancel work on a snapshot of the dirty editors, with
 * saveLock ignoring new requests while one is running.
 */
package ca.rennevan.kickofflegends.fragments.maincontents.PlayerDetail;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.fragments.maincontents.PlayerDetail.PlayerDetailBaseFragment.PlayerController;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.Player;
import ca.rennevan.kickofflegends.tools.DataMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class PlayerDetailMainFragment extends PlayerDetailBaseFragment implements PlayerController {
    public static final String TabTag_Contracts = "Offer";
    public static final String TabTag_Stats = "Stats";
    public static final String TabTag_Technical = "Technical";
    public static final String TabTag_Physical = "Physical";
    public static final String TabTag_Mental = "Mental";
    public static final String TabTag_AllDistribution = "AllDistr";

    public interface PlayerFragmentContainer {
        void setCurrentTab(String tab);
        String getCurrentTab();
    }

    /**
     * Editors with unsaved changes; when this set is non-empty, the options menu shows the edit
     * actions.
     */
    private Set<PlayerEditor> dirtyEditors;
    /**
     * True while cancel runs or while any save is in flight; onSave and onCancel return
     * immediately while it is set.
     */
    private boolean saveLock;
    private FragmentTabHost tabHost;
    /**
     * Reset to false by each setupDataListeners call until its gate fires; setActiveEditor pushes
     * data immediately only when this is true.
     */
    boolean allDataAcquired;
    private int currentPlayerId;
    private int currentTeamId;
    private String currentTeamName;
    /**
     * Editors that are currently resumed; only these receive data when the gate fires.
     */
    private Set<PlayerEditor> activeEditors;
    private JSONArray trainingInProgress;
    private JSONArray availableTrainings;
    private boolean myPlayer;
    private PointDistributionController pointDistributionController;
    /**
     * Chooses between per-category skill tab titles and one combined title; onCreateView sets it
     * to false.
     */
    private boolean pointDistributionInOneTab;
    /**
     * Maps each tab tag to its index in the tab widget, filled in addTab order, so a tab's view
     * can be found by its tag.
     */
    private Map<String, Integer> tagToPositionMap;
    private Context mContext;

    /**
     * Latest values from the data listeners; me and player are cleared on pause and refilled after
     * the next resume.
     */
    KolData.Me me;
    KolData.PlayerNode playerNode;
    Player player;
    KolData.WatchesNode watchesNode;
    ArrayList<Player> players;

    /**
     * teamId and playerId are unboxed into the bundle, so both must be non-null.
     */
    public static PlayerDetailMainFragment newInstance(Integer teamId, String teamName, Integer playerId, boolean myPlayer) {
        PlayerDetailMainFragment fragment = new PlayerDetailMainFragment();
        Bundle args = new Bundle();
        args.putInt(TEAM_ID, teamId);
        args.putString(TEAM_NAME, teamName);
        args.putInt(PLAYER_ID, playerId);
        args.putBoolean(MY_PLAYER, myPlayer);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are read once here, and the editor sets and point controller are created
        // fresh, so they start empty whenever the fragment is created.
        Bundle arguments = getArguments();
        currentTeamId = arguments.getInt(TEAM_ID);
        currentTeamName = arguments.getString(TEAM_NAME);
        currentPlayerId = arguments.getInt(PLAYER_ID);
        myPlayer = arguments.getBoolean(MY_PLAYER);
        allDataAcquired = false;
        saveLock = false;
        dirtyEditors = new HashSet<>();
        activeEditors = new HashSet<>();
        pointDistributionController = new PointDistributionController(this);
        tagToPositionMap = new HashMap<>();
        setIntro(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_playerdetail_main, container, false);

        // The tab host places each tab's fragment in R.id.tab_content through the child fragment
        // manager, making tab fragments children of this one so getPlayerController finds it.
        tabHost = (FragmentTabHost)rootView.findViewById(R.id.tabs_widget);
        tabHost.setup(getActivity(), getChildFragmentManager(), R.id.tab_content);

        // The order of these calls sets the indices in tagToPositionMap: Offer 0, Stats 1,
        // Technical 2, Physical 3, Mental 4.
        addTab(TabTag_Contracts,    R.string.GENERIC_WORDS_CONTRACT,                PlayerContractsFragment.class,                  PlayerContractsFragment.buildParams(getArguments(), TabTag_Contracts));
        addTab(TabTag_Stats,        R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_STATS_TITLE,           PlayerStatsFragment.class,                      PlayerStatsFragment.buildParams(getArguments(), TabTag_Stats));
        pointDistributionInOneTab = false;
        // The three skill tabs share one fragment class and differ only in their tag and the
        // category key passed in their arguments.
        addTab(TabTag_Technical,    R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_TECHNICAL_TITLE,       PlayerPointDistributionByCategoryFragment.class, PlayerPointDistributionByCategoryFragment.buildParams(getArguments(), TabTag_Technical, "TECH"));
        addTab(TabTag_Physical,     R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_PHYSICAL_TITLE,        PlayerPointDistributionByCategoryFragment.class, PlayerPointDistributionByCategoryFragment.buildParams(getArguments(), TabTag_Physical, "PHYS"));
        addTab(TabTag_Mental,       R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_MENTAL_TITLE,          PlayerPointDistributionByCategoryFragment.class, PlayerPointDistributionByCategoryFragment.buildParams(getArguments(), TabTag_Mental, "MENTAL"));
        // Only a parent that implements PlayerFragmentContainer is told of tab changes, which
        // setCurrentTab later reads back to restore the same tab.
        final Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof PlayerFragmentContainer) {
            final PlayerFragmentContainer playerContainer = (PlayerFragmentContainer)parentFragment;
            tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String tabId) {
                    playerContainer.setCurrentTab(tabId);
                }
            });
        }

        return rootView;
    }

    private void addTab(String tabTag, int titleId, Class<?> fragmentClass, Bundle args) {
        // The new index is the map size before insertion, matching the position the tab host gives
        // the tab added next.
        tagToPositionMap.put(tabTag, tagToPositionMap.size());
        tabHost.addTab(tabHost.newTabSpec(tabTag).setIndicator(getString(titleId)), fragmentClass, args);
    }

    /**
     * Only a change of state touches the set: marking a dirty editor dirty, or a clean editor
     * clean, leaves it as is. The menu is invalidated only when the set goes from empty to
     * non-empty or back, the two cases where onCreateOptionsMenu picks a different menu. Tab
     * titles are refreshed on every call.
     */
    @Override
    public void setDirty(PlayerEditor editor, boolean dirty) {
        boolean isDirty = dirtyEditors.contains(editor);
        if (!dirty && isDirty) {
            dirtyEditors.remove(editor);
            if (dirtyEditors.size() == 0)
                getActivity().invalidateOptionsMenu();
        } else if (dirty && !isDirty) {
            // Checked before the add, so this detects the empty-to-non-empty case.
            if (dirtyEditors.size() == 0)
                getActivity().invalidateOptionsMenu();
            dirtyEditors.add(editor);
        }
        updateTabTitles();
    }

    /**
     * A tab counts as dirty when any dirty editor is a PlayerDetailBaseFragment whose tab tag
     * matches; editors of other types never mark a tab.
     */
    private boolean isDirtyTab(String tabTag) {
        for (PlayerEditor editor : dirtyEditors) {
            if (editor instanceof PlayerDetailBaseFragment) {
                PlayerDetailBaseFragment viewFragment = (PlayerDetailBaseFragment)(editor);
                if (tabTag.equals(viewFragment.getMyTabTag()))
                    return true;
            }
        }
        return false;
    }

    @Override
    public void setActiveEditor(PlayerEditor editor) {
        // Adding an editor twice has no effect because activeEditors is a set; if data has not
        // arrived yet, the editor is served when the gate fires.
        activeEditors.add(editor);
        if (allDataAcquired)
            notifyEditorOfChange(editor);
    }

    @Override
    public void resetActiveEditor(PlayerEditor editor) {
        activeEditors.remove(editor);
    }

    @Override
    public PointDistributionController getPointDistributionController() {
        return pointDistributionController;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // With at least one dirty editor, the menu is replaced by the edit actions; with none, the
        // menu built by super stays.
        if (dirtyEditors.size() > 0) {
            menu.clear();
            inflater.inflate(R.menu.edit_actions, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.edit_cancel:
                onCancel();
                return true;

            case R.id.edit_done:
                onSave();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The options menu is enabled here and disabled in onPause, so the edit actions appear only
     * while this fragment is resumed. A new listener gate is registered on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        setHasOptionsMenu(true);
        if (myPlayer)
            getAppTracker().sendScreenName("MyPlayerDetails");
        else
            getAppTracker().sendScreenName("OtherPlayerDetails");
        setCurrentTab();
        setHasOptionsMenu(true);
        setupDataListeners();
    }

    /**
     * Switches to the parent's remembered tab only when both tags are non-empty and differ. For
     * example, a parent tag of "Mental" with the current tag "Offer" switches to Mental, while a
     * null or empty tag on either side leaves the tab unchanged.
     */
    private void setCurrentTab() {
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof PlayerFragmentContainer) {
            PlayerFragmentContainer playerContainer = (PlayerFragmentContainer) parentFragment;
            String parentTabTag = playerContainer.getCurrentTab();
            String currentTabTag = tabHost.getCurrentTabTag();
            if (parentTabTag != null && currentTabTag != null && !parentTabTag.isEmpty() && !currentTabTag.isEmpty() && !parentTabTag.equals(currentTabTag)) {
                tabHost.setCurrentTabByTag(parentTabTag);
            }
        }
    }

    /**
     * Each listener only stores its value; the work happens in the gate's own callback, registered
     * last. The gate is kept in dataListeners, a collection from the base class.
     */
    private void setupDataListeners() {
        allDataAcquired = false;
        DataMgr.ListenerGate listenerGate = new DataMgr.ListenerGate();
        dataListeners.add(listenerGate);
        listenerGate.add(kolData.me, new DataMgr.OnChanged<KolData.Me>() {
            @Override
            public void onDataChanged(KolData.Me newValue) {
                me = newValue;
            }
        });
        // The player node is allocated once per fragment and reused on later resumes; myPlayer
        // chooses between the own-team and other-team allocators.
        if (playerNode == null) {
            if (myPlayer)
                playerNode = kolData.allocPlayerNode(currentPlayerId);
            else
                playerNode = kolData.allocOtherTeamPlayer(currentPlayerId);
        }
        listenerGate.add(playerNode, new DataMgr.OnChanged<Player>() {
            @Override
            public void onDataChanged(Player player) {
                PlayerDetailMainFragment.this.player = player;
            }
        });
        // An allocation failure is only printed; watchesNode stays null, so allocation is tried
        // again on the next resume.
        if (watchesNode == null ) {
            try {
                watchesNode = kolData.allocWatchesNode();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        listenerGate.add(watchesNode, new DataMgr.OnChanged<ArrayList<Player>>() {
            @Override
            public void onDataChanged(ArrayList<Player> players) {
                PlayerDetailMainFragment.this.players = players;
            }
        });
        // Only the user's own player listens for training data; for other players both lists are
        // set to empty arrays, so training editors receive empty lists.
        if (myPlayer) {
            listenerGate.add(kolData.trainingsInProgress, new DataMgr.OnChanged<JSONArray>() {
                @Override
                public void onDataChanged(JSONArray newValue) {
                    trainingInProgress = newValue;
                }
            });
            listenerGate.add(kolData.availableTrainingsNode, new DataMgr.OnChanged<JSONArray>() {
                @Override
                public void onDataChanged(JSONArray newValue) {
                    availableTrainings = newValue;
                }
            });
        } else {
            trainingInProgress = new JSONArray();
            availableTrainings = new JSONArray();
        }

        // When the gate reports, data is marked present, every resumed editor receives it, and the
        // tab titles are recomputed from the stored player.
        listenerGate.onChanged(new DataMgr.OnChanged<Boolean>() {
            @Override
            public void onDataChanged(Boolean newValue) {
                allDataAcquired = true;
                for (PlayerEditor editor : activeEditors) {
                    notifyEditorOfChange(editor);
                }
                updateTabTitles();
            }
        });
    }

    /**
     * me and the training lists are delivered before updatePlayer, so an editor already has them
     * when it handles the player. Plain PlayerEditors receive only the player.
     */
    private void notifyEditorOfChange(PlayerEditor editor) {
        if (editor instanceof PlayerEditorEx)
            ((PlayerEditorEx) editor).updateMe(me);
        if (editor instanceof PlayerTrainingEditor)
            ((PlayerTrainingEditor) editor).updateTraining(trainingInProgress, availableTrainings);
        editor.updatePlayer(player);
    }

    @Override
    public void onPause() {
        super.onPause();
        // me and player are dropped here and refilled by the listeners registered on the next
        // resume.
        me = null;
        player = null;
        setHasOptionsMenu(false);
    }

    /**
     * Re-syncs the tab with the parent whenever this fragment becomes shown, either through show
     * or hide or through the user visible hint below.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden)
            setCurrentTab();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser)
            setCurrentTab();
    }

    private void onCancel() {
        if (saveLock)
            return;
        // The lock is held during the loop so a Save or Cancel selected meanwhile is ignored.
        saveLock = true;

        // Iterating over a copy lets an editor call setDirty from cancelChanges without changing
        // the set being looped over.
        List<PlayerEditor> editors = new ArrayList<>();
        editors.addAll(dirtyEditors);

        for (PlayerEditor editor : editors) {
            editor.cancelChanges();
        }

        saveLock = false;
    }

    /**
     * saveLock is set by the tracker, not here: it turns on with the first startSave and off when
     * the last save in flight ends. At that point every snapshotted editor finalizes, and the
     * player node and the players data node are invalidated. For example, if two editors each
     * start one save, the lock holds until both endSave calls, and finalizeSave then runs once per
     * editor. If no editor calls startSave, the lock is never set and finalizeSave never runs.
     */
    private void onSave() {
        if (saveLock)
            return;

        final List<PlayerEditor> editors = new ArrayList<>();
        editors.addAll(dirtyEditors);

        final Set<Object> saveInProcess = new HashSet<>();

        SaveProgressTracker saveTracker = new SaveProgressTracker() {
            @Override
            public void startSave(Object saveObject) {
                if (saveInProcess.size() == 0)
                    saveLock = true;
                saveInProcess.add(saveObject);
            }

            @Override
            public void endSave(Object saveObject) {
                saveInProcess.remove(saveObject);
                if (saveInProcess.size() == 0) {
                    saveLock = false;
                    for (PlayerEditor editor : editors) {
                        editor.finalizeSave(kolData);
                    }
                    playerNode.invalidate();
                    kolData.playersDataNode.invalidate();
                }
            }
        };

        for (PlayerEditor editor : editors) {
            editor.saveChanges(kolData, getAppTracker(), saveTracker);
        }
    }

    /**
     * Every branch reads player, so the player must have been delivered before this runs.
     */
    public void updateTabTitles() {
        updateContractTabTitle();
        if (pointDistributionInOneTab)
            updateDistributionTabTitle();
        else {
            // Goalkeepers use the "GKTECH" category key for the technical tab instead of "TECH".
            updateDistributionTabTitle(TabTag_Technical, player.isGoalkeeper() ? "GKTECH" : "TECH", R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_TECHNICAL_TITLE, R.drawable.ic_training_technical);
            updateDistributionTabTitle(TabTag_Physical, "PHYS", R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_PHYSICAL_TITLE, R.drawable.ic_training_physical);
            updateDistributionTabTitle(TabTag_Mental, "MENTAL", R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_MENTAL_TITLE, R.drawable.ic_training_mental);
        }
    }

    /**
     * Unsaved contract edits take precedence over the contract-offer check. The label stays the
     * generic player word in every state; only the state, and so the color, changes.
     */
    private void updateContractTabTitle() {
        TabState tabState = TabState.ts_neutral;
        if (isDirtyTab(TabTag_Contracts)) {
            tabState = TabState.ts_dirty;
        } else if (player.playerCanBeOfferedAContract(currentTeamId)) {
            tabState = TabState.ts_action_required;
        }
        updateTabTitle(TabTag_Contracts, getString(R.string.GENERIC_WORDS_PLAYER), tabState);

    }

    /**
     * Nothing is updated until all three categories have point data. The state is dirty when
     * remaining points differ from distributable points, and action required when points are
     * available but untouched. For example, 5 distributable with 3 remaining is dirty, 5 with 5 is
     * action required, and 0 with 0 stays neutral. Only the user's own player leaves neutral.
     */
    private void updateDistributionTabTitle() {
        PointDistributionController.PointByCategory pointsTech = pointDistributionController.getPointsOfCategory(player.isGoalkeeper() ? "GKTECH" : "TECH");
        PointDistributionController.PointByCategory pointsPhys = pointDistributionController.getPointsOfCategory("PHYS");
        PointDistributionController.PointByCategory pointsMental = pointDistributionController.getPointsOfCategory("MENTAL");

        if (pointsTech != null && pointsPhys != null && pointsMental != null) {
            pointDistributionController.getMaxPoints();
            int averageTotal = pointsTech.getPlayerAverage() + pointsPhys.getPlayerAverage() + pointsMental.getPlayerAverage();
            int distributableTotal = pointsTech.getPointsToDistribute() + pointsPhys.getPointsToDistribute() + pointsMental.getPointsToDistribute();
            int remainingTotal = pointsTech.getRemainingPointsToDistribute() + pointsPhys.getRemainingPointsToDistribute() + pointsMental.getRemainingPointsToDistribute();

            // Shows the integer mean of the three category averages; for example 60, 70 and 81 sum
            // to 211 and display as 70%. %% prints a literal percent sign.
            String title = String.format(getString(R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_SKILLS_TITLE) + "\n%s%%",
                    averageTotal / 3);

            TabState tabState = TabState.ts_neutral;

            if (myPlayer) {
                if (remainingTotal != distributableTotal)
                    tabState = TabState.ts_dirty;
                else if (distributableTotal > 0)
                    tabState = TabState.ts_action_required;
            }
            updateTabTitle(TabTag_AllDistribution, title, tabState);
        }
    }

    /**
     * Applies the same state rule as the combined title to one category, with the category label
     * as the title. If the controller has no points for the category yet, the tab is left
     * unchanged.
     */
    private void updateDistributionTabTitle(String tabKey, String category, int labelId, int iconId) {
        getTabTextByTag(tabKey);
        PointDistributionController.PointByCategory categoryPoints = pointDistributionController.getPointsOfCategory(category);

        if (categoryPoints != null) {
            categoryPoints.getPlayerPourcentage(pointDistributionController.getMaxPoints());
            int pointsToDistribute = categoryPoints.getPointsToDistribute();
            int remaingPoints = categoryPoints.getRemainingPointsToDistribute();

            String title = getString(labelId);

            TabState tabState = TabState.ts_neutral;

            if (myPlayer) {
                if (remaingPoints != pointsToDistribute)
                    tabState = TabState.ts_dirty;
                else if (pointsToDistribute > 0)
                    tabState = TabState.ts_action_required;
            }

            updateTabTitle(tabKey, title, tabState);
        }
    }

    /**
     * ts_action_required is the only state with its own color. Nothing happens if the tab has no
     * TextView child.
     */
    private void updateTabTitle(String tabKey, String title, TabState tabState) {
        TextView tabTextEl = getTabTextByTag(tabKey);
        if (tabTextEl != null) {
            int tabColorRef = R.color.colorTabNeutral;
            switch (tabState) {
                case ts_action_required:
                    tabColorRef = R.color.colorTabActionRequired;
                    break;
            }
            tabTextEl.setText(title);
            tabTextEl.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            tabTextEl.setTextColor(ContextCompat.getColor(getContext(), tabColorRef));
        }
    }

    /**
     * The tag must have been registered through addTab, because its index is unboxed from the map.
     * Returns the first direct TextView child of that tab's indicator, or null if there is none.
     */
    private TextView getTabTextByTag(String tabKey) {
        ViewGroup tabButton = (ViewGroup) tabHost.getTabWidget().getChildAt(tagToPositionMap.get(tabKey));
        if (tabButton != null) {
            for (int j = 0; j < tabButton.getChildCount(); j++) {
                View tabChild = tabButton.getChildAt(j);
                if (tabChild instanceof TextView)
                    return (TextView)tabChild;
            }
        }
        return null;
    }
}
