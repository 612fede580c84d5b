/*
 * Turns JSON about a user's achievement progress into Achievement objects: fromJSONObject reads
 * one entry, and fromJSONArray applies it to each element in order.
 */
package ca.rennevan.kickofflegends.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Achievement {

    public Integer id;
    public ArrayList<Reward> rewards;
    public String title;
    public Integer type;
    public String description;
    public String picture;
    public Integer progress;
    public Integer progress_id;
    public Boolean completed;
    public Boolean claimed;


    public static Achievement fromJSONObject(JSONObject JSONAchievement) throws JSONException {
        Achievement a = new Achievement();
        // Top-level keys hold the progress record (id, progress, completed, claimed), while
        // rewards, picture, title and description come from the nested achievement object.
        a.id = JSONAchievement.getInt("id");

        a.rewards = new ArrayList<>();
        JSONArray JSONreward = JSONAchievement.getJSONObject("achievement").getJSONArray("rewards");
        // Each reward becomes a Reward built from its integer quantity and string type, and an
        // empty rewards array leaves an empty list.
        for (int i = 0; i < JSONreward.length(); i++) {
            JSONObject JSONRewardsData = JSONreward.getJSONObject(i);
            Reward reward = new Reward(JSONRewardsData.getInt("quantity"), JSONRewardsData.getString("type"));
            a.rewards.add(reward);
        }
        a.picture = JSONAchievement.getJSONObject("achievement").getString("picture");
        a.title = JSONAchievement.getJSONObject("achievement").getString("title");
        // type is not read from the JSON and is always 0.
        a.type = 0;
        a.progress = JSONAchievement.getInt("progress");
        a.progress_id = JSONAchievement.getInt("id");
        a.completed = JSONAchievement.getBoolean("completed");
        a.claimed = JSONAchievement.getBoolean("claimed");
        a.description = JSONAchievement.getJSONObject("achievement").getString("description");
        return a;
    }

    public static ArrayList<Achievement> fromJSONArray(JSONArray JSONAchievements) throws JSONException {
        ArrayList<Achievement> results = new ArrayList<Achievement>();
        // Any element that is missing a required key throws JSONException, so no partial list is
        // returned.
        for (int i = 0; i < JSONAchievements.length(); i++) {
            Achievement achievement = fromJSONObject(JSONAchievements.getJSONObject(i));
            results.add(achievement);
        }
        return results;
    }

}
