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

    public static TeamItemCategory fromJSONObject(JSONObject Object) throws JSONException {
        TeamItemCategory temp = new TeamItemCategory();

        temp.CategoryId = Object.getInt("id");
        temp.Name = Object.getString("name");
        temp.Description = Object.getString("description");
        temp.Icon = Object.getString("icon");
        temp.Ctype = Object.getString("ctype");
        temp.Subtype = Object.getString("subtype");
        // Defaults to an empty array so getItems() returns an empty list rather than failing on
        // null. Translations has no default and is required.
        temp.Items = Object.has("items")?Object.getJSONArray("items"):new JSONArray();
        temp.Translations = Object.getJSONArray("translations");

        return temp;
    }

    /**
     * Parses anew on every call and returns a new list. Entries that fail to parse are skipped
     * after their stack trace is printed, so the result can be shorter than Items.
     */
    public ArrayList<TeamItemCategoryItem> getItems(){
        ArrayList<TeamItemCategoryItem> List = new ArrayList<>();
        for(int t=0;t<Items.length();t++){
            try {
                List.add(TeamItemCategoryItem.fromJSONObject(Items.getJSONObject(t)));
            } catch (JSONException Exception) {
                Exception.printStackTrace();
            }
        }
        return List;
    }
}
