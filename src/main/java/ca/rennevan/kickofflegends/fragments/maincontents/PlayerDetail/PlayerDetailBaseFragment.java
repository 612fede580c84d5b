/*
 * Shared base for the player detail fragments, defining the contracts between the container and
 * its tab or child fragments. PlayerController is implemented by the container, and PlayerEditor
 * and its extensions by the tabs that show or edit the player. SaveProgressTracker reports
 * asynchronous saves, and TabState values drive tab title colors. Child fragments find their
 * controller by walking up the parent-fragment chain. Each tab reads its own tag from arguments
 * built by buildParams.
 */
package ca.rennevan.kickofflegends.fragments.maincontents.PlayerDetail;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.fragments.bases.KolBaseFragment;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.Player;
import ca.rennevan.kickofflegends.tools.KolAnalyticsTrackers;

import org.json.JSONArray;

public class PlayerDetailBaseFragment extends KolBaseFragment {
    protected static final int MIN_PLAYERS_TEAM = 23;
    protected static final int MIN_GOALKEEPERS_TEAM = 2;

    protected static final String TEAM_ID = "team_id";
    protected static final String TEAM_NAME = "team_name";
    protected static final String PLAYER_ID = "player_id";
    protected static final String MY_PLAYER = "my_player";
    protected static final String TAB_TAG = "tab_tag";

    /**
     * In updateTabTitle only ts_action_required changes the title color; ts_neutral and ts_dirty
     * both use the neutral color.
     */
    public enum TabState {
        ts_neutral,
        ts_dirty,
        ts_action_required,
    }

    /**
     * An editor calls startSave and later endSave with the same object for each save it runs; the
     * tracker keeps these objects in a set.
     */
    public interface SaveProgressTracker {
        void startSave(Object saveObject);
        void endSave(Object saveObject);
    }

    /**
     * Copies the caller's arguments so each tab keeps the team and player keys and adds its own
     * tag; for example "Stats" yields team_id, team_name, player_id, my_player and tab_tag =
     * "Stats".
     */
    public static Bundle buildParams(Bundle originalParams, String myTabTag) {
        Bundle myParams = new Bundle();
        myParams.putAll(originalParams);
        myParams.putString(TAB_TAG, myTabTag);
        return myParams;
    }

    protected interface PlayerController {
        void setDirty(PlayerEditor editor, boolean dirty);
        void setActiveEditor(PlayerEditor editor);
        void resetActiveEditor(PlayerEditor editor);
        PointDistributionController getPointDistributionController();
    }

    protected interface PlayerEditor {
        void updatePlayer(Player player);
        void cancelChanges();
        void saveChanges(KolData kolData, KolAnalyticsTrackers.KolTracker tracker, SaveProgressTracker progressTracker);
        void finalizeSave(KolData kolData);
    }

    protected interface PlayerEditorEx extends PlayerEditor {
        void updateMe(KolData.Me me);
    }

    protected interface PlayerTrainingEditor extends PlayerEditorEx {
        void updateTraining(JSONArray trainingsInProgess, JSONArray availableTrainings);
    }

    /**
     * Starts with this fragment itself, then climbs through parent fragments, returning the first
     * one that implements PlayerController, or null if none does.
     */
    protected PlayerController getPlayerController() {
        Fragment controller = this;
        while (controller != null && !(controller instanceof PlayerController))
            controller = controller.getParentFragment();
        return (PlayerController)(controller);
    }

    /**
     * executePendingTransactions applies the replace immediately, so the basic info fragment is
     * attached before this method returns.
     */
    protected void addBaseInfo() {
        FragmentManager childFragmentManager = getChildFragmentManager();
        PlayerBasicInfo basicInfo = PlayerBasicInfo.newInstance();
        FragmentTransaction transaction = childFragmentManager.beginTransaction();
        transaction.replace(R.id.basicInfo, basicInfo, "playerBasicInfoFragment");
        transaction.commit();
        childFragmentManager.executePendingTransactions();
    }

    /**
     * Relies on arguments built by buildParams; returns null if no tab tag was stored.
     */
    protected String getMyTabTag() {
        return this.getArguments().getString(TAB_TAG);
    }
}
