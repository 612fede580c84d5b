/*
 * Parses a league reward record from JSON, including the player, team and league it refers to, and
 * turns its rewards object into a list of Reward entries; fromJSONArray does this for each element
 * in order.
 */
package ca.rennevan.kickofflegends.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeagueReward {

    public Integer Reward_id;
    public Player Reward_Player;
    public Team Reward_Team;
    public ArrayList<Reward> Rewards;
    public Integer Season;
    public JSONArray Details;
    public League Reward_League;
    public String Title;
    public String Description;
    public String Creation_date;
    public Boolean Claimed;

    /**
     * Private, so instances come only from fromJSONObject.
     */
    private LeagueReward() {

    }

    public static LeagueReward fromJSONObject(JSONObject JSONLeagueReward) throws JSONException {
        LeagueReward r = new LeagueReward();
        JSONObject rewards = JSONLeagueReward.getJSONObject("league_reward").getJSONObject("rewards");
        r.Rewards = new ArrayList<>();

        // The rewards object has three fixed integer keys, which become Reward entries in the
        // order games, millions, stars, each typed with its key name.
        Reward reward_games = new Reward(rewards.getInt("games"), "games");
        r.Rewards.add(reward_games);

        Reward reward_millions = new Reward(rewards.getInt("millions"), "millions");
        r.Rewards.add(reward_millions);

        Reward reward_stars = new Reward(rewards.getInt("stars"), "stars");
        r.Rewards.add(reward_stars);

        r.Reward_id = JSONLeagueReward.getInt("id");
        r.Season = JSONLeagueReward.getInt("season");
        // A player id of 0 means no player and leaves Reward_Player null, but the player object
        // itself must still be present or getJSONObject throws.
        r.Reward_Player = JSONLeagueReward.getJSONObject("player").getInt("id") != 0 ? Player.fromJSONObject(JSONLeagueReward.getJSONObject("player")) : null;
        // The team and the league are built by their own fromJSONObject methods, so any
        // JSONException those throw propagates out of this call.
        r.Reward_Team = Team.fromJSONObject(JSONLeagueReward.getJSONObject("team"));
        r.Reward_League = League.fromJSONObject(JSONLeagueReward.getJSONObject("league"));
        r.Title = JSONLeagueReward.getJSONObject("league_reward").getString("title");
        r.Description = JSONLeagueReward.getJSONObject("league_reward").getString("description");
        r.Creation_date = JSONLeagueReward.getString("creation_date");
        r.Claimed = JSONLeagueReward.getBoolean("claimed");

        return r;
    }

    public static ArrayList<LeagueReward> fromJSONArray(JSONArray JSONLeagueRewards) throws JSONException {
        ArrayList<LeagueReward> results = new ArrayList<LeagueReward>();
        for (int i = 0; i < JSONLeagueRewards.length(); i++) {
            LeagueReward league_reward = fromJSONObject(JSONLeagueRewards.getJSONObject(i));
            results.add(league_reward);
        }
        return results;
    }

}
