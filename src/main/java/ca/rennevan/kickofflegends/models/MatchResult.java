/*
 * Holds one match's teams, status, period, dates and per-side statistics. fromJSONObject fills a
 * fresh instance through updateFromJSONObject, which can be called again on an existing instance
 * to apply later data. When a key is absent, the numeric fields and status keep their current
 * values, while the goal lists and dates are replaced on every update. Helpers format the date,
 * classify the result for one team and render the goal lists as text; nothing in parsing sets the
 * next-game flag.
 */
package ca.rennevan.kickofflegends.models;

import ca.rennevan.kickofflegends.tools.Tools;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchResult {
	/**
	 * Status strings for the stages of a match, plus one for a match not yet played.
	 */
	public static final String STATUS_OPENING = "opening";
	public static final String STATUS_PERIOD_1 = "period_1";
	public static final String STATUS_END_PERIOD = "end_period";
	public static final String STATUS_PERIOD_2 = "period_2";
	public static final String STATUS_END_GAME = "end_game";
	public static final String TO_PLAY = "to_play";

	public int Id;
	public DateTime DateStarted;
	public DateTime DateEnded;
	public String Status; // this should map to the constants above
	public int Period;
	public Team Hometeam;
	public Team Awayteam;
	public Integer Homecorners;
	public Integer Awaycorners;
	public Integer Homefouls;
	public Integer Awayfouls;
	public Integer Homeofftarget;
	public Integer Awayofftarget;
	public Integer Homeontarget;
	public Integer Awayontarget;
	public Integer Homepossession;
	public Integer Awaypossession;
	public Integer Homescore;
	public Integer Awayscore;
	public ArrayList<GoalInfo> Homegoals;
	public ArrayList<GoalInfo> Awaygoals;
	public Integer Hometackle;
	public Integer Awaytackle;
	public Integer Leagueid;
	/**
	 * Recomputed on each update from whether DateEnded is non-null, not from Status.
	 */
	private boolean isGameEnded;
	private boolean nextGame;


	/**
	 * Leaves the boxed fields null, so the first update turns absent numbers into 0.
	 */
	private MatchResult() {
		nextGame = false;
	}

	/**
	 * Create a new MatchResult
	 * @param Matchresult_Id
	 * @param DateStarted
	 * @param DateEnded
	 * @param Status
	 * @param Period
	 * @param Hometeam
	 * @param Awayteam
	 * @param Homecorners
	 * @param Awaycorners
	 * @param Homefouls
	 * @param Awayfouls
	 * @param Homeofftarget
	 * @param Awayofftarget
	 * @param Homeontarget
	 * @param Awayontarget
	 * @param Homepossession
	 * @param Awaypossession
	 * @param Homescore
	 * @param Awayscore
	 * @param Homegoals
	 * @param Awaygoals
	 * @param Hometackle
	 * @param Awaytackle
	 * @param Leagueid
	 */
	public MatchResult(int Matchresult_Id, DateTime DateStarted, DateTime DateEnded,
					   String Status, int Period, Team Hometeam, Team Awayteam, Integer Homecorners, Integer Awaycorners,
					   Integer Homefouls, Integer Awayfouls, Integer Homeofftarget, Integer Awayofftarget, Integer Homeontarget,
					   Integer Awayontarget, Integer Homepossession, Integer Awaypossession, Integer Homescore, Integer Awayscore,
					   JSONArray Homegoals, JSONArray Awaygoals, Integer Hometackle, Integer Awaytackle, Integer Leagueid) {
		this.Id = Matchresult_Id;
		this.DateStarted = DateStarted;
		this.DateEnded = DateEnded;
		this.Status = Status;
		this.Period = Period;
		this.Hometeam = Hometeam;
		this.Awayteam = Awayteam;
		this.Homecorners = Homecorners;
		this.Awaycorners = Awaycorners;
		this.Homefouls = Homefouls;
		this.Awayfouls = Awayfouls;
		this.Homeofftarget = Homeofftarget;
		this.Awayofftarget = Awayofftarget;
		this.Homeontarget = Homeontarget;
		this.Awayontarget = Awayontarget;
		this.Homepossession = Homepossession;
		this.Awaypossession = Awaypossession;
		this.Homescore = Homescore;
		this.Awayscore = Awayscore;
		// A null array yields an empty list here, and malformed goal entries are skipped.
		this.Homegoals = GoalInfo.fromJSONArray(Homegoals);
		this.Awaygoals = GoalInfo.fromJSONArray(Awaygoals);
		this.Hometackle = Hometackle;
		this.Awaytackle = Awaytackle;
		this.Leagueid = Leagueid;
		this.isGameEnded = false;
		this.nextGame = false;
	}

	/**
	 * Uses DateEnded when set, otherwise DateStarted, and returns an empty string when both are
	 * null; the pattern gives day, month and year, then the hour as 1-24 and the minutes.
	 */
	public String getDateFmt() {
		DateTime d = DateEnded == null ? DateStarted : DateEnded;
		return d == null ? "" : d.toString("dd.MM.YYYY @ kk:mm");
	}

	/**
	 * Returns HW, HL or HD when teamId is the home side, AW, AL or AD when it is the away side,
	 * and "0" when it is neither. Both scores must be non-null, since the comparisons unbox them.
	 * Example: home team 7 winning 2 to 1 gives HW for 7 and AL for the away team.
	 */
	public String getWin(Integer teamId) {
		return Hometeam.Teamid.equals(teamId) && (Homescore > Awayscore) ? "HW"
				: (Hometeam.Teamid.equals(teamId) && (Homescore < Awayscore) ? "HL"
				: (Awayteam.Teamid.equals(teamId) && (Homescore < Awayscore) ? "AW"
				: (Awayteam.Teamid.equals(teamId) && (Homescore > Awayscore) ? "AL"
				: (Hometeam.Teamid.equals(teamId) && Homescore.equals(Awayscore) ? "HD"
				: (Awayteam.Teamid.equals(teamId) && Homescore.equals(Awayscore) ? "AD" : "0")))));
	}

	/**
	 * Falls back to the current value, or to 0 when that is null, so an absent key keeps an
	 * existing number and sets an unset one to 0.
	 */
	private static int oiv(JSONObject json, String path, Integer curVal) {
		int val = curVal == null ? 0 : curVal;
		return json.optInt(path, val);
	}

	public MatchResult updateFromJSONObject(JSONObject jsonObject) throws JSONException {
		// Update home team data from response
		// Some of this may not be present. so using it as is will cause the entire operation to fail
		try {
			// A team is rebuilt only when its name, id and all its user_info fields parse; any
			// missing piece leaves the previous Team in place.
			String name = jsonObject.getJSONObject("home_team").getString("name");
			String first = jsonObject.getJSONObject("home_team").getJSONObject("user_info").getString("first_name");
			String last = jsonObject.getJSONObject("home_team").getJSONObject("user_info").getString("last_name");
			String avatar = jsonObject.getJSONObject("home_team").getJSONObject("user_info").getString("avatar");
			Integer teamId = jsonObject.getJSONObject("home_team").getInt("id");
			Integer userId = jsonObject.getJSONObject("home_team").getJSONObject("user_info").getInt("id");
			String role = jsonObject.getJSONObject("home_team").getJSONObject("user_info").getString("role");
			// The new Team gets only these seven values, and every other constructor argument is
			// null.
			this.Hometeam = new Team(name, first, last, avatar, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, teamId, userId, null, role, null, null);
		} catch (JSONException ignored) {
		}

		// Update away team data from response
		try {
			String name = jsonObject.getJSONObject("away_team").getString("name");
			String first = jsonObject.getJSONObject("away_team").getJSONObject("user_info").getString("first_name");
			String last = jsonObject.getJSONObject("away_team").getJSONObject("user_info").getString("last_name");
			String avatar = jsonObject.getJSONObject("away_team").getJSONObject("user_info").getString("avatar");
			Integer teamId = jsonObject.getJSONObject("away_team").getInt("id");
			Integer userId = jsonObject.getJSONObject("away_team").getJSONObject("user_info").getInt("id");
			String role = jsonObject.getJSONObject("away_team").getJSONObject("user_info").getString("role");
			this.Awayteam = new Team(name, first, last, avatar, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, teamId, userId, null, role, null, null);
		} catch (JSONException ignored) {
		}

		// id, and status below, keep their current values when the key is absent.
		this.Id = jsonObject.optInt("id", this.Id);

		// Both dates are overwritten on every call with whatever Tools.dateFromJSONObject returns
		// for the key.
		this.DateStarted = Tools.dateFromJSONObject(jsonObject, "date_started");
		this.DateEnded = Tools.dateFromJSONObject(jsonObject, "date_ended");
		this.isGameEnded = this.DateEnded != null;
		this.Period = oiv(jsonObject, "period", this.Period);
		this.Status = jsonObject.optString("status", this.Status);
		this.Homecorners = oiv(jsonObject, "home_corners", this.Homecorners);
		this.Awaycorners = oiv(jsonObject, "away_corners", this.Awaycorners);
		this.Homefouls = oiv(jsonObject, "home_fouls", this.Homefouls);
		this.Awayfouls = oiv(jsonObject, "away_fouls", this.Awayfouls);
		this.Homeofftarget = oiv(jsonObject, "home_off_target", this.Homeofftarget);
		this.Awayofftarget = oiv(jsonObject, "away_off_target", this.Awayofftarget);
		this.Homeontarget = oiv(jsonObject, "home_on_target", this.Homeontarget);
		this.Awayontarget = oiv(jsonObject, "away_on_target", this.Awayontarget);
		this.Homepossession = oiv(jsonObject, "home_possession", this.Homepossession);
		this.Awaypossession = oiv(jsonObject, "away_possession", this.Awaypossession);
		this.Homescore = oiv(jsonObject, "home_score", this.Homescore);
		this.Awayscore = oiv(jsonObject, "away_score", this.Awayscore);
		// optJSONArray gives null for a missing key, which fromJSONArray turns into an empty list,
		// so absent goal data clears earlier goals.
		this.Homegoals = GoalInfo.fromJSONArray(jsonObject.optJSONArray("home_goals"));
		this.Awaygoals = GoalInfo.fromJSONArray(jsonObject.optJSONArray("away_goals"));
		this.Hometackle = oiv(jsonObject, "home_tackles", this.Hometackle);
		this.Awaytackle = oiv(jsonObject, "away_tackles", this.Awaytackle);
		this.Leagueid = oiv(jsonObject, "league_id", this.Leagueid);
		return this;
	}

	public static MatchResult fromJSONObject(JSONObject jsonMatchResult) throws JSONException {
		MatchResult matchResult = new MatchResult();
		matchResult.updateFromJSONObject(jsonMatchResult);
		return matchResult;
	}

	public String getStrignifiedHomeGoals() {
		return GoalInfo.stringify(Homegoals);
	}

	public String getStrignifiedAwayGoals() {
		return GoalInfo.stringify(Awaygoals);
	}

	/**
	 * True once an update has seen a non-null end date.
	 */
	public boolean isEnded(){
		return this.isGameEnded;
	}
	/**
	 * The constructors set this to false, and updates leave it unchanged.
	 */
	public void setNextGame(boolean isNextGame){
		this.nextGame = isNextGame;
	}
	public boolean isNextGame(){
		return nextGame;
	}

	static public class GoalInfo {
		public int playerId;
		public String playerName;
		public int time;

		static GoalInfo fromJSONObject(JSONObject goal) throws JSONException {
			GoalInfo goalInfo = new GoalInfo();
			goalInfo.playerId = goal.getInt("id");
			goalInfo.playerName = goal.getString("name");
			goalInfo.time = goal.getInt("time");
			return goalInfo;
		}

		// Null array is OK
		static ArrayList<GoalInfo> fromJSONArray(JSONArray goals) {
			ArrayList<GoalInfo> goalInfos = new ArrayList<>();
			if (goals != null)
				for (int n = 0; n < goals.length(); ++n) {
					try {
						// A malformed element is logged and skipped, so the list can be shorter
						// than the array and one bad goal does not fail the match.
						goalInfos.add(GoalInfo.fromJSONObject(goals.getJSONObject(n)));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			return goalInfos;
		}

		/**
		 * Writes one line per goal as name (time) followed by a newline, and an empty list gives
		 * an empty string. Example: a goal by N at 23 yields "N (23)\n".
		 */
		static String stringify(ArrayList<GoalInfo> g) {
			String text = "";
			for (GoalInfo goal : g)
				text += goal.playerName + " (" + goal.time + ")\n";
			return text;
		}
	}
}
