/*
 * Holds a wall post parsed from JSON, keeping its author and tagged objects as raw JSON to be read
 * later. fromJSONArray builds a list of posts from an array.
 */
package ca.rennevan.kickofflegends.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallPost {
    /**
     * A primitive int, so a post made with the public no-arg constructor has id 0 until it is set.
     */
    public int id;
    public String category;
    public JSONObject author;
    public JSONArray tagged;

    public WallPost() {
    }

    public static WallPost fromJSONObject(JSONObject jsonObject) throws JSONException {
        WallPost post = new WallPost();

        post.id = jsonObject.getInt("id");
        post.category = jsonObject.getString("category");
        post.author = jsonObject.getJSONObject("author");
        // All four keys are required, and tagged_objects must be an array, possibly empty.
        post.tagged = jsonObject.getJSONArray("tagged_objects");

        return post;
    }

    public static ArrayList<WallPost> fromJSONArray(JSONArray jsonArray) throws JSONException {
        ArrayList<WallPost> posts = new ArrayList<>();
        // The list keeps the input order. One malformed post throws and discards the whole list.
        for (int t = 0; t < jsonArray.length(); t++) {
            JSONObject jsonObject = jsonArray.getJSONObject(t);
            WallPost post = WallPost.fromJSONObject(jsonObject);
            posts.add(post);
        }
        return posts;
    }
}
