/*
 * Shows one player's contract state and lets the user release the contract, make a contract offer,
 * watch the player or buy energy. onResume makes the fragment the controller's active editor and
 * adds listeners on the players, team energize cost and watches nodes. The controller then feeds
 * it the user's data through updateMe and the player through updatePlayer, and each data change
 * redraws through updatePlayerUI. Contract saves are dispatched by the controller through
 * saveChanges, using currentAction as chosen by the buttons. Energy purchases bypass the
 * controller and run their own save tracker guarded by saveLock.
 */
package ca.rennevan.kickofflegends.fragments.maincontents.PlayerDetail;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.custom_views.AvatarView;
import ca.rennevan.kickofflegends.fragments.dialogs.ReplenishEnergy;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.Player;
import ca.rennevan.kickofflegends.tools.DataMgr;
import ca.rennevan.kickofflegends.tools.KolAnalyticsTrackers;

import com.android.volley.Request;
import com.android.volley.Response;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a PlayerEditorEx it receives updateMe, updatePlayer, cancelChanges, saveChanges and
 * finalizeSave from the player controller while registered as active editor, which is between
 * onResume and onPause.
 */
public class PlayerContractsFragment extends PlayerDetailBaseFragment implements PlayerDetailBaseFragment.PlayerEditorEx {
    // Private Vars
    private Player player;
    /**
     * Watch list from watchesNode; stays null until its first notification, and updatePlayerUI
     * skips the watch section until then.
     */
    private ArrayList<Player> players;
    /**
     * Starts from the "team_id" argument and is replaced by updateMe; every ownership check
     * compares against it.
     */
    private int myTeamId;
    /**
     * Set by updateMe; no other code here reads it.
     */
    private int myMillions;
    /**
     * Star balance, compared with the player's star cost to decide whether the offer button can
     * show.
     */
    private int myStars;

    // View Reference
    View rootView;
    /**
     * Counts taken from the playersNode list, used by canReleasePlayer; reset to 0 in onResume
     * before the listener refills them.
     */
    private int myGoalkeeperCount;
    private int myPlayerCount;
    /**
     * "my_player" argument; isReleasedPlayer combines it with the current team to detect a player
     * the user has just let go.
     */
    private boolean myPlayer;
    /**
     * True while an energy purchase started here is in flight; both replenish handlers return
     * early while it is set, so a second tap sends no second request.
     */
    private boolean saveLock;
    private KolData.SimpleJSONObjectNode teamEnergyNode;
    /**
     * Stays 0 until the team energize cost node reports; passed to the replenish dialog.
     */
    private int teamReplenishCost = 0;


    // Actions
    private static final int CONTRACT_ACTION_NONE = 0;
    private static final int CONTRACT_ACTION_RELEASE = 1;
    private static final int CONTRACT_ACTION_MAKE_OFFER = 2;

