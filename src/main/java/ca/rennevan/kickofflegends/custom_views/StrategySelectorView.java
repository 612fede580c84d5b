/*
 * Shows a team's formation strategies in a drop-down and converts between the shown labels and
 * integer strategy ids. setStrategies turns each id from a StrategiesConfig into a label, then
 * sorts the labels and installs them in an adapter. Each label comes from a string resource in the
 * shared static id table when one exists, and from the config's own name otherwise. The sorted
 * label list and the label-to-id map are per-instance state read by every later call. The
 * selection listener, getSelectedStrategy and setSelectedStrategy all go from spinner position to
 * label through the list, then to id through the map, so setStrategies must run before any of
 * them.
 */
package ca.rennevan.kickofflegends.custom_views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.models.StrategiesConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Each of the seven constructors passes its arguments to the matching Spinner constructor and then
 * fills the static id table. Because the table is shared and put overwrites, an edit to one
 * constructor's list must be made in all seven, or an id's label would depend on which constructor
 * ran last.
 */
public class StrategySelectorView extends Spinner {
    public StrategySelectorView(Context context) {
        super(context);
        // Keys 0 to 12 are the ids that get a string-resource label; any other id falls back to
        // the config's name in setStrategies.
        strategyIdToResIdMap.put(0, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_4_2);
        strategyIdToResIdMap.put(1, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_3_3);
        strategyIdToResIdMap.put(2, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_5_3_2);
        strategyIdToResIdMap.put(3, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_5_4_1);
        strategyIdToResIdMap.put(4, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_4_2_DEF);
        strategyIdToResIdMap.put(5, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_4_2_OFF);
        strategyIdToResIdMap.put(6, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_5_1);
        strategyIdToResIdMap.put(7, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_5_3_2_DEF);
        strategyIdToResIdMap.put(8, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_5_3_2_OFF);
        strategyIdToResIdMap.put(9, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_3_5_2);
        strategyIdToResIdMap.put(10, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_3_4_3);
        strategyIdToResIdMap.put(11, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_2_3_1);
        strategyIdToResIdMap.put(12, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_3_2_1);
    }

    public StrategySelectorView(Context context, int mode) {
        super(context, mode);
        strategyIdToResIdMap.put(0, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_4_2);
        strategyIdToResIdMap.put(1, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_3_3);
        strategyIdToResIdMap.put(2, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_5_3_2);
        strategyIdToResIdMap.put(3, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_5_4_1);
        strategyIdToResIdMap.put(4, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_4_2_DEF);
        strategyIdToResIdMap.put(5, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_4_2_OFF);
        strategyIdToResIdMap.put(6, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_5_1);
        strategyIdToResIdMap.put(7, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_5_3_2_DEF);
        strategyIdToResIdMap.put(8, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_5_3_2_OFF);
        strategyIdToResIdMap.put(9, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_3_5_2);
        strategyIdToResIdMap.put(10, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_3_4_3);
        strategyIdToResIdMap.put(11, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_2_3_1);
        strategyIdToResIdMap.put(12, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_3_2_1);
    }

