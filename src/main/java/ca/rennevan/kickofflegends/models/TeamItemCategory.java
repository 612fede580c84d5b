/*
 * Models a category of team items parsed from JSON. fromJSONObject keeps the category's items as a
 * raw JSONArray, and getItems converts that array to TeamItemCategoryItem objects each time it is
 * called.
 */
package ca.rennevan.kickofflegends.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamItemCategory {
    public Integer CategoryId;
    public String Name;
    public String Description;
    public String Icon;
    public String Ctype;
    public String Subtype;
    public JSONArray Translations;
    /**
     * Never null after fromJSONObject, but the public constructor stores whatever array it is
     * given.
     */
    public JSONArray Items;

    private TeamItemCategory() {
    }

    public TeamItemCategory(Integer categoryId,
                            String ctype,
                            String description,
                            String icon,
                            String name,
                            String subtype,
                            JSONArray items,
                            JSONArray translations) {

        CategoryId = categoryId;
        Ctype = ctype;
        Description = description;
        Icon = icon;
        Name = name;
        Subtype = subtype;
        Items = items;
        Translations = translations;
    }

    public static TeamItemCategory fromJSONObject(JSONObject jsonObject) throws JSONException {
        TeamItemCategory category = new TeamItemCategory();

        category.CategoryId = jsonObject.getInt("id");
        category.Name = jsonObject.getString("name");
        category.Description = jsonObject.getString("description");
        category.Icon = jsonObject.getString("icon");
        category.Ctype = jsonObject.getString("ctype");
        category.Subtype = jsonObject.getString("subtype");
        // A missing items key becomes an empty array, so getItems returns an empty list instead of
        // failing. The translations key, by contrast, is required.
        category.Items = jsonObject.has("items")?jsonObject.getJSONArray("items"):new JSONArray();
        category.Translations = jsonObject.getJSONArray("translations");

        return category;
    }

    /**
     * Builds a new list on every call. An element that fails to parse is logged and skipped, so
     * the list can be shorter than Items. For example, with three entries where the second lacks
     * cost_stars, two items are returned.
     */
    public ArrayList<TeamItemCategoryItem> getItems(){
        ArrayList<TeamItemCategoryItem> categoryItems = new ArrayList<>();
        for(int t=0;t<Items.length();t++){
            try {
                categoryItems.add(TeamItemCategoryItem.fromJSONObject(Items.getJSONObject(t)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return categoryItems;
    }
}