    // Cached Data
    private int currentAction;
    /**
     * The player's CurrentContract, or null when the player has no contract (initial_seasons
     * missing or 0); null hides the contract section and rules out a release.
     */
    private JSONObject currentContract;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // getArguments must be non-null and "team_id" must hold an Integer, since the cast unboxes
        // it into an int.
        myPlayer = arguments.getBoolean("my_player");
        currentAction = CONTRACT_ACTION_NONE;
        myTeamId = (Integer)arguments.get("team_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The root stays invisible until updatePlayerInfo has drawn the first player.
        rootView = inflater.inflate(R.layout.fragment_playerdetails_contract, container, false);
        rootView.setVisibility(View.INVISIBLE);
        Button releaseButton = (Button)rootView.findViewById(R.id.releaseContractButton);
        releaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only selects the action; updateActionForm may demote it back to NONE when it is
                // not allowed, and it reports the dirty state to the controller.
                currentAction = CONTRACT_ACTION_RELEASE;
                updateActionForm();
            }
        });
        Button makeOfferButton = (Button)rootView.findViewById(R.id.offerContract);
        makeOfferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentAction = CONTRACT_ACTION_MAKE_OFFER;
                updateActionForm();
            }
        });
        ImageView replenish = (ImageView)rootView.findViewById(R.id.replenishEnergy);
        // Cliquer pour recharger l'énergie
        replenish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog reads the player's energy, so this click relies on updatePlayer
                // having set the player.
                openReplenishEnergyDialog();
            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        addBaseInfo();
    }

    @Override
    public void onResume() {
        // Cleared before the listener is added so counts from an earlier visit are not used before
        // fresh data arrives.
        myGoalkeeperCount = 0;
        myPlayerCount = 0;
        super.onResume();
        // Registering first lets the controller route updateMe and updatePlayer here before the
        // listeners fire.
        getPlayerController().setActiveEditor(this);
        // Watch Players
        dataListeners.add(kolData.playersNode.addListener(new DataMgr.OnChanged<ArrayList<Player>>() {
            @Override
            public void onDataChanged(ArrayList<Player> players) {
                // Counts are recomputed in full on each change; e.g. 25 players including 3
                // goalkeepers give myPlayerCount 25 and myGoalkeeperCount 3.
                int goalkeeperCount = 0;
                int playerCount = 0;
                for (Player player : players) {
                    if (player.isGoalkeeper()) {
                        goalkeeperCount++;
                    }
                    playerCount++;
                }
                myGoalkeeperCount = goalkeeperCount;
                myPlayerCount = playerCount;
                // Data may arrive before updatePlayer, so redraws wait until a player is set.
                if (player != null) {
                    updatePlayerUI();
                }
            }
        }));
        try {
            // A failure to obtain the node is only printed, and teamReplenishCost keeps its
            // previous value.
            teamEnergyNode = kolData.getTeamEnergizeCostNode(myTeamId);
            //-- Watch team_energize cost
            dataListeners.add(teamEnergyNode.addListener(new DataMgr.OnChanged<JSONObject>() {
                @Override
                public void onDataChanged(JSONObject energyRoot) {
                    try {
                        // A response without "cost" leaves the previous cost in place.
                        teamReplenishCost = energyRoot.getInt("cost");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }));
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Watch watched players
        dataListeners.add(kolData.watchesNode.addListener(new DataMgr.OnChanged<ArrayList<Player>>() {
            @Override
            public void onDataChanged(ArrayList<Player> players) {
                PlayerContractsFragment.this.players = players;
                // The watch list can arrive after updatePlayer has drawn the player without it.
                if (player != null) {
                    updatePlayerUI();
                }
            }
        }));
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause so the controller stops sending updates to a paused
        // fragment.
        getPlayerController().resetActiveEditor(this);
        super.onPause();
    }

    @Override
    public void updateMe(KolData.Me me) {
        myTeamId = me.getMyTeamId();
        myMillions = me.getMyMillions();
        // Stars arrive as a string; a non-numeric value throws NumberFormatException here.
        myStars = Integer.parseInt(me.getMyStars());
    }

    @Override
    public void updatePlayer(Player player) {
        this.player = player;
        // A null player only clears the field; the screen keeps whatever was drawn last.
        if (this.player != null) {
            currentContract = this.player.CurrentContract;
            // If the player is NOT under contract
            if (currentContract.optInt("initial_seasons", 0) == 0) {
                currentContract = null;
            }
            updatePlayerUI();
        }
    }

    @Override
    public void cancelChanges() {
        currentAction = CONTRACT_ACTION_NONE;
        updateActionForm();
    }

    @Override
    public void saveChanges(KolData kolData, KolAnalyticsTrackers.KolTracker appTracker, PlayerDetailBaseFragment.SaveProgressTracker progressTracker) {
        // With NONE nothing is sent.
        if (currentAction == CONTRACT_ACTION_RELEASE) {
            releaseContract(kolData, appTracker, progressTracker);
        } else if (currentAction == CONTRACT_ACTION_MAKE_OFFER) {
            makeTheOffer(kolData, appTracker, progressTracker);
        }
    }

    @Override
    public void finalizeSave(KolData kolData) {
        // Marks the players data stale once every save has ended.
        kolData.playersDataNode.invalidate();
    }

    /**
     * Order matters: updateCurrentOffer may show the best-offer panel, and updateActionForm, in
     * offer mode, hides it again through displayOfferForm.
     */
    private void updatePlayerUI() {
        // Basic player Info
        updatePlayerInfo();
        updateCurrentContract();
        updateCurrentOffer();
        updateActionForm();
        // The watch section applies only to players of other teams, once the watch list is known.
        if (player.Team_id != myTeamId && players != null) {
            updateWatchPlayer();
        }
    }

    private void updatePlayerInfo() {
        // Show energy replenishment if require
        LinearLayout replenishSection = (LinearLayout) rootView.findViewById(R.id.energize_player);
        // The energy panel shows only for a player of the user's own team whose energy is below
        // 100.
        if (player.Energy < 100 &&
                player.Team_id == myTeamId){
            replenishSection.setVisibility(View.VISIBLE);
        }
        else{
            replenishSection.setVisibility(View.INVISIBLE);
        }

        // Reveal the contract form
        rootView.setVisibility(View.VISIBLE);
    }

    private void updateCurrentContract() {
        LinearLayout currentContractSection = (LinearLayout) rootView.findViewById(R.id.contractCurrent);
        // If the player is currently under contract
        if (currentContract != null) {
            // Current Contract Values
            String dureeVal = (
                currentContract.optInt("initial_seasons", 0)
                - currentContract.optInt("seasons", 0) + 1
            ) + "/" + currentContract.optInt("initial_seasons", 0) + " " + getContext().getString(R.string.GENERIC_WORDS_SEASONS);

            TextView dureeContract = (TextView) currentContractSection.findViewById(R.id.contractDuration);
            TextView teamNameCon = (TextView) currentContractSection.findViewById(R.id.contractTeam);

            dureeContract.setText(dureeVal);
            if (player.Team_name != null) {
                teamNameCon.setText(player.Team_name);
            } else{
                teamNameCon.setVisibility(View.GONE);
            }
            // The salary is shown as stored with an "M" suffix; a missing salary shows "0M".
            String salaryVal = currentContract.optString("salary", "0") + "M";
            TextView salaryText = (TextView) currentContractSection.findViewById(R.id.contractSalary);
            salaryText.setText(salaryVal);

            currentContractSection.setVisibility(View.VISIBLE);
        } else {
            currentContractSection.setVisibility(View.GONE);
        }


    }

    /**
     * Status 0 leaves the section as it already is, 1 shows the "watching" text, 2 shows the watch
     * button and 3 hides the section.
     */
    private void updateWatchPlayer(){
        LinearLayout watchPlayerSection = (LinearLayout) rootView.findViewById(R.id.watchPlayerSection);
        Button watchPlayerButton = (Button) watchPlayerSection.findViewById(R.id.watchPlayerButton);
        TextView watchingPlayerText = (TextView) watchPlayerSection.findViewById(R.id.watchingPlayer);
        switch (watchPlayerStatus(player.Player_id)){
            case 0:
                break;
            case 1:
                watchPlayerSection.setVisibility(View.VISIBLE);
                watchPlayerButton.setVisibility(View.GONE);
                watchingPlayerText.setVisibility(View.VISIBLE);
                break;
            case 2:
                watchPlayerSection.setVisibility(View.VISIBLE);
                watchPlayerButton.setVisibility(View.VISIBLE);
                watchPlayerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Sends the "add" action; on success watchPlayer closes this fragment.
                        watchPlayer(player.Player_id, "add");
                    }
                });
                watchingPlayerText.setVisibility(View.GONE);
                break;
            case 3:
                watchPlayerSection.setVisibility(View.GONE);
        }
    }

    /**
     * On success the fragment is popped and both the watches and players nodes are invalidated, so
     * the lists that feed this screen are marked stale.
     */
    private void watchPlayer(int playerId, String action){
        kolData.watchPlayer(playerId, action, new KolData.OnPlayerWatch() {
            @Override
            public void onPlayerWatch() {
                // Remove this Fragment
                getActivity().getSupportFragmentManager().popBackStack();
                // Notify Data
                kolData.watchesNode.invalidate();
                kolData.playersNode.invalidate();
            }
        });
    }

    /**
     * Answers 3 unless the watch list holds fewer than 2 players and the contract's seasons is not
     * 1; a missing seasons reads as 0 and passes. E.g. one watched player with another id and a
     * player who cannot be offered a contract gives 2.
     */
    private int watchPlayerStatus(int playerId){
        if (players.toArray().length < 2 &&
                player.CurrentContract.optInt("seasons") != 1) {
            for (Player p : players) {
                if (p.Player_id == playerId) {
                    // Player already watched
                    return 1;
                }
            }
            if (!playerCanBeOfferedAContract()) {
                // Can watch the player
                return 2;
            }
            // Nothing to change in the watch section
            return 0;
        }
        // Watch list is full or contract has only one season left.
        return 3;
    }

    /**
     * A pending offer is shown in full; without one, a contract in its last season (seasons == 1)
     * shows the panel with only the no-offer notice; otherwise the panel is hidden.
     */
    private void updateCurrentOffer() {
        LinearLayout currentOffer = (LinearLayout) rootView.findViewById(R.id.bestOffer);
        if (player.hasOffer()) {
            currentOffer.setVisibility(View.VISIBLE);
            displayCurrentOffer(player.PendingOffer);
        } else {
            if (currentContract != null && currentContract.optInt("seasons", 0) == 1) {
                LinearLayout pendingOffer = (LinearLayout)currentOffer.findViewById(R.id.pendingOffer);
                pendingOffer.setVisibility(View.GONE);
                currentOffer.setVisibility(View.VISIBLE);
                TextView notice = (TextView)currentOffer.findViewById(R.id.noOffer);
                notice.setVisibility(View.VISIBLE);
            } else {
                currentOffer.setVisibility(View.GONE);
            }
        }
    }

    private void updateActionForm() {
        // Every controlled view starts as GONE, and the cases below only switch some of them to
        // VISIBLE, so a view left out of a case ends up hidden.
        Map<Integer, Integer> displayForms = new HashMap<>();
        displayForms.put(R.id.selectActionSection, View.GONE);
        displayForms.put(R.id.makeOfferSection, View.GONE);
        displayForms.put(R.id.notEnough, View.GONE);
        displayForms.put(R.id.releasePlayerSection, View.GONE);
        displayForms.put(R.id.justReleasePlayerSection, View.GONE);
        displayForms.put(R.id.releaseContractButton, View.GONE);
        displayForms.put(R.id.offerContract, View.GONE);

        boolean dirty = false;
        boolean canReleasePlayer = canReleasePlayer();
        boolean playerCanBeOfferedAContract = playerCanBeOfferedAContract();
        // E.g. a star cost of 5 with a balance of 3 gives false: the offer button is hidden and
        // notEnough is shown in the offer-only branch.
        boolean hasStars = (player.getStarCost() <= myStars);

        // Handle non available actions.
        if (currentAction == CONTRACT_ACTION_MAKE_OFFER && !playerCanBeOfferedAContract) {
            currentAction = CONTRACT_ACTION_NONE;
        } else if (currentAction == CONTRACT_ACTION_RELEASE && !canReleasePlayer) {
            currentAction = CONTRACT_ACTION_NONE;
        }

        // A player the user has just released shows only the released notice, whatever the action,
        // and leaves dirty false.
        if (isReleasedPlayer()) {
            displayForms.put(R.id.justReleasePlayerSection, View.VISIBLE);
        } else {
            switch(currentAction) {
                case CONTRACT_ACTION_RELEASE:
                    displayForms.put(R.id.releasePlayerSection, View.VISIBLE);
                    dirty = true;
                    break;
                case CONTRACT_ACTION_MAKE_OFFER:
                    displayOfferForm();
                    displayForms.put(R.id.makeOfferSection, View.VISIBLE);
                    dirty = true;
                    break;
                case CONTRACT_ACTION_NONE:
                    // In this branch the offer button follows only playerCanBeOfferedAContract;
                    // the star balance is not consulted.
                    if (canReleasePlayer) {
                        displayForms.put(R.id.selectActionSection, View.VISIBLE);
                        displayForms.put(R.id.releaseContractButton, canReleasePlayer ? View.VISIBLE : View.GONE);
                        displayForms.put(R.id.offerContract, playerCanBeOfferedAContract ? View.VISIBLE : View.GONE);
                    } else if (playerCanBeOfferedAContract) {
                        displayForms.put(R.id.selectActionSection, View.VISIBLE);
                        displayForms.put(R.id.releaseContractButton, canReleasePlayer ? View.VISIBLE : View.GONE);
                        displayForms.put(R.id.offerContract, playerCanBeOfferedAContract ? View.VISIBLE : View.GONE);
                        // This second put replaces the entry just above, so in this branch the
                        // star balance alone decides the offer button.
                        displayForms.put(R.id.offerContract, hasStars ? View.VISIBLE : View.GONE);
                        displayForms.put(R.id.notEnough, hasStars ? View.GONE : View.VISIBLE);
                    }
                    break;
            }
        }
        // First set all hidden ones as necessary
        for (Map.Entry<Integer, Integer> entry : displayForms.entrySet()) {
            if (entry.getValue() == View.GONE) {
                View target = rootView.findViewById(entry.getKey());
                target.setVisibility(View.GONE);
            }
        }
        // Then set all visible ones
        for (Map.Entry<Integer, Integer> entry : displayForms.entrySet()) {
            if (entry.getValue() == View.VISIBLE) {
                View target = rootView.findViewById(entry.getKey());
                target.setVisibility(View.VISIBLE);
            }
        }

        // Dirty is true only while a release or offer form is shown, which is what makes
        // saveChanges send something.
        getPlayerController().setDirty(this, dirty);
    }

    /**
     * True when the screen was opened for one of the user's players and the player's team is now
     * null or another team, as after a release.
     */
    private boolean isReleasedPlayer() {
        return (this.myPlayer &&
            (this.player.Team_id == null || !this.player.Team_id.equals(myTeamId)));
    }

    /* Require 23 Players & 2 Goalkeepers left after drop */
    private boolean canReleasePlayer() {
        // Release needs a contract, a player on the user's team, and counts above the minimums;
        // e.g. a goalkeeper count equal to MIN_GOALKEEPERS_TEAM already blocks releasing a
        // goalkeeper.
        if (currentContract == null) return false;
        if (!player.Team_id.equals(myTeamId)) return false;

        if (player.isGoalkeeper()) {
            if (myGoalkeeperCount <= MIN_GOALKEEPERS_TEAM) return false;
        }
        if (myPlayerCount <= MIN_PLAYERS_TEAM) return false;
        return true;
    }

    private boolean playerCanBeOfferedAContract() {
        // Delegates the rule to Player, passing the user's team.
        return player.playerCanBeOfferedAContract(myTeamId);
    }

    /**
     * Fills the best-offer panel from the offer's team.user_info fields and its salary and
     * seasons.
     */
    private void displayCurrentOffer(JSONObject po) {
        Log.i("CurrentOffer:", "po: " + po.toString());
        LinearLayout currentOffer = (LinearLayout) rootView.findViewById(R.id.bestOffer);
        LinearLayout pendingOffer = (LinearLayout)currentOffer.findViewById(R.id.pendingOffer);
        AvatarView avatarOwner = (AvatarView) currentOffer.findViewById(R.id.ownerAvatar);
        TextView avatarOwnerName = (TextView) currentOffer.findViewById(R.id.ownerName);
        TextView avatarOwnerTeamName = (TextView) currentOffer.findViewById(R.id.ownerTeam);
        TextView avatarOfferSalary = (TextView) currentOffer.findViewById(R.id.ownerOffer);
        TextView noOffer = (TextView) currentOffer.findViewById(R.id.noOffer);

        try {
            Context context = getContext();
            // The panel is switched to offer mode before parsing; a JSONException stops filling
            // midway and is only logged, so fields set up to that point stay.
            pendingOffer.setVisibility(View.VISIBLE);
            noOffer.setVisibility(View.GONE);
            // Set Photo & name
            String avatarImageSrc = po.getJSONObject("team").getJSONObject("user_info").getString("avatar");
            // Full URLs are used as given; a relative path such as "img/a.png" becomes the game
            // domain followed by "/img/a.png".
            if (avatarImageSrc.startsWith("http")) {
                avatarOwner.setAvatarUri(avatarImageSrc);
            } else {
                avatarOwner.setAvatarUri(KolData.getGameDomain() + "/" + avatarImageSrc);
            }

            avatarOwnerName.setText(po.getJSONObject("team").getJSONObject("user_info").getString("first_name") + " " + po.getJSONObject("team").getJSONObject("user_info").getString("last_name"));
            avatarOwnerTeamName.setText(po.getJSONObject("team").getJSONObject("user_info").getString("team_name"));
            double salaryVal = po.getDouble("salary");
            Integer dureeVal = po.getInt("seasons");
            // E.g. salary 2.5 over 3 seasons gives "2.5", the millions word, " / 3 " and the
            // seasons word.
            avatarOfferSalary.setText(salaryVal + context.getString(R.string.GENERIC_WORDS_SMALL_MILLIONS) + " / " + dureeVal + " " + context.getString(R.string.GENERIC_WORDS_SEASONS));
        } catch (JSONException e) {
            Log.i("ContractsApp", "That didn't work");
        }
    }

    /**
     * Hides the best-offer panel and rebuilds the spinner's options from the current player each
     * time the offer form is drawn.
     */
    private void displayOfferForm() {
        View offerForm = rootView.findViewById(R.id.makeOfferSection);
        LinearLayout currentOffer = (LinearLayout) rootView.findViewById(R.id.bestOffer);
        currentOffer.setVisibility(View.GONE);
        // Now Update the Form
        Spinner contrats = (Spinner) offerForm.findViewById(R.id.contractSpinner);
        contrats.setAdapter(createOfferAdaptor());
        contrats.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Sends the selected seasons/salary pair and the non-compete flag. startSave runs before the
     * request and endSave only in the success callback, which also resets the action and marks the
     * players and user data stale.
     */
    private void makeTheOffer(KolData kolData, KolAnalyticsTrackers.KolTracker appTracker, PlayerDetailBaseFragment.SaveProgressTracker progressTracker) {
        Spinner contrats = (Spinner) rootView.findViewById(R.id.contractSpinner);
        CheckBox nonCompete = (CheckBox) rootView.findViewById(R.id.nonCompete);
        Object selected = contrats.getSelectedItem();
        // The selection is expected to be a seasons/salary pair from ContractSpinnerAdapter; other
        // items send nothing and take no save lock.
        if (selected instanceof Pair) {
            final Pair offer = (Pair) selected;
            if (offer.first instanceof Integer && offer.second instanceof Double) {
                progressTracker.startSave(this);
                kolData.savePlayerOffer(player.Player_id, (Integer) offer.first, (Double) offer.second, nonCompete.isChecked(), new KolData.OnPlayerOfferSavedInterface() {
                    @Override
                     public void onOfferSaved() {
                        // E.g. 3 seasons at 2.5 gives the label "3 years / 2.50".
                        appTracker.sendAction("PlayerAction", "MakeOffer", String.format("%d years / %3.2f", offer.first, offer.second), player.Player_id);
                        // Save Completed
                         progressTracker.endSave(PlayerContractsFragment.this);
                        // Reset Fragment + Refresh Data
                         currentAction = CONTRACT_ACTION_NONE;
                         kolData.playersDataNode.invalidate();
                         kolData.meDataNode.invalidate();
                     }
                });
            }
        }
    }

    /**
     * startSave runs before the request and endSave in its callback; the fragment is popped right
     * after the request is issued, and the callback uses the kolData and tracker passed in.
     */
    private void releaseContract(KolData kolData, KolAnalyticsTrackers.KolTracker appTracker, PlayerDetailBaseFragment.SaveProgressTracker progressTracker) {
        progressTracker.startSave(this);
        kolData.releasePlayerContract(player.Player_id, new KolData.OnContractReleasedInterface() {
            @Override
            public void onContractReleased() {
                appTracker.sendAction("PlayerAction", "ReleasePlayer", "Player", player.Player_id);
                progressTracker.endSave(PlayerContractsFragment.this);
                // Reset Fragment + Refresh Data
                currentAction = CONTRACT_ACTION_NONE;
                kolData.playersDataNode.invalidate();
                kolData.meDataNode.invalidate();
            }
        });
        // Leave this fragment
        getActivity().getSupportFragmentManager().popBackStack();
    }

    // Adaptor for offers.
    private class ContractSpinnerAdapter extends BaseAdapter {
        /**
         * Each item is a (seasons, salary) pair built by createOfferAdaptor, and the item id is
         * just its position.
         */
        private ArrayList<Pair<Integer, Double>> contracts = new ArrayList<>();
        public ContractSpinnerAdapter(ArrayList<Pair<Integer, Double>> contracts) {
            super();
            this.contracts = contracts;
        }

        @Override
        public int getCount() {
            return contracts.size();
        }

        @Override
        public Pair<Integer, Double> getItem(int position) {
            return contracts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Pair<Integer, Double> offer = getItem(position);
            Integer seasons = offer.first;
            Double salary = offer.second;

            LayoutInflater inflater= getActivity().getLayoutInflater();
            // A new row view is inflated for every call.
            View itemView = inflater.inflate(R.layout.contract_selector_item, parent, false);
            TextView nbSeasonTextView = (TextView)itemView.findViewById(R.id.nbSeason);
            nbSeasonTextView.setText(String.format("%d", seasons));

            TextView nbMillionsTextView = (TextView)itemView.findViewById(R.id.nbMillions);
            // The salary is shown with two decimals, e.g. 1.5 as "1.50".
            nbMillionsTextView.setText(String.format("%3.2f", salary));

            TextView plusStarsTextView = (TextView)itemView.findViewById(R.id.nbStarsPlus);
            TextView nbStarsTextView = (TextView)itemView.findViewById(R.id.nbStars);
            // The star cost depends on the player, not on the row, so each row shows the same
            // cost, or none when it is 0 or less.
            int starsRequired = player.getStarCost();
            if (starsRequired > 0) {
                plusStarsTextView.setVisibility(View.VISIBLE);
                nbStarsTextView.setVisibility(View.VISIBLE);
                nbStarsTextView.setText(String.format("%d", player.getStarCost()));
            } else {
                plusStarsTextView.setVisibility(View.GONE);
                nbStarsTextView.setVisibility(View.GONE);
            }
            return itemView;
        }
    }

    /**
     * getContractOptions returns an object keyed by season counts written as strings, each holding
     * a salary; every key becomes one spinner option.
     */
    private ContractSpinnerAdapter createOfferAdaptor() {
        ArrayList<Pair<Integer, Double>> options = new ArrayList<>();

        JSONObject vals = player.getContractOptions(this.player.MinSalary, this.player.Age);
        CheckBox nonCompete = (CheckBox)rootView.findViewById(R.id.nonCompete);

        // Can only set non compete on player you own.
        if (myTeamId == player.Team_id) {
            nonCompete.setVisibility(View.VISIBLE);
        } else {
            nonCompete.setVisibility(View.INVISIBLE);
        }

        DecimalFormat df = new DecimalFormat(".##");
        Double nonCompeteMil = 0.0;
        try {
            // The non-compete price is five times the one-season salary; e.g. 1.25 gives 6.25. A
            // missing "1" key leaves it at 0.
            nonCompeteMil = vals.getDouble("1") * 5.0;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        nonCompete.setText(String.format(getString(R.string.TEMPLATES_PARTIALS_PLAYER_CONTRACT_ADD_NON_COMPETE), df.format(nonCompeteMil)));

        for (Iterator<String> i = vals.keys(); i.hasNext(); ) {
            String keyYears = i.next();
            // Every key must parse as an integer, or NumberFormatException ends the build; a
            // salary that is not a number becomes 0.0.
            Integer seasons = Integer.parseInt(keyYears);
            Double salary = vals.optDouble(keyYears, 0.0);
            options.add(new Pair(seasons, salary));
        }
        return new ContractSpinnerAdapter(options);
    }

    private void openReplenishEnergyDialog(){

        ReplenishEnergy dialog = new ReplenishEnergy();
        // The dialog gets the player's energy as an int and the last known team cost; the listener
        // is attached after show.
        dialog.percentage = player.Energy.intValue();
        dialog.teamReplenishCost = teamReplenishCost;
        dialog.show(getActivity().getFragmentManager(), "EnergizePlayer");
        dialog.setParent(new ReplenishEnergy.Listener() {
            @Override
            public void replenishPlayer() {
                onReplenishPlayerSave();

            }

            @Override
            public void replenishTeam() {
                onReplenishTeamSave();
            }
        });

    }

    /**
     * The tracker counts savers in its own set: the first startSave takes saveLock, and when the
     * last endSave empties the set the lock is released, finalizeSave runs and the players and
     * user data are marked stale.
     */
    private void onReplenishPlayerSave() {
        if (saveLock) return;
        final Set<Object> saveInProgress = new HashSet<>();
        final PlayerDetailBaseFragment.SaveProgressTracker tracker = new PlayerDetailBaseFragment.SaveProgressTracker() {
            @Override
            public void startSave(Object savingThing) {
                if (saveInProgress.size() == 0) {
                    saveLock = true;
                }
                saveInProgress.add(savingThing);
            }

            @Override
            public void endSave(Object savedThing) {
                saveInProgress.remove(savedThing);
                if (saveInProgress.size() == 0) {
                    saveLock = false;
                    finalizeSave(kolData);
                    kolData.playersDataNode.invalidate();
                    kolData.meDataNode.invalidate();
                }
            }
        };

        savePlayerReplenish(kolData, getAppTracker(), tracker);
    }

    /**
     * Same tracker as for a single player, here wrapped around the team-wide energize request.
     */
    private void onReplenishTeamSave() {
        if (saveLock) return;
        final Set<Object> saveInProgress = new HashSet<>();
        final PlayerDetailBaseFragment.SaveProgressTracker tracker = new PlayerDetailBaseFragment.SaveProgressTracker() {
            @Override
            public void startSave(Object savingThing) {
                if (saveInProgress.size() == 0) {
                    saveLock = true;
                }
                saveInProgress.add(savingThing);
            }

            @Override
            public void endSave(Object savedThing) {
                saveInProgress.remove(savedThing);
                if (saveInProgress.size() == 0) {
                    saveLock = false;
                    finalizeSave(kolData);
                    kolData.playersDataNode.invalidate();
                    kolData.meDataNode.invalidate();
                }
            }
        };

        saveTeamReplenish(kolData, getAppTracker(), tracker);
    }

    /**
     * POSTs with no body to the player's energy-boost endpoint; only a successful response ends
     * the save and releases saveLock.
     */
    private void savePlayerReplenish(KolData kolData, KolAnalyticsTrackers.KolTracker appTracker, final PlayerDetailBaseFragment.SaveProgressTracker progressTracker) {
        progressTracker.startSave(this);
        requestHelper.makeJsonObjRequest(Request.Method.POST,
                KolData.getGameDomain() + "/api/player/energy-boost/" + player.Player_id,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject energyResponse) {
                        appTracker.sendAction("PlayerAction", "ReplenishEnergy", null, 0);
                        progressTracker.endSave(PlayerContractsFragment.this);
                    }
                });
    }

    /**
     * POSTs with no body to the team energize endpoint for myTeamId; only a successful response
     * ends the save and releases saveLock.
     */
    private void saveTeamReplenish(KolData kolData, KolAnalyticsTrackers.KolTracker appTracker, final PlayerDetailBaseFragment.SaveProgressTracker progressTracker) {
        progressTracker.startSave(this);
        requestHelper.makeJsonObjRequest(Request.Method.POST,
                KolData.getGameDomain() + "/api/teams/" + myTeamId + "/energize",
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject energyResponse) {
                        appTracker.sendAction("TeamAction", "ReplenishEnergy", null, 0);
                        progressTracker.endSave(PlayerContractsFragment.this);
                    }
                });
    }
}
