/*
 * Reduces a league's leaderboard JSON to five summaries: top scorer, passer, goalkeeper, tackler
 * and most punished player. Each summary is a new JSONObject with the keys player_name, team_name,
 * player_id, player_team_id, player_avatar and stat, taken from element 0 of the matching array
 * (scorers, assists, goalkeepers, tacklers, punished). Only element 0 is read, so the array order
 * decides who is shown.
 */
package ca.rennevan.kickofflegends.models;

import org.json.JSONException;
import org.json.JSONObject;

public class LeagueLeaderboard {

    /**
     * Each of these fields stays null when the scorers array is empty; otherwise all five are
     * filled.
     */
    public JSONObject Scorer;
    public JSONObject Passer;
    public JSONObject Goalie;
    public JSONObject Tackler;
    public JSONObject Bully;

    public static LeagueLeaderboard fromJSONObject(JSONObject JSONLeagueLeaderboard) throws JSONException {
        LeagueLeaderboard l = new LeagueLeaderboard();
        // Only scorers is checked for entries. Once it has one, the other four arrays must each
        // hold at least one element, or getJSONObject(0) throws JSONException and nothing is
        // returned.
        if (JSONLeagueLeaderboard.getJSONArray("scorers").length() > 0) {
            l.Scorer = new JSONObject();
            l.Passer = new JSONObject();
            l.Goalie = new JSONObject();
            l.Tackler = new JSONObject();
            l.Bully = new JSONObject();
            // player_name joins the first and last names with one space, so first_name A and
            // last_name B give "A B". team_name comes from the player's nested team object, while
            // player_team_id comes from the player's own team_id key.
            l.Scorer.put("player_name", JSONLeagueLeaderboard.getJSONArray("scorers").getJSONObject(0).getJSONObject("player").getString("first_name") + " " + JSONLeagueLeaderboard.getJSONArray("scorers").getJSONObject(0).getJSONObject("player").getString("last_name"));
            l.Scorer.put("team_name", JSONLeagueLeaderboard.getJSONArray("scorers").getJSONObject(0).getJSONObject("player").getJSONObject("team").getString("name"));
            l.Scorer.put("player_id", JSONLeagueLeaderboard.getJSONArray("scorers").getJSONObject(0).getJSONObject("player").getInt("id"));
            l.Scorer.put("player_team_id", JSONLeagueLeaderboard.getJSONArray("scorers").getJSONObject(0).getJSONObject("player").getInt("team_id"));
            l.Scorer.put("player_avatar", JSONLeagueLeaderboard.getJSONArray("scorers").getJSONObject(0).getJSONObject("player").getString("avatar"));
            // The scorer's stat is the goals count, stored as an integer.
            l.Scorer.put("stat", JSONLeagueLeaderboard.getJSONArray("scorers").getJSONObject(0).getInt("goals"));

            l.Passer.put("player_name", JSONLeagueLeaderboard.getJSONArray("assists").getJSONObject(0).getJSONObject("player").getString("first_name") + " " + JSONLeagueLeaderboard.getJSONArray("assists").getJSONObject(0).getJSONObject("player").getString("last_name"));
            l.Passer.put("team_name", JSONLeagueLeaderboard.getJSONArray("assists").getJSONObject(0).getJSONObject("player").getJSONObject("team").getString("name"));
            l.Passer.put("player_id", JSONLeagueLeaderboard.getJSONArray("assists").getJSONObject(0).getJSONObject("player").getInt("id"));
            l.Passer.put("player_team_id", JSONLeagueLeaderboard.getJSONArray("assists").getJSONObject(0).getJSONObject("player").getInt("team_id"));
            l.Passer.put("player_avatar", JSONLeagueLeaderboard.getJSONArray("assists").getJSONObject(0).getJSONObject("player").getString("avatar"));
            // The passer's stat comes from the entry's assists key, which is separate from the
            // assists array that holds the entry.
            l.Passer.put("stat", JSONLeagueLeaderboard.getJSONArray("assists").getJSONObject(0).getInt("assists"));

            l.Goalie.put("player_name", JSONLeagueLeaderboard.getJSONArray("goalkeepers").getJSONObject(0).getJSONObject("player").getString("first_name") + " " + JSONLeagueLeaderboard.getJSONArray("goalkeepers").getJSONObject(0).getJSONObject("player").getString("last_name"));
            l.Goalie.put("team_name", JSONLeagueLeaderboard.getJSONArray("goalkeepers").getJSONObject(0).getJSONObject("player").getJSONObject("team").getString("name"));
            l.Goalie.put("player_id", JSONLeagueLeaderboard.getJSONArray("goalkeepers").getJSONObject(0).getJSONObject("player").getInt("id"));
            l.Goalie.put("player_team_id", JSONLeagueLeaderboard.getJSONArray("goalkeepers").getJSONObject(0).getJSONObject("player").getInt("team_id"));
            l.Goalie.put("player_avatar", JSONLeagueLeaderboard.getJSONArray("goalkeepers").getJSONObject(0).getJSONObject("player").getString("avatar"));
            // The goalie's stat is a string: the highest_saves integer with a percent sign
            // appended, so 72 becomes "72%".
            l.Goalie.put("stat", JSONLeagueLeaderboard.getJSONArray("goalkeepers").getJSONObject(0).getInt("highest_saves") + "%");

            l.Tackler.put("player_name", JSONLeagueLeaderboard.getJSONArray("tacklers").getJSONObject(0).getJSONObject("player").getString("first_name") + " " + JSONLeagueLeaderboard.getJSONArray("tacklers").getJSONObject(0).getJSONObject("player").getString("last_name"));
            l.Tackler.put("team_name", JSONLeagueLeaderboard.getJSONArray("tacklers").getJSONObject(0).getJSONObject("player").getJSONObject("team").getString("name"));
            l.Tackler.put("player_id", JSONLeagueLeaderboard.getJSONArray("tacklers").getJSONObject(0).getJSONObject("player").getInt("id"));
            l.Tackler.put("player_team_id", JSONLeagueLeaderboard.getJSONArray("tacklers").getJSONObject(0).getJSONObject("player").getInt("team_id"));
            l.Tackler.put("player_avatar", JSONLeagueLeaderboard.getJSONArray("tacklers").getJSONObject(0).getJSONObject("player").getString("avatar"));
            // The tackler's stat is formatted the same way from highest_tackles, so 40 becomes
            // "40%".
            l.Tackler.put("stat", JSONLeagueLeaderboard.getJSONArray("tacklers").getJSONObject(0).getInt("highest_tackles") + "%");

            l.Bully.put("player_name", JSONLeagueLeaderboard.getJSONArray("punished").getJSONObject(0).getJSONObject("player").getString("first_name") + " " + JSONLeagueLeaderboard.getJSONArray("punished").getJSONObject(0).getJSONObject("player").getString("last_name"));
            l.Bully.put("team_name", JSONLeagueLeaderboard.getJSONArray("punished").getJSONObject(0).getJSONObject("player").getJSONObject("team").getString("name"));
            l.Bully.put("player_id", JSONLeagueLeaderboard.getJSONArray("punished").getJSONObject(0).getJSONObject("player").getInt("id"));
            l.Bully.put("player_team_id", JSONLeagueLeaderboard.getJSONArray("punished").getJSONObject(0).getJSONObject("player").getInt("team_id"));
            l.Bully.put("player_avatar", JSONLeagueLeaderboard.getJSONArray("punished").getJSONObject(0).getJSONObject("player").getString("avatar"));
            // Both getInt results are ints, so they are added before being stored; for example, 3
            // yellow and 1 red give the integer 4, not the text "31".
            l.Bully.put("stat", JSONLeagueLeaderboard.getJSONArray("punished").getJSONObject(0).getInt("yellow_cards") + JSONLeagueLeaderboard.getJSONArray("punished").getJSONObject(0).getInt("red_cards"));
        }
        // The object is returned even when no summaries were filled, so callers get a non-null
        // object whose fields may be null.
        return l;
    }



}