    public StrategySelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strategyIdToResIdMap.put(0, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_4_2);
        strategyIdToResIdMap.put(1, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_3_3);
        strategyIdToResIdMap.put(2, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_5_3_2);
        strategyIdToResIdMap.put(3, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_5_4_1);
        strategyIdToResIdMap.put(4, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_4_2_DEF);
        strategyIdToResIdMap.put(5, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_4_2_OFF);
        strategyIdToResIdMap.put(6, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_5_1);
        strategyIdToResIdMap.put(7, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_5_3_2_DEF);
        strategyIdToResIdMap.put(8, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_5_3_2_OFF);
        strategyIdToResIdMap.put(9, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_3_5_2);
        strategyIdToResIdMap.put(10, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_3_4_3);
        strategyIdToResIdMap.put(11, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_2_3_1);
        strategyIdToResIdMap.put(12, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_3_2_1);
    }

    public StrategySelectorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        strategyIdToResIdMap.put(0, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_4_2);
        strategyIdToResIdMap.put(1, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_3_3);
        strategyIdToResIdMap.put(2, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_5_3_2);
        strategyIdToResIdMap.put(3, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_5_4_1);
        strategyIdToResIdMap.put(4, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_4_2_DEF);
        strategyIdToResIdMap.put(5, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_4_2_OFF);
        strategyIdToResIdMap.put(6, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_5_1);
        strategyIdToResIdMap.put(7, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_5_3_2_DEF);
        strategyIdToResIdMap.put(8, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_5_3_2_OFF);
        strategyIdToResIdMap.put(9, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_3_5_2);
        strategyIdToResIdMap.put(10, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_3_4_3);
        strategyIdToResIdMap.put(11, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_2_3_1);
        strategyIdToResIdMap.put(12, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_3_2_1);
    }

    public StrategySelectorView(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
        strategyIdToResIdMap.put(0, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_4_2);
        strategyIdToResIdMap.put(1, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_3_3);
        strategyIdToResIdMap.put(2, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_5_3_2);
        strategyIdToResIdMap.put(3, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_5_4_1);
        strategyIdToResIdMap.put(4, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_4_2_DEF);
        strategyIdToResIdMap.put(5, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_4_2_OFF);
        strategyIdToResIdMap.put(6, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_5_1);
        strategyIdToResIdMap.put(7, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_5_3_2_DEF);
        strategyIdToResIdMap.put(8, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_5_3_2_OFF);
        strategyIdToResIdMap.put(9, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_3_5_2);
        strategyIdToResIdMap.put(10, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_3_4_3);
        strategyIdToResIdMap.put(11, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_2_3_1);
        strategyIdToResIdMap.put(12, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_3_2_1);
    }

    public StrategySelectorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int mode) {
        super(context, attrs, defStyleAttr, defStyleRes, mode);
        strategyIdToResIdMap.put(0, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_4_2);
        strategyIdToResIdMap.put(1, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_3_3);
        strategyIdToResIdMap.put(2, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_5_3_2);
        strategyIdToResIdMap.put(3, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_5_4_1);
        strategyIdToResIdMap.put(4, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_4_2_DEF);
        strategyIdToResIdMap.put(5, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_4_2_OFF);
        strategyIdToResIdMap.put(6, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_5_1);
        strategyIdToResIdMap.put(7, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_5_3_2_DEF);
        strategyIdToResIdMap.put(8, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_5_3_2_OFF);
        strategyIdToResIdMap.put(9, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_3_5_2);
        strategyIdToResIdMap.put(10, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_3_4_3);
        strategyIdToResIdMap.put(11, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_2_3_1);
        strategyIdToResIdMap.put(12, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_3_2_1);
    }

    /**
     * Spinner has this popup-theme constructor only from API 23. TargetApi only silences the lint
     * check, so this overload must not be used on older versions.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public StrategySelectorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int mode, Resources.Theme popupTheme) {
        super(context, attrs, defStyleAttr, defStyleRes, mode, popupTheme);
        strategyIdToResIdMap.put(0, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_4_2);
        strategyIdToResIdMap.put(1, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_3_3);
        strategyIdToResIdMap.put(2, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_5_3_2);
        strategyIdToResIdMap.put(3, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_5_4_1);
        strategyIdToResIdMap.put(4, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_4_2_DEF);
        strategyIdToResIdMap.put(5, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_4_2_OFF);
        strategyIdToResIdMap.put(6, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_5_1);
        strategyIdToResIdMap.put(7, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_5_3_2_DEF);
        strategyIdToResIdMap.put(8, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_5_3_2_OFF);
        strategyIdToResIdMap.put(9, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_3_5_2);
        strategyIdToResIdMap.put(10, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_3_4_3);
        strategyIdToResIdMap.put(11, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_2_3_1);
        strategyIdToResIdMap.put(12, R.string.TEMPLATE_PARTIALS_TEAM_VIEW_STRATEGIES_STRATEGY_4_3_2_1);
    }

    /**
     * Static, so it is shared by every instance. It is filled by the constructors rather than a
     * static block, so it stays empty until the first view has been built.
     */
    private static final HashMap<Integer,Integer> strategyIdToResIdMap = new HashMap<>();

    /**
     * Rebuilt by each setStrategies call. If two ids get the same label, the id that comes later
     * in config order overwrites the earlier one.
     */
    private HashMap<String,Integer> translatedStrategyNamesToIdMap;
    /**
     * Labels in the order the adapter shows them, so an index here equals a spinner position. The
     * same label appears twice when two ids share it.
     */
    private ArrayList<String> translatedStrategyNames;


    /**
     * Replaces both fields and the adapter on each call. A listener set earlier keeps working
     * because it reads the fields when an event arrives, not when it was registered.
     */
    public void setStrategies(StrategiesConfig strategiesConfig) {
        translatedStrategyNamesToIdMap = new HashMap<>();
        translatedStrategyNames = new ArrayList<>();
        String selectorViewText;

        for (Integer strategyId : strategiesConfig.getStrategyIds()) {
            if (strategyIdToResIdMap.containsKey(strategyId)) {
                selectorViewText = getContext().getString(strategyIdToResIdMap.get(strategyId));
            } else {
                selectorViewText = strategiesConfig.getStrategyName(strategyId);
            }
            translatedStrategyNamesToIdMap.put(selectorViewText, strategyId);
            translatedStrategyNames.add(selectorViewText);
        }

        // Sorting after the map is filled does not disturb lookups, because the map is keyed by
        // label, not position. With config labels "Zeta" for id 20 and "Alpha" for id 21, the list
        // becomes ["Alpha", "Zeta"], so position 0 maps back to id 21.
        Collections.sort(translatedStrategyNames);

        // The adapter is filled from the sorted list, which keeps adapter positions and list
        // indexes in step. Each row uses the formation_selector_item layout.
        ArrayAdapter<String> strategySpinnerAdapter = new ArrayAdapter<>(getContext(), R.layout.formation_selector_item);
        strategySpinnerAdapter.addAll(translatedStrategyNames);
        setAdapter(strategySpinnerAdapter);
    }

    /**
     * Wraps the caller's listener in an item-selected listener that converts the chosen position
     * to a strategy id. A selection event before setStrategies has run would find the list field
     * still null.
     */
    public void setStrategySelectedListener(final OnStrategySelectedListener listener) {
        this.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {
                // index is the adapter position, which matches the list index because the adapter
                // was filled from this list in the same order.
                String selectorViewText = translatedStrategyNames.get(index);
                // Every listed label was put in the map, so this check passes for any index the
                // adapter reports.
                if(translatedStrategyNamesToIdMap.containsKey(selectorViewText)) {
                    listener.onStrategySelected(translatedStrategyNamesToIdMap.get(selectorViewText));
                }
            }

            // A cleared selection is not passed on to the caller's listener.
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Turns the current spinner position back into a strategy id, through the list and then the
     * map.
     */
    public int getSelectedStrategy() {
        // The position is -1 when nothing is selected, for example after an empty config; no
        // name is looked up then, and the fallback below is returned.
        int currentSelection = this.getSelectedItemPosition();
        String selectedText = currentSelection < 0 ? null : translatedStrategyNames.get(currentSelection);
        if (translatedStrategyNamesToIdMap.containsKey(selectedText)) {
            return translatedStrategyNamesToIdMap.get(selectedText);
        } else {
            // Every listed name is put in the map, so this is only reached when nothing is
            // selected. Note that 0 is also the id of a real strategy.
            return 0;
        }
    }

    /**
     * Moves the spinner to an id without knowing its label, by scanning the sorted list from the
     * start. An id that is not present leaves the selection as it was. In the "Alpha"/"Zeta"
     * example above, passing 20 selects position 1.
     */
    public void setSelectedStrategy(int strategyId) {
        Log.i("SSV=>", "Selected Strat Int " + strategyId);

        // select the first shown name whose strategy id matches
        for(int i=0;i<translatedStrategyNames.size();i++) {
            // equals compares the boxed map value with the autoboxed argument by numeric value,
            // not identity. With a duplicated label, both entries map to the later id, so the
            // first position showing that label is the one chosen.
            if (translatedStrategyNamesToIdMap.get(translatedStrategyNames.get(i)).equals(strategyId)) {
                this.setSelection(i);
                break;
            }
        }
    }

    /**
     * Receives the strategy id, not the label or the spinner position.
     */
    public interface OnStrategySelectedListener {
        void onStrategySelected(Integer strategy);
    }
}
