package ca.rennevan.kickofflegends.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every key is required. One missing key makes fromJSONObject throw, and getItems() then drops the
 * entry.
 */
public class TeamItemCategoryItem {
    public Integer CategoryId;
    public Integer CategoryItemId;
    public Integer CostStars;
    public Double CostMillions;
    public Integer Time;
    public Integer Value;

    private TeamItemCategoryItem() {
    }

    /**
     * categoryItemId comes before categoryId, the reverse of the field order.
     */
    public TeamItemCategoryItem(Integer categoryItemId,
                                Integer categoryId,
                                Double costMillions,
                                Integer costStars,
                                Integer time,
                                Integer value) {

        CategoryItemId = categoryItemId;
        CategoryId = categoryId;
        CostMillions = costMillions;
        CostStars = costStars;
        Time = time;
        Value = value;
    }

    public static TeamItemCategoryItem fromJSONObject(JSONObject Object) throws JSONException {
        TeamItemCategoryItem temp = new TeamItemCategoryItem();

        temp.CategoryItemId = Object.getInt("id");
        temp.CategoryId = Object.getInt("category_id");
        temp.CostMillions = Object.getDouble("cost_millions");
        temp.CostStars = Object.getInt("cost_stars");
        temp.Time = Object.getInt("time");
        temp.Value = Object.getInt("value");

        return temp;
    }
}
