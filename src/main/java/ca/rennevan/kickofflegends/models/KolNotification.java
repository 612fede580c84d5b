/*
 * Holds a notification record parsed from JSON and keeps its params as the raw JSONObject rather
 * than mapping them to fields; fromJSONArray parses each element in order.
 */
package ca.rennevan.kickofflegends.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KolNotification {

    public String Created_at;
    public Integer Notification_id;
    public JSONObject Params;
    public String Type;
    public Integer User_id;

    /**
     * This no-argument constructor is private and is used by fromJSONObject, which then fills each
     * field. Outside code must use the five-argument constructor.
     */
    private KolNotification() {}

    public KolNotification(String created_at, Integer id, JSONObject params, String type, Integer user_id){
        Created_at = created_at;
        Notification_id = id;
        Params = params;
        Type = type;
        User_id = user_id;
    }

    public static KolNotification fromJSONObject(JSONObject JSONNotif) throws JSONException {
        // All five keys are required, and a missing key or a value of the wrong type throws
        // JSONException.
        KolNotification n = new KolNotification();
        n.Created_at = JSONNotif.getString("created_at");
        n.Notification_id= JSONNotif.getInt("id");
        n.Params= JSONNotif.getJSONObject("params");
        n.Type= JSONNotif.getString("type");
        n.User_id= JSONNotif.getInt("user_id");

        return n;
    }

    public static ArrayList<KolNotification> fromJSONArray(JSONArray JSONNotifications) throws JSONException {
        ArrayList<KolNotification> results = new ArrayList<KolNotification>();
        for (int i = 0; i < JSONNotifications.length(); i++) {
            KolNotification notif = fromJSONObject(JSONNotifications.getJSONObject(i));
            results.add(notif);
        }
        return results;
    }
}
