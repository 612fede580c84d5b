/*
 * Turns the team JSON returned by the server into Team objects that carry both team data and owner
 * data. The top-level object supplies the team fields, and its nested user_info object supplies
 * the User fields that Team inherits. Fields that fromJSONObject does not read stay null,
 * including Country, Stadium, Rank, the win/loss/draw counters, coordinates, Connected, Status and
 * FriendshipType. fromJSONArray applies fromJSONObject to each element in turn.
 */
package ca.rennevan.kickofflegends.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Team extends User {
    public String City;
    public String Country;
    public String Stadium;
    public Integer Rank;
    public Integer Wins;
    public Integer Losses;
    public Integer Draws;
    public Integer Played;
    public Integer Goals;
    public Integer Latitude;
    public Integer Longitude;
    public Integer Theme;
    public Integer Leagueid;
    public Boolean CanJoinLeague;
    public Double Payroll;
    public Integer Average;

    /**
     * Passes a null status and an empty friendship type to User, so isMyFriend and canChatWithHim
     * return false for teams built here. Leagueid and CanJoinLeague are not among the arguments
     * and stay null.
     */
    public Team(String teamName, String firstName, String lastName, String avatar, Boolean connected, String city, String country, String stadium, Integer rank, Integer stars, Integer level, Integer levelProgress, Integer wins, Integer losses, Integer draws, Integer played, Integer goals, Integer latitude, Integer longitude, Integer teamId, Integer userId, Integer theme, String role, Double payroll, Integer average) {
        super(userId, teamId, teamName, firstName, lastName, avatar, connected, /*status*/null, stars, level, levelProgress, role, "");

        City = city;
        Country = country;
        Stadium = stadium;
        Rank = rank;
        Wins = wins;
        Losses = losses;
        Draws = draws;
        Played = played;
        Goals = goals;
        Latitude = latitude;
        Longitude = longitude;
        Theme = theme;
        Payroll = payroll;
        Average = average;
    }

    /**
     * Leaves every field null, and fromJSONObject fills only the fields it reads; it runs User's
     * protected no-arg constructor implicitly.
     */
    private Team() {
    }

    /**
     * Copies the User fields, and every team-specific field stays null.
     */
    public Team(User user) {
        super(user);
    }

    public static Team fromJSONObject(JSONObject jsonObject) throws JSONException {
        Team team = new Team();

        // getInt, getString, getBoolean and getJSONObject throw JSONException when a key is
        // missing, so id, name, team_theme, city, league_id, can_join_league and user_info are all
        // required.
        team.Teamid = jsonObject.getInt("id");
        team.Teamname = jsonObject.getString("name");
        team.Avatar = jsonObject.has("avatar") ?
                jsonObject.getString("avatar") : null;
        team.Theme = jsonObject.getInt("team_theme");
        team.City = jsonObject.getString("city");
        team.Leagueid = jsonObject.getInt("league_id");
        team.CanJoinLeague = jsonObject.getBoolean("can_join_league");
        // Payroll and Average stay null when their keys are absent, unlike the required fields
        // above.
        team.Payroll = jsonObject.has("global_payroll") ?
                jsonObject.getDouble("global_payroll") :
                null;
        team.Average = jsonObject.has("average") ?
                jsonObject.getInt("average") :
                null;

        JSONObject userObject = jsonObject.getJSONObject("user_info");
        team.UserId = userObject.getInt("id");
        team.Firstname = userObject.getString("first_name");
        team.Lastname = userObject.getString("last_name");
        // Overwrites the team-level avatar read above. The user_info avatar is used when present,
        // and when user_info has none the result is null even if the team object had one.
        team.Avatar = userObject.has("avatar") ?
                userObject.getString("avatar") : null;
        team.Stars = userObject.getInt("stars");
        team.Level = userObject.getInt("level");
        team.LevelProgress = userObject.getInt("level_progress");
        team.Role = userObject.getString("role");

        return team;
    }

    public static ArrayList<Team> fromJSONArray(JSONArray jsonArray) throws JSONException {
        ArrayList<Team> teams = new ArrayList<>();
        // The list keeps the array's order. An element that fails to parse throws out of the loop,
        // so no partial list is returned, and an empty array yields an empty list.
        for (int t = 0; t < jsonArray.length(); t++) {
            JSONObject jsonObject = jsonArray.getJSONObject(t);
            Team team = Team.fromJSONObject(jsonObject);
            teams.add(team);
        }
        return teams;
    }
}
