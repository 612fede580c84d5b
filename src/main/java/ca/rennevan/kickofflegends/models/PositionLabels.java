/*
 * Maps a position code to a localized label through Android string resources, falling back to the
 * code itself when no resource is registered.
 */
package ca.rennevan.kickofflegends.models;

import android.content.Context;

import ca.rennevan.kickofflegends.R;

import java.util.HashMap;

public class PositionLabels {
    static private  HashMap<String, Integer> labelStringIdByPosition;
    /**
     * Rebuilds the whole table of ten codes on every call, so each lookup starts from a fresh map.
     */
    static private void ensureInitialized() {
        labelStringIdByPosition = new HashMap<>();
        labelStringIdByPosition.put("GK", R.string.LINEUP_POST_GK);
        labelStringIdByPosition.put("RB", R.string.LINEUP_POST_RB);
        labelStringIdByPosition.put("LB", R.string.LINEUP_POST_LB);
        labelStringIdByPosition.put("CB", R.string.LINEUP_POST_CB);
        labelStringIdByPosition.put("LM", R.string.LINEUP_POST_LM);
        labelStringIdByPosition.put("RM", R.string.LINEUP_POST_RM);
        labelStringIdByPosition.put("LW", R.string.LINEUP_POST_LW);
        labelStringIdByPosition.put("RW", R.string.LINEUP_POST_RW);
        labelStringIdByPosition.put("CF", R.string.LINEUP_POST_CF);
        labelStringIdByPosition.put("CM", R.string.LINEUP_POST_CM);
    }

    static public String getLabelTranslated(Context c, String position) {
        ensureInitialized();
        String label;
        // Codes absent from the table, such as "DM" or "AM", get a null id and are returned
        // unchanged.
        Integer labelId = labelStringIdByPosition.get(position);
        if (labelId != null) {
            label = c.getResources().getString(labelId);
        } else {
            label = position;

        }
        return label;
    }
}
