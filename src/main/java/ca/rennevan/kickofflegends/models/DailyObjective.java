/*
 * Maps one daily objective from JSON into a DailyObjective, and maps a JSON array into a list of
 * them in the same order.
 */
package ca.rennevan.kickofflegends.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyObjective {

    public Integer Objective_id;
    public ArrayList<Reward> Rewards;
    public String Title;
    public Integer Type;
    public String Picture;
    public Integer Progress;
    public Boolean Completed;
    public Boolean Claimed;

    /**
     * Private, so instances come only from fromJSONObject.
     */
    private DailyObjective(){

    }

    public static DailyObjective fromJSONObject(JSONObject JSONObjective) throws JSONException {
        DailyObjective d = new DailyObjective();
        d.Claimed = JSONObjective.getBoolean("claimed");

        d.Rewards = new ArrayList<>();
        d.Objective_id = JSONObjective.getInt("id");
        // Unlike in Achievement, rewards sit directly on the objective object, and each entry's
        // quantity and type become one Reward in array order.
        JSONArray JSONreward = JSONObjective.getJSONArray("rewards");
        for (int i = 0; i < JSONreward.length(); i++) {
            JSONObject JSONRewardsData = JSONreward.getJSONObject(i);
            Reward reward = new Reward(JSONRewardsData.getInt("quantity"), JSONRewardsData.getString("type"));
            d.Rewards.add(reward);
        }
        d.Picture = JSONObjective.getString("picture");
        d.Title = JSONObjective.getString("title");
        // Type is fixed at 0 rather than read from the JSON.
        d.Type = 0;
        d.Progress = JSONObjective.getInt("progress");
        d.Completed = JSONObjective.getBoolean("completed");
        return d;
    }

    public static ArrayList<DailyObjective> fromJSONArray(JSONArray JSONObjectives) throws JSONException {
        ArrayList<DailyObjective> results = new ArrayList<DailyObjective>();
        // The first element that fails to parse throws JSONException, and the whole call fails.
        for (int i = 0; i < JSONObjectives.length(); i++) {
            DailyObjective objective = fromJSONObject(JSONObjectives.getJSONObject(i));
            results.add(objective);
        }
        return results;
    }

}
