/*
 * Shows a player's basic info as a child fragment that stays hidden until data arrives. It
 * inflates its layout as invisible and registers itself with the nearest enclosing
 * PlayerController while resumed. updatePlayer fills the views through PlayerBasicInfoViewDelegate
 * and then reveals them. The cancel and save callbacks do nothing, so this editor only displays
 * data.
 */
package ca.rennevan.kickofflegends.fragments.maincontents.PlayerDetail;

import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.delegates.PlayerBasicInfoViewDelegate;
import ca.rennevan.kickofflegends.fragments.maincontents.PlayerDetail.PlayerDetailBaseFragment.PlayerEditor;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.Player;
import ca.rennevan.kickofflegends.tools.KolAnalyticsTrackers;

public class PlayerBasicInfo extends PlayerDetailBaseFragment implements PlayerEditor {
    private View rootView;

    public static PlayerBasicInfo newInstance() {
        return new PlayerBasicInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A view kept from an earlier onCreateView may still be attached to its old container, so
        // it is detached before a new view takes its place.
        if (rootView != null) {
            ViewGroup oldParent = (ViewGroup)rootView.getParent();
            if (oldParent != null)
                oldParent.removeView(rootView);
        }
        try {
            rootView = inflater.inflate(R.layout.fragment_playerdetail_basic_info, container, false);
        } catch (InflateException exp) {
            //What is already there stays
        }

        // Stays invisible until updatePlayer supplies a player, so unfilled fields are never
        // shown.
        rootView.setVisibility(View.INVISIBLE);
        return rootView;
    }

    @Override
    public void updatePlayer(Player player) {
        PlayerBasicInfoViewDelegate.updatePlayerUI(getContext(), rootView, player);
        rootView.setVisibility(View.VISIBLE);
    }

    @Override
    public void cancelChanges() {

    }

    @Override
    public void saveChanges(KolData kolData, KolAnalyticsTrackers.KolTracker tracker, SaveProgressTracker progressTracker) {

    }

    @Override
    public void finalizeSave(KolData kolData) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering on resume lets the controller push data right away if it already has it.
        getPlayerController().setActiveEditor(this);
    }

    @Override
    public void onPause() {
        // Unregistering before the base pause stops the controller from pushing data to a paused
        // fragment.
        getPlayerController().resetActiveEditor(this);
        super.onPause();
    }
}
