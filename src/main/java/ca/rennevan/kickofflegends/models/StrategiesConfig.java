/*
 * Parses formation definitions from a JSON object into LineupConfig entries keyed by numeric
 * strategy ids. A static name-to-id map is seeded with fixed names on first construction.
 * fromJSONObject normalizes each key and then reuses or appends an id in that map, and
 * getStrategyName maps ids back to names. Each LineupConfig keeps eleven grid cells and eleven
 * labels, which getX and getY decode.
 */
package ca.rennevan.kickofflegends.models;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StrategiesConfig {
    private StrategiesConfig(){
        // The map is static and shared, so seeding happens once and names added later by
        // fromJSONObject persist for every later instance.
        if (StrategiesConfig.strategiesToId == null) {
            strategiesToId = new HashMap<>();
            strategiesToId.put("4_4_2", 0);
            strategiesToId.put("4_3_3", 1);
            strategiesToId.put("5_3_2", 2);
            strategiesToId.put("5_4_1", 3);
            strategiesToId.put("4_4_2_DEF", 4);
            strategiesToId.put("4_4_2_OFF", 5);
            strategiesToId.put("4_1_2_1", 6);
            strategiesToId.put("4_5_1", 6); //this is the same as 4_1_2_1
            strategiesToId.put("5_3_2_DEF", 7);
            strategiesToId.put("5_3_2_OFF", 8);
            strategiesToId.put("3_5_2", 9);
            strategiesToId.put("3_4_3", 10);
            strategiesToId.put("4_2_3_1", 11);
            strategiesToId.put("4_3_2_1", 12);
        }
        // Each instance gets its own empty id-to-lineup map.
        strategies= new HashMap<>();

    }
    static public final int STRATEGY_4_4_2 = 0;
    static public final int STRATEGY_4_3_3 = 1;
    static public final int STRATEGY_5_3_2 = 2;
    static public final int STRATEGY_5_4_1 = 3;
    static public final int STRATEGY_4_4_2_DEF = 4;
    static public final int STRATEGY_4_4_2_OFF = 5;
    static public final int STRATEGY_4_5_1 = 6; //this is the same as 4_1_2_1
    static public final int STRATEGY_5_3_2_DEF = 7;
    static public final int STRATEGY_5_3_2_OFF = 8;
    static public final int STRATEGY_3_5_2 = 9;
    static public final int STRATEGY_3_4_3 = 10;
    static public final int STRATEGY_4_2_3_1 = 11;
    static public final int STRATEGY_4_3_2_1 = 12;

    static private HashMap<String, Integer> strategiesToId;

    HashMap<Integer, LineupConfig> strategies;


    public Set<Integer> getStrategyIds() {
        return strategies.keySet();
    }
    public LineupConfig getLineupConfig(Integer id) {
        return strategies.get(id);
    }

    /**
     * Returns the first name with this id in HashMap iteration order, so for id 6 either of its
     * two names may come back.
     */
    public String getStrategyName(Integer id){
        for (Map.Entry<String, Integer> entry : strategiesToId.entrySet())
            if (entry.getValue().equals(id))
                return entry.getKey();
        return "UNKNOWN!";

    }
    static public StrategiesConfig fromJSONObject(JSONObject jstrategies) {
        StrategiesConfig conf = new StrategiesConfig();
        Iterator keys = jstrategies.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            LineupConfig l = oneLineupFromJSONObject(jstrategies, key);
            if (l != null) {
                // For example, "4  4 2.DEF" becomes "4 4 2.DEF" and then "4_4_2_DEF", which is id
                // 4.
                String cleanKey = key.replaceAll(" +", " ").replaceAll(" |\\.", "_"); //collapse spaces, then turn spaces and dots into underscores
                // A new name gets the current map size as its id; the seeded map holds 14 names,
                // so the first new one gets 14.
                if (! strategiesToId.containsKey(cleanKey)) {
                    strategiesToId.put(cleanKey, strategiesToId.size());
                }

                conf.strategies.put(strategiesToId.get(cleanKey), l);
            }
        }

        return conf;
    }

    static private LineupConfig oneLineupFromJSONObject(JSONObject jstrategies, String key) {
        // Returns null, which skips the strategy, unless the entry is an object holding a KICKOFF
        // object with an OFF array and a BETTER_POSITIONS array.
        if (!(jstrategies.opt(key) instanceof JSONObject)) return null;
        JSONObject entry = jstrategies.optJSONObject(key);
        if (!(entry.opt("KICKOFF") instanceof JSONObject)) return null;
        JSONObject kickoff = entry.optJSONObject("KICKOFF");
        if (!(kickoff.opt("OFF") instanceof JSONArray)) return null;
        JSONArray joffPositions = kickoff.optJSONArray("OFF");

        // Both arrays have eleven slots, so a shorter JSON array leaves trailing cells 0 and
        // trailing labels null. A cell getInt cannot read rejects the whole strategy.
        int[] offPositions = new int[11];
        try {
            for (int i=0; i<joffPositions.length(); i++){
                offPositions[i] = joffPositions.getInt(i);
            }
        } catch (JSONException e) {
            return null;
        }

        if (!(entry.opt("BETTER_POSITIONS") instanceof JSONArray)) return null;
        JSONArray jbetterPositions = entry.optJSONArray("BETTER_POSITIONS");
        String[] betterPositions = new String[11];
        try {
            for (int i=0; i<jbetterPositions.length(); i++){
                betterPositions[i] = jbetterPositions.getString(i);
            }
        } catch (JSONException e) {
            return null;
        }

        // The lineup keeps the raw JSON key as its name, not the normalized one.
        return new LineupConfig(key, offPositions, betterPositions);
    }

    static public class LineupConfig {
        private String name;
        private int[] positions;
        private String[] positionLabels;

        private LineupConfig(String name, int[] positions, String[] positionLabels) {
            this.name = name;
            this.positions = positions;
            this.positionLabels = positionLabels;
        }

        public String getName() {
            return name;
        }

        /**
         * Cells are 1-based on a ten-wide grid: cell 23 gives x 2 and y 2, and cell 1 gives 0 and
         * 0. An unset cell 0 gives x -1 and y 0.
         */
        public int getX(int index) {
            return (positions[index] -1 ) % 10;
        }

        public int getY(int index) {
            return (positions[index] -1 ) / 10;
        }
        public String[] getPositionLabels() {
            return positionLabels;
        }
    }
}
