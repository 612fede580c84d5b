/*
 * Models a team lineup as slots keyed by field position, each slot holding a player or nothing.
 * fromJSONObject fills the slots from JSON, and setPlayerAtPosition, resetAll and updateFromAuto
 * change which player sits in each slot. isValid reports whether every slot is filled, and
 * toJSONObject writes the lineup back with only each player's id. The set of positions comes from
 * parsing; setPlayerAtPosition adds a slot only for a position not yet present.
 */
package ca.rennevan.kickofflegends.models;

import android.support.v4.util.ArrayMap;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Lineup {

	private String name;
	private String description;
	/**
	 * Keyed by each slot's position; a slot whose player is null is an empty place in the lineup.
	 */
	private ArrayMap<Integer,PlayerLineupInfo> playersByPosition = new ArrayMap<>();

	public Integer formation;
	private int id;
	public Integer average;


	public static final int NbPlayersOnBench = 5;

	private Lineup() {

	}

	public static Lineup fromJSONObject(JSONObject jsonObject) throws JSONException {
		Lineup lineup = new Lineup();
		lineup.id = jsonObject.getInt("id");
		lineup.name =  jsonObject.getString("name");
		lineup.description = jsonObject.getString("description");
		lineup.formation = jsonObject.getInt("formation");
		// average is optional and stays null when the key is absent; the other keys are required
		// and throw if missing.
		lineup.average = !jsonObject.has("average") ? null : jsonObject.getInt("average");
		JSONArray playerArray = jsonObject.getJSONArray("players");

		for(int i = 0; i < playerArray.length(); i++){
			JSONObject jsonPlayerInfo = playerArray.getJSONObject(i);
			PlayerLineupInfo playerLineupInfo = new PlayerLineupInfo();
			playerLineupInfo.id = jsonPlayerInfo.getInt("id");
			playerLineupInfo.position = jsonPlayerInfo.getInt("position");
			playerLineupInfo.player = Player.fromJSONObject(jsonPlayerInfo.getJSONObject("player"));
			// Two entries with the same position keep only the later one.
			lineup.playersByPosition.put(playerLineupInfo.position,playerLineupInfo);

		}

		return lineup;
	}

	/**
	 * Player_id is read from every slot, so each slot needs a player, which isValid checks;
	 * average is not written.
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject jsonData = new JSONObject();
		jsonData.put("id",id);
		jsonData.put("name",name);
		jsonData.put("description",description);
		jsonData.put("formation",formation);
		JSONArray jsonPlayers = new JSONArray();
		jsonData.put("players",jsonPlayers);
		for(Map.Entry<Integer,PlayerLineupInfo> e : playersByPosition.entrySet()){
			PlayerLineupInfo lineupInfo = e.getValue();
			JSONObject jsonLineupInfo = new JSONObject();
			JSONObject jsonPlayerData = new JSONObject();
			jsonLineupInfo.put("id",lineupInfo.id);
			jsonLineupInfo.put("position",lineupInfo.position);
			jsonPlayerData.put("id",lineupInfo.player.Player_id);
			jsonLineupInfo.put("player",jsonPlayerData);
			jsonPlayers.put(jsonLineupInfo);
		}
		return jsonData;
	}

	public PlayerLineupInfo getPlayerAtPosition(int position){
		return playersByPosition.get(position);
	}

	/**
	 * Scans the slots in order and returns the first whose player has this id, or null if none
	 * matches.
	 */
	public PlayerLineupInfo getPlayerLineupInfo(Integer PlayerId){
		for(Map.Entry<Integer,PlayerLineupInfo> entry : playersByPosition.entrySet()){
			PlayerLineupInfo info = entry.getValue();
			if(info.player!=null && info.player.Player_id.equals(PlayerId)){
				return info;
			}
		}
		return null;
	}

	public Integer getPlayerPosition(Integer PlayerId){
		PlayerLineupInfo info = getPlayerLineupInfo(PlayerId);
		return info == null ? null : info.position;
	}

	/**
	 * Moves a player rather than duplicating one: if the player already sits elsewhere, that slot
	 * is emptied first. Example: a player in slot 3 set at position 5 leaves slot 3 empty and slot
	 * 5 holding the player.
	 */
	public void setPlayerAtPosition(int position, Player player){
		//first check to make sure the player is not already in the lineup
		for(Map.Entry<Integer,PlayerLineupInfo> entry:playersByPosition.entrySet()){
			PlayerLineupInfo info = entry.getValue();
			if(info.player!=null && info.player.Player_id.equals(player.Player_id)){
				playersByPosition.get(entry.getKey()).player = null;
				break;
			}
		}
		PlayerLineupInfo lineupInfo = playersByPosition.get(position);
		// A position not yet in the map gets a new slot whose id stays null.
		if(lineupInfo==null){
			lineupInfo = new PlayerLineupInfo();
			lineupInfo.position = position;
			lineupInfo.player = player;
			playersByPosition.put(position,lineupInfo);
		}
		if(lineupInfo!=null){
			lineupInfo.player = player;
		}
	}

	/**
	 * An empty lineup counts as valid.
	 */
	public boolean isValid() {
		for(Map.Entry<Integer,PlayerLineupInfo> entry : playersByPosition.entrySet()){
			if(entry.getValue().player == null){
				return false;
			}
		}
		return true;
	}

	public int getId() {
		return id;
	}

	/**
	 * Keeps every slot but empties it, so isValid becomes false for any lineup that has slots.
	 */
	public void resetAll(){
		for(Map.Entry<Integer,PlayerLineupInfo> entry : playersByPosition.entrySet()){
			entry.getValue().player = null;
		}

	}

	/**
	 * autoLineup must have a slot at each of this lineup's positions; for a missing one
	 * getPlayerAtPosition returns null and the .player access throws. Player objects are shared by
	 * reference.
	 */
	public void updateFromAuto(Lineup autoLineup){
		for(Map.Entry<Integer,PlayerLineupInfo> entry : playersByPosition.entrySet()){
			playersByPosition.get(entry.getKey()).player = autoLineup.getPlayerAtPosition(entry.getKey()).player;
		}
	}

	static public class PlayerLineupInfo{
		public Integer id;
		public Integer position;
		public Player player;
	}

}
