/*
 * Parses a league from JSON and decides whether a team may join it.
 */
package ca.rennevan.kickofflegends.models;

import org.json.JSONException;
import org.json.JSONObject;

public class League {

    public int id;
    public String name;
    public int season;
    public int day;
    public String creationDate;
    public boolean status;
    public int nbTeams;
    public int level;
    static final int ACTIVE = 1;
    static final int MAX_TEAMS_BY_LEAGUE = 20;

    public static League fromJSONObject(JSONObject JSONLeague) throws JSONException {
        League l = new League();
        l.id = JSONLeague.getInt("id");
        l.name = JSONLeague.getString("name");
        l.season = JSONLeague.getInt("season");
        l.day = JSONLeague.getInt("day");
        // creation_date is read with optString, so a missing key does not throw, unlike the other
        // keys.
        l.creationDate = JSONLeague.optString("creation_date");
        l.status = JSONLeague.getBoolean("status");
        l.nbTeams = JSONLeague.getInt("nb_teams");
        l.level = JSONLeague.getInt("level");
        return l;
    }

    /**
     * A league is joinable only when status is true, day is exactly 6 and it has fewer than 20
     * teams; for example, 19 teams passes and 20 fails.
     */
    public boolean canBeJoined(){
        return status && day == 6 && nbTeams < MAX_TEAMS_BY_LEAGUE;
    }
}
