package ca.rennevan.kickofflegends.models;

import org.json.JSONArray;
import org.json.JSONException;

public class PositionInfo {
    /**
     * Positions in one group share a role. LM and RM are in no group, so they score only on an
     * exact match.
     */
    private static String roleGroups[][] = {
            {"GK"}, {"CM", "DM", "AM"}, {"CF", "LW", "RW"}, {"CB", "LB", "RB"}
    };
/**
 * Checks if two positions are equal
 *
 * @param  pos1, pos2  two positions to be checked for match
 * @return      2 if positions match,
 *              1 if positions have the same role
 *              0 if positions do not match
 */
    public static Integer positionMatches(String pos1, String pos2) {
        Integer ret = 0;
        // Equality is tested first, so "GK" against "GK" gives 2.
        if (pos1.equals(pos2)) ret = 2;
        else {
            for (String[] roleGroup : roleGroups) {
                boolean foundPos1 = false;
                boolean foundPos2 = false;
                for (String r : roleGroup) {
                    if (r.equals(pos1)) foundPos1 = true;
                    if (r.equals(pos2)) foundPos2 = true;
                }
                if (foundPos1 && foundPos2) {
                    ret = 1;
                    break;
                }
            }
        }
        return ret;
    }
/**
 * Checks a position against a list of positions and returns the best match
 *
 * @param  pos1  position to be checked for match
 * @param  pos2s array of positions to check for match
 * @return      2 if the position is in pos2s
 *             1 if one position has the same role as another in pos2s list
 *             0 otherwise
 */
    public static Integer positionMatches(String pos1, String pos2s[]) {
        Integer ret = 0;
        // Keeps the best score over the list, and an empty list gives 0. "AM" against {"CB","CM"}
        // gives 1.
        for (String pos2 : pos2s) {
            Integer match = positionMatches(pos1, pos2);
            if (match > ret)
                ret = match;
        }
        return ret;
    }

    public static String[] positionsFromJSONArray(JSONArray jpos) {
        String[] out = new String[jpos.length()];

        for (int i=0; i<jpos.length(); i++) {
            // An entry that fails to read stays "", so the output length always equals the JSON
            // array length.
            out[i] = "";
            try {
                out[i] = jpos.getString(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return out;
    }
}
