/*
 * Shows a player's statistics as list rows, each a JSONObject holding a label and three values,
 * through a PlayerStatAdapter. onCreateView inflates the layout, binds an empty adapter and hides
 * the root view. updatePlayer rebuilds every row from the given player and reveals the view. The
 * fragment is registered as the player controller's active editor between onResume and onPause.
 * Its cancel and save methods have empty bodies.
 */
package ca.rennevan.kickofflegends.fragments.maincontents.PlayerDetail;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.adapters.PlayerStatAdapter;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.Player;
import ca.rennevan.kickofflegends.tools.KolAnalyticsTrackers;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerStatsFragment extends PlayerDetailBaseFragment implements PlayerDetailBaseFragment.PlayerEditor {

    /**
     * Set in onCreateView; updatePlayer uses it and the other view fields, so it must not run
     * before the view is created.
     */
    private ListView PlayerStatList;
    private PlayerStatAdapter adapter;
    private View rootView;
    /**
     * Rows built by the last updatePlayer call, kept apart from the adapter's own list.
     */
    private ArrayList<JSONObject> stats;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_playerdetails_stats, container, false);

        PlayerStatList = (ListView) rootView.findViewById(R.id.playerStatList);
        // The adapter starts with an empty list and only gets rows from the loop at the end of
        // updatePlayer.
        adapter = new PlayerStatAdapter(getActivity(), new ArrayList<JSONObject>());
        stats = new ArrayList<JSONObject>();
        PlayerStatList.setAdapter(adapter);

        // Stays hidden until updatePlayer has filled the rows, so an empty list is not shown
        // first.
        rootView.setVisibility(View.INVISIBLE);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Calls the base class helper once the view exists; the fields above are already set by
        // onCreateView.
        addBaseInfo();
    }

    @Override
    public void updatePlayer(Player player) {
        // The order of these calls is the row order on screen. Goalkeepers get conceded goals and
        // save percentage instead of goals and shots on target, and get no tackles row. Both roles
        // read the "goals" key and only the label differs. Each update replaces the rows.
        stats.clear();
        // The adapter keeps its own entries from the previous call, so without this clear each
        // update would append a second set of rows.
        adapter.clear();
        stats.add(createStat(getString(R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_STATS_GAMES_PLAYED),
                "games_played", player));


        if (player.isGoalkeeper()) {
            stats.add(createStat(getString(R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_STATS_GOALS_CONCEDED),
                    "goals", player));
            stats.add(createStat(getString(R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_STATS_SAVE_PERCENTAGE),
                    "save_percentage", player));
        } else {
            stats.add(createStat(getString(R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_STATS_GOALS),
                    "goals", player));
            stats.add(createStat(getString(R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_STATS_SHOTS_ON_TARGET),
                    "on_target_percentage", player));
        }

        stats.add(createStat(getString(R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_STATS_PASSES_COMPLETED),
                "pass_percentage", player));
        stats.add(createStat(getString(R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_STATS_ASSISTS),
                "assists", player));
        if (!player.isGoalkeeper()) {
            stats.add(createStat(getString(R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_STATS_TACKLES_COMPLETED),
                    "tackle_percentage", player));
        }
        stats.add(createStat(getString(R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_STATS_FOULS),
                "fouls", player));
        stats.add(createStat(getString(R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_STATS_OFFSIDES),
                "offsides", player));
        stats.add(createStat(getString(R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_STATS_FREE_KICKS_CREATED),
                "fouls_won", player));
        stats.add(createStat(getString(R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_STATS_YELLOW_CARDS),
                "yellow_cards", player));
        stats.add(createStat(getString(R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_STATS_RED_CARDS),
                "red_cards", player));
        stats.add(createStat(getString(R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_STATS_SUBBED_OFF),
                "subbed_off", player));
        stats.add(createStat(getString(R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_STATS_SUBBED_ON),
                "substituted_on", player));

        // Rows reach the adapter only after the whole list is built, in the order they were added
        // above.
        for (JSONObject stat : stats)
            adapter.add(stat);

        rootView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds one row with keys "name", "friendly", "league" and "global", reading indexes 0, 1 and
     * 2 of getStat for the same key. For example, createStat("Assists", "assists", p) gives
     * {"name":"Assists","friendly":p.getStat("assists",0),"league":p.getStat("assists",1),"global":p.getStat("assists",2)}.
     * If a put throws, the stack trace is printed and the partly filled object is still returned,
     * so later keys are absent from that row.
     */
    private JSONObject createStat(String statName, String statKey, Player player) {
        JSONObject stat = new JSONObject();
        try {
            stat.put("name", statName);
            stat.put("friendly", player.getStat(statKey, 0));
            stat.put("league", player.getStat(statKey, 1));
            stat.put("global", player.getStat(statKey, 2));
        } catch (JSONException err) {
            err.printStackTrace();
        }
        return stat;
    }

    @Override
    public void onResume() {
        super.onResume();
        getPlayerController().setActiveEditor(this);
    }

    @Override
    public void onPause() {
        // Unregisters before super.onPause, so the controller drops this editor while the fragment
        // is leaving the screen.
        getPlayerController().resetActiveEditor(this);
        super.onPause();
    }

    /**
     * The rows hold no pending edits, so there is nothing to undo or save in these three methods.
     */
    @Override
    public void cancelChanges() {

    }

    @Override
    public void saveChanges(KolData data, KolAnalyticsTrackers.KolTracker tracker, SaveProgressTracker progress) {

    }

    @Override
    public void finalizeSave(KolData data) {

    }
}
