/*
 * Holds one option inside a team item category, with its parent category id, a cost in stars and
 * in millions, a time and a value, and parses it from a JSON object.
 */
package ca.rennevan.kickofflegends.models;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamItemCategoryItem {
    public Integer CategoryId;
    public Integer CategoryItemId;
    public Integer CostStars;
    /**
     * Read with getDouble, so a fractional cost_millions such as 1.5 keeps its fraction, while the
     * other numeric fields are integers.
     */
    public Double CostMillions;
    public Integer Time;
    public Integer Value;

    private TeamItemCategoryItem() {
    }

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

    /**
     * All six keys are required, and any missing or non-numeric one throws JSONException, which
     * TeamItemCategory.getItems catches before skipping that element.
     */
    public static TeamItemCategoryItem fromJSONObject(JSONObject jsonObject) throws JSONException {
        TeamItemCategoryItem categoryItem = new TeamItemCategoryItem();

        categoryItem.CategoryItemId = jsonObject.getInt("id");
        categoryItem.CategoryId = jsonObject.getInt("category_id");
        categoryItem.CostMillions = jsonObject.getDouble("cost_millions");
        categoryItem.CostStars = jsonObject.getInt("cost_stars");
        categoryItem.Time = jsonObject.getInt("time");
        categoryItem.Value = jsonObject.getInt("value");

        return categoryItem;
    }
}
