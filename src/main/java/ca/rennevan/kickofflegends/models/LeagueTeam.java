/*
 * One team's row in a league table: games played, wins, draws, losses, goals, goal difference and
 * points, plus the nested team. It is built either through the public constructor or from JSON by
 * fromJSONObject. fromJSONArray applies fromJSONObject to each array element in order.
 */
package ca.rennevan.kickofflegends.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeagueTeam {

	/**
	 * Neither the constructor nor the JSON parser sets this, so it stays null unless a caller
	 * assigns it.
	 */
	public Integer Leagueid;
	public Team TeamData;
	public Integer Draws;
	public Integer Played;
	public Integer GoalDifference;
	public Integer Goals;
	public Integer Losses;
	public Integer Wins;
	public Integer Points;

	/**
	 * Create a new LeagueTeam
	 *
	 * @param Draws
	 * @param Played
	 * @param GoalDifference
	 * @param Goals
	 * @param Losses
	 * @param Wins
	 * @param Points
	 * @param TeamData
	 */
	public LeagueTeam(Integer Draws, Integer Played, Integer GoalDifference,
					  Integer Goals, Integer Losses, Integer Wins, Integer Points, Team TeamData) {
		this.TeamData = TeamData;
		this.Draws = Draws;
		this.Played = Played;
		this.GoalDifference = GoalDifference;
		this.Goals = Goals;
		this.Losses = Losses;
		this.Wins = Wins;
		this.Points = Points;
	}

	private LeagueTeam() {
	}

	/**
	 * Every key is read with a throwing getter, so a row missing any of them, or a team object
	 * that fails to parse, raises JSONException.
	 */
	public static LeagueTeam fromJSONObject(JSONObject jsonObject) throws JSONException {
		LeagueTeam leagueTeam = new LeagueTeam();
		leagueTeam.TeamData = Team.fromJSONObject(jsonObject.getJSONObject("team"));
		leagueTeam.Draws = jsonObject.getInt("draws");

		leagueTeam.Played = jsonObject.getInt("games_played");
		leagueTeam.GoalDifference = jsonObject.getInt("goal_difference");
		leagueTeam.Goals = jsonObject.getInt("goals_scored");
		leagueTeam.Losses = jsonObject.getInt("nb_losses");
		leagueTeam.Wins = jsonObject.getInt("nb_wins");
		leagueTeam.Points = jsonObject.getInt("points");
		return leagueTeam;
	}
	/**
	 * One bad element aborts the whole conversion, and no partial list is returned.
	 */
	public static ArrayList<LeagueTeam> fromJSONArray(JSONArray jsonArray) throws JSONException {
		ArrayList<LeagueTeam> leagueTeams = new ArrayList<>();
		for(int i = 0; i < jsonArray.length(); i++) {
			leagueTeams.add(fromJSONObject(jsonArray.getJSONObject(i)));
		}
		return leagueTeams;
	}


}
