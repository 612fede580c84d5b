/*
 * Holds a star player's profile parsed from JSON, with each attribute copied into its own field.
 * fromJSONObject reads one object, and fromJSONArray applies it to every element in order. Custom
 * writeObject and readObject let the positions array travel through Java serialization.
 * getPositions converts that array to plain strings.
 */
package ca.rennevan.kickofflegends.models;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StarPlayer implements Serializable {
    public Integer id;
    public Integer capability;
    public Integer value;
    public Integer cost;
    public Integer stars;
    public Integer technical;
    public Integer physical;
    public Integer mental;
    public Integer average;
    // A JSONArray is not serializable: writeObject and readObject carry it as its JSON text.
    public transient JSONArray positions;
    public Integer age;
    public String avatar;
    public String country_name;
    public String title;
    public String description;
    public Integer energy;

    public Integer kicking;
    public Integer handling;
    public Integer diving;
    public Integer movement;
    public Integer dribbling;
    public Integer shooting;
    public Integer passing;
    public Integer tackling;
    public Integer determination;
    public Integer positioning;
    public Integer composure;
    public Integer vision;
    public Integer agility;
    public Integer speed;
    public Integer power;
    public Integer stamina;

    public Double salary;

    /**
     * Private, so instances come only from fromJSONObject or from deserialization.
     */
    private StarPlayer () {}

    /**
     * Every key except "energy" is required, and its absence or a wrong type throws JSONException.
     * energy defaults to 0, and salary is read as a double.
     */
    public static StarPlayer fromJSONObject(JSONObject j) throws JSONException {
        StarPlayer p = new StarPlayer();
        p.id = j.getInt("id");
        p.capability = j.getInt("capability");
        p.value = j.getInt("value");
        p.cost = j.getInt("cost");
        p.stars = j.getInt("stars");
        p.technical = j.getInt("technical");
        p.physical = j.getInt("physical");
        p.mental = j.getInt("mental");
        p.average = j.getInt("average");
        p.positions = j.getJSONArray("positions");
        p.age = j.getInt("age");
        p.avatar = j.getString("avatar");
        p.country_name = j.getString("country_name");
        p.title = j.getString("title");
        p.description = j.getString("description");
        p.kicking = j.getInt("kicking");
        p.handling = j.getInt("handling");
        p.diving = j.getInt("diving");
        p.movement = j.getInt("movement");
        p.dribbling = j.getInt("dribbling");
        p.shooting = j.getInt("shooting");
        p.passing = j.getInt("passing");
        p.tackling = j.getInt("tackling");
        p.determination = j.getInt("determination");
        p.positioning = j.getInt("positioning");
        p.composure = j.getInt("composure");
        p.vision = j.getInt("vision");
        p.agility = j.getInt("agility");
        p.speed = j.getInt("speed");
        p.power = j.getInt("power");
        p.stamina = j.getInt("stamina");
        p.energy = j.has("energy") ? j.getInt("energy") : 0;
        p.salary = j.getDouble("salary");
        return p;
    }

    /**
     * The first element that fails to parse throws, and no partial list is returned.
     */
    public static ArrayList<StarPlayer> fromJSONArray(JSONArray a) throws JSONException {
        ArrayList<StarPlayer> starPlayers = new ArrayList<>();
        for (int i=0; i<a.length(); i++) {
            StarPlayer p = StarPlayer.fromJSONObject(a.getJSONObject(i));
            starPlayers.add(p);
        }
        return starPlayers;
    }

    /**
     * Non-transient fields are written first through defaultWriteObject, then positions as its
     * JSON text. readObject must read them back in that same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(positions.toString());
    }

    /**
     * Text that does not parse as a JSON array is rethrown as InvalidObjectException, so callers
     * see a serialization failure rather than a JSON one.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        try {
            positions = new JSONArray((String) in.readObject());
        } catch (JSONException e) {
            throw new InvalidObjectException(e.getMessage());
        }
    }

    public String[] getPositions() {
        return PositionInfo.positionsFromJSONArray(positions);

    }
}
