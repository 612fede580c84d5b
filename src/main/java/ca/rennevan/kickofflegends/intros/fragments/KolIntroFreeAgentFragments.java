/*
 * Intro slide where the user picks one free agent from the field players who are not already in
 * the lineup. Each data change rebuilds a shuffled pool, and setPlayer shows one pool entry at a
 * time in a single-row list that loadNewPlayer steps through. Buying passes the player id to the
 * lineup and training slides given to newInstance, unlocks paging and moves forward. Until a
 * player is bought, selecting this slide locks the pager.
 */
package ca.rennevan.kickofflegends.intros.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.adapters.PlayerListAdapter;
import ca.rennevan.kickofflegends.intros.bases.KolIntroBase;
import ca.rennevan.kickofflegends.models.Player;

import java.util.ArrayList;
import java.util.Collections;

public class KolIntroFreeAgentFragments extends KolIntroPlayerDemoBaseFragments  {

    /**
     * Set only through newInstance; buyThisPlayer passes the chosen id to both slides.
     */
    private KolIntroLineupFragments lineupFragment;
    private KolIntroTrainingFragments trainingFragments;

    /**
     * Index into playerPool of the player on screen, not a player id.
     */
    private Integer curPlayer;
    private PlayerListAdapter adaptor;
    /**
     * Id of the bought player; while it is non-null, onSelect leaves paging unlocked.
     */
    private Integer playerBought;
    private ArrayList<Player> playerPool;
    private View buyButton;

    public static KolIntroFreeAgentFragments newInstance(KolIntroLineupFragments lineupFragments, KolIntroTrainingFragments trainingFragments) {
        KolIntroFreeAgentFragments fragment = new KolIntroFreeAgentFragments();
        fragment.lineupFragment = lineupFragments;
        fragment.trainingFragments = trainingFragments;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.intro_free_agents, container, false);
        ListView playerList = (ListView) view.findViewById(R.id.player_list);

        KolIntroBase activity = getKolIntroActivity();

        adaptor = new PlayerListAdapter(getActivity(), new ArrayList<Player>(), -1);
        playerList.setAdapter(adaptor);

        // Setup the load next button

        view.findViewById(R.id.load_new_player).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadNewPlayer();
            }
        });

        buyButton = view.findViewById(R.id.buy_this_player);
        // Stays disabled until setPlayer finds a pool entry to show.
        buyButton.setEnabled(false);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buyThisPlayer();
            }
        });

        activity.unlockCurrentPage();

        view.findViewById(R.id.button_not_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getKolIntroActivity().unlockCurrentPage();
                gotoNextPage();
            }
        });

        return view;
    }
    
    @Override
    protected void onDataChanged(Boolean allDataAvailable) {
        playerPool = new ArrayList<>();
        // Keep the field players that are not in the lineup
        for (Player p : players) {
            if (!p.isGoalkeeper() && lineup.getPlayerLineupInfo(p.Player_id) == null){
                playerPool.add(p);
            }
        }

        // The pool is reshuffled on every data change, so the same index may then point at a
        // different player.
        Collections.shuffle(playerPool);

        // Keeps the previous index while it is in range; otherwise it starts at 0, which also
        // covers the first call, when curPlayer is null.
        if (curPlayer == null || curPlayer >= playerPool.size()) {
            curPlayer = 0;
        }

        setPlayer(curPlayer);
    }

    /**
     * Cycles through the pool; setPlayer wraps past the end back to 0. Does nothing until
     * onDataChanged has built the pool.
     */
    private void loadNewPlayer() {
        if (playerPool != null) {
            setPlayer(curPlayer + 1);
        }
    }
    
    private void buyThisPlayer() {
        // Relies on setPlayer having shown an entry, which is also what enables this button.
        playerBought = playerPool.get(curPlayer).Player_id;

        lineupFragment.setPlayer(playerBought);
        trainingFragments.setPlayer(playerBought);

        getKolIntroActivity().unlockCurrentPage();
        gotoNextPage();
    }
    
    @Override
    protected void setPlayer(int id) {
        // An index past the end wraps to 0; for example, with a pool of 3, setPlayer(3) shows
        // index 0. The check below then fails only for an empty pool, in which case the list is
        // not cleared and buying is disabled.
        if (id >= playerPool.size()) {
            id = 0;
        }
        if (id < playerPool.size()) {
            adaptor.clear();
            adaptor.add(playerPool.get(id));
            curPlayer = id;
            buyButton.setEnabled(true);
        } else {
            buyButton.setEnabled(false);
        }
    }

    @Override
    public void onSelect() {
        KolIntroBase parent = getKolIntroActivity();
        // Keeps the user on this slide until a player is bought; after that the slide can be left
        // freely.
        if (playerBought != null) {
            parent.unlockCurrentPage();
        } else {
            parent.lockCurrentPage();
        }
    }

    @Override
    public void onDeselect() {

    }
}
