/*
 * Holds one item owned by a team and builds it from a JSON object. The item's own record supplies
 * the id, active flag, value, time and end date. The name, description, icon, translations and
 * attributes are read from the category object nested under item_info.
 */
package ca.rennevan.kickofflegends.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamItem {
    public Integer ItemId;
    public Boolean Active;
    public String Name;
    public String Description;
    public String Icon;
    public Integer Value;
    public Integer Time;
    /**
     * Kept as the raw date_end string, with no date parsing here.
     */
    public String Ends;
    /**
     * Translations and Attributes hold the category's JSON arrays as returned, without turning
     * them into model objects.
     */
    public JSONArray Translations;
    public JSONArray Attributes;

    private TeamItem() {
    }

    /**
     * The parameter order differs from the field order, with active, value, time and ends first,
     * so callers must follow this signature and not the field list.
     */
    public TeamItem(Boolean active,
                    Integer value,
                    Integer time,
                    String ends,
                    Integer itemId,
                    String description,
                    String icon,
                    String name,
                    JSONArray attributes,
                    JSONArray translations) {
        ItemId = itemId;
        Active = active;
        Name = name;
        Description = description;
        Icon = icon;
        Value = value;
        Time = time;
        Ends = ends;
        Translations = translations;
        Attributes = attributes;
    }

    public static TeamItem fromJSONObject(JSONObject TeamItemObject) throws JSONException {
        TeamItem item = new TeamItem();

        item.ItemId = TeamItemObject.getInt("id");
        // Each key on the path item_info, category, name is required, and a missing level throws
        // JSONException. The same path is walked again for each of the five fields taken from the
        // category.
        item.Name = TeamItemObject
                .getJSONObject("item_info")
                .getJSONObject("category")
                .getString("name");
        item.Description = TeamItemObject
                .getJSONObject("item_info")
                .getJSONObject("category")
                .getString("description");
        item.Icon = TeamItemObject
                .getJSONObject("item_info")
                .getJSONObject("category")
                .getString("icon");
        item.Active = TeamItemObject.getBoolean("active");
        item.Value = TeamItemObject.getInt("value");
        item.Time = TeamItemObject.getInt("time");
        item.Ends = TeamItemObject.getString("date_end");
        item.Translations = TeamItemObject
                .getJSONObject("item_info")
                .getJSONObject("category")
                .getJSONArray("translations");
        item.Attributes = TeamItemObject
                .getJSONObject("item_info")
                .getJSONObject("category")
                .getJSONArray("attributes");

        return item;
    }
}
