/*
 * Pairs a player with the salary terms of an offer, which are kept as a raw JSON object.
 * fromJSONObject needs both a player object and a salary object and throws JSONException
 * otherwise.
 */
package ca.rennevan.kickofflegends.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Offer {

	private Player player;
	private JSONObject salary;

	public Offer(Player player, JSONObject salary) {
		this.player = player;
		this.salary = salary;
	}

	private Offer() {

	}

	public static Offer fromJSONObject(JSONObject jsonObject) throws JSONException {
		Offer offer = new Offer();
		offer.player = Player.fromJSONObject(jsonObject.getJSONObject("player"));
		offer.salary = jsonObject.getJSONObject("salary");
		return offer;
	}

	public Player getPlayer() {
		return player;
	}

	public JSONObject getSalary() {
		return salary;
	}

}
