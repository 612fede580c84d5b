/*
 * Dialog for editing a player filter: a token field holds free conditions chosen from
 * PlayerFilterCondition.allFilterConditions(), and five range sliders (average, energy, age, cost,
 * salary) each hold one range condition. newInstance splits the incoming set into the token set
 * and the five initial ranges, then onCreateDialog builds the views, seeds them from that state
 * and reports each edit to the Listener as it happens, so the caller's filter changes live rather
 * than on close. The conditions set is shared by the token callbacks, the suggestion filter and
 * the clear buttons. Most callbacks skip a null listener, but the two clear buttons call it
 * directly, so it must be set before they are used.
 */
package ca.rennevan.kickofflegends.fragments.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.custom_views.PLayerFilterConditionCompleteTextView;
import ca.rennevan.kickofflegends.custom_views.PlayerFilterConditionView;
import ca.rennevan.kickofflegends.models.PlayerFilterCondition;

import com.tokenautocomplete.FilteredArrayAdapter;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.HashSet;
import java.util.Set;

import org.florescu.android.rangeseekbar.RangeSeekBar;

public class MorePlayerFilterConditions extends DialogFragment {
    /**
     * Fixed bounds of each slider; a selection that spans a slider's full bounds counts as no
     * filter. Salary is the only range kept as Double, so its bar and its creator work in Double.
     */
    private static final int minEnergy = 0;
    private static final int maxEnergy = 100;
    private static final int minAge = 18;
    private static final int maxAge = 42;
    private static final int minAverage = 0;
    private static final int maxAverage = 100;
    private static final double minSalary = 0.5;
    private static final double maxSalary = 10.0;
    private static final int minCost = 0;
    private static final int maxCost = 100;

    /**
     * Turns one slider's current selection into the condition to report: a real range when the
     * selection is narrowed, or the matching null-range condition when it spans the full bounds.
     */
    private interface PlayerFilterConditionCreator<RangeValueType extends Number> {
        PlayerFilterCondition create(RangeSeekBar<RangeValueType> rangeSeekBar);
    }

    /**
     * Token conditions currently in the field; range conditions never enter it. It is assigned
     * only in newInstance, so it is null on a fragment the system recreated, which onCreate uses
     * to close it.
     */
    private Set<PlayerFilterCondition> conditions;

    /**
     * Range conditions passed to newInstance, used only to preset the sliders; each stays null
     * when none of its type was given.
     */
    private PlayerFilterCondition initialAverage;
    private PlayerFilterCondition initialEnergy;
    private PlayerFilterCondition initialSalary;
    private PlayerFilterCondition initialAge;
    private PlayerFilterCondition initialCost;

    private Listener listener;

    /**
     * Each condition whose type is one of the five range codes becomes the initial value for its
     * slider, the last one winning if a code repeats; every other condition is copied into a fresh
     * set, so later token edits don't change the caller's set.
     */
    public static MorePlayerFilterConditions newInstance(Set<PlayerFilterCondition> conditions) {
        final MorePlayerFilterConditions morePlayerFilterConditions = new MorePlayerFilterConditions();
        morePlayerFilterConditions.conditions = new HashSet<>();
        for(PlayerFilterCondition playerFilterCondition : conditions) {
            if (playerFilterCondition.getType() == "V") {
                morePlayerFilterConditions.initialAverage = playerFilterCondition;
            } else if (playerFilterCondition.getType() == "E") {
                morePlayerFilterConditions.initialEnergy = playerFilterCondition;
            } else if (playerFilterCondition.getType() == "A") {
                morePlayerFilterConditions.initialAge = playerFilterCondition;
            } else if (playerFilterCondition.getType() == "M") {
                morePlayerFilterConditions.initialCost = playerFilterCondition;
            } else if (playerFilterCondition.getType() == "S") {
                morePlayerFilterConditions.initialSalary = playerFilterCondition;
            } else {
                morePlayerFilterConditions.conditions.add(playerFilterCondition);
            }
        }
        return morePlayerFilterConditions;
    }

    /**
     * Receives each change as it is made: addCondition for a new token or a narrowed slider,
     * removeCondition for a removed token or a slider back at its bounds, and removeAllConditions
     * from the clear-all button.
     */
    public interface Listener {
        void addCondition(PlayerFilterCondition condition);
        void removeCondition(PlayerFilterCondition condition);
        void removeAllConditions();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * A dialog rebuilt by the system (a rotation, a restored process) has lost its conditions and
     * listener, so it closes instead of showing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null means the fragment was not built through newInstance.
        if (conditions == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    /**
     * Inflates the layout, then wires in order the token field, its clear button, the five sliders
     * and the close and clear-all buttons. The clear button's visibility is set from the size of
     * conditions before the existing tokens are loaded, so it already reflects them.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final ViewGroup view = (ViewGroup)inflater.inflate(R.layout.more_player_filter_conditions, null);

        final ImageButton clear = (ImageButton)view.findViewById(R.id.clear_flags_and_positions);

        // Suggestions come from every known condition; each row is a PlayerFilterConditionView
        // bound to its item, reusing convertView when the list recycles a row.
        final FilteredArrayAdapter<PlayerFilterCondition> adapter = new FilteredArrayAdapter<PlayerFilterCondition>(getActivity(), R.layout.player_filter_condition_layout, PlayerFilterCondition.allFilterConditions()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                    convertView = layoutInflater.inflate(R.layout.player_filter_condition_layout, parent, false);
                }
                final PlayerFilterCondition condition = getItem(position);
                final PlayerFilterConditionView playerFilterConditionView = (PlayerFilterConditionView)convertView.findViewById(R.id.condition);
                playerFilterConditionView.setPlayerFilterCondition(condition);
                return convertView;
            }

            @Override
            protected boolean keepObject(PlayerFilterCondition object, String mask) {
                // A suggestion is kept only if it matches the typed mask and is not already a
                // token, so the same condition can't be picked twice.
                return object.matchesMask(getContext(), mask) && !conditions.contains(object);
            }

        };

        final PLayerFilterConditionCompleteTextView filter = (PLayerFilterConditionCompleteTextView)view.findViewById(R.id.filter);
        filter.setAdapter(adapter);
        filter.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select);
        filter.setTokenListener(new TokenCompleteTextView.TokenListener<PlayerFilterCondition>() {
            @Override
            public void onTokenAdded(PlayerFilterCondition condition) {
                if (listener != null) {
                    listener.addCondition(condition);
                }
                // Added to conditions after notifying the listener; the set keeps the clear button
                // and the suggestion filter in step with the field.
                conditions.add(condition);
                clear.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTokenRemoved(PlayerFilterCondition condition) {
                if (listener != null) {
                    listener.removeCondition(condition);
                }
                conditions.remove(condition);
                // The clear button hides only once the last token is gone; removing one of two
                // tokens leaves it visible.
                clear.setVisibility(conditions.size() == 0 ? View.INVISIBLE : View.VISIBLE);
            }
        });

        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each token is reported to the listener before the set is emptied, since the loop
                // reads the set; the range sliders are left untouched.
                for(PlayerFilterCondition condition : conditions) {
                    listener.removeCondition(condition);
                }
                conditions.clear();
                filter.clear();
            }
        });
        clear.setVisibility(conditions.size() == 0 ? View.INVISIBLE : View.VISIBLE);

        // Loads the tokens passed to newInstance into the field.
        for(final PlayerFilterCondition condition :conditions) {
            filter.addObject(condition);
        }

        // Each slider gets its bounds, its preset from newInstance and a creator for its condition
        // type; for example an average bar moved to 20..100 is not at its bounds 0..100, so
        // createAverageRange(20, 100) is reported.
        setupOneRangeEditor(view, R.id.range_average, R.id.clear_range_average, minAverage, maxAverage, initialAverage == null ? null : initialAverage.getAverageRangeInfo(), new PlayerFilterConditionCreator<Integer>() {
            @Override
            public PlayerFilterCondition create(RangeSeekBar<Integer> rangeSeekBar) {
                if (!areSelectedValueDefault(rangeSeekBar)) {
                    return PlayerFilterCondition.createAverageRange(rangeSeekBar.getSelectedMinValue(), rangeSeekBar.getSelectedMaxValue());
                } else {
                    return PlayerFilterCondition.createNullAverageRange();
                }
            }
        });
        setupOneRangeEditor(view, R.id.range_energy, R.id.clear_range_energy, minEnergy, maxEnergy, initialEnergy == null ? null : initialEnergy.getEnergyRangeInfo(), new PlayerFilterConditionCreator<Integer>() {
            @Override
            public PlayerFilterCondition create(RangeSeekBar<Integer> rangeSeekBar) {
                if (!areSelectedValueDefault(rangeSeekBar)) {
                    return PlayerFilterCondition.createEnergyRange(rangeSeekBar.getSelectedMinValue(), rangeSeekBar.getSelectedMaxValue());
                } else {
                    return PlayerFilterCondition.createNullEnergyRange();
                }
            }
        });
        setupOneRangeEditor(view, R.id.range_age, R.id.clear_range_age, minAge, maxAge, initialAge == null ? null : initialAge.getAgeRangeInfo(), new PlayerFilterConditionCreator<Integer>() {
            @Override
            public PlayerFilterCondition create(RangeSeekBar<Integer> rangeSeekBar) {
                if (!areSelectedValueDefault(rangeSeekBar)) {
                    return PlayerFilterCondition.createAgeRange(rangeSeekBar.getSelectedMinValue(), rangeSeekBar.getSelectedMaxValue());
                } else {
                    return PlayerFilterCondition.createNullAgeRange();
                }
            }
        });
        setupOneRangeEditor(view, R.id.range_cost, R.id.clear_range_cost, minCost, maxCost, initialCost == null ? null : initialCost.getCostRangeInfo(), new PlayerFilterConditionCreator<Integer>() {
            @Override
            public PlayerFilterCondition create(RangeSeekBar<Integer> rangeSeekBar) {
                if (!areSelectedValueDefault(rangeSeekBar)) {
                    return PlayerFilterCondition.createCostRange(rangeSeekBar.getSelectedMinValue(), rangeSeekBar.getSelectedMaxValue());
                } else {
                    return PlayerFilterCondition.createNullCostRange();
                }
            }
        });
        // Salary runs on Double bounds 0.5..10.0, so selected values and bounds are compared as
        // Double in areSelectedValueDefault.
        setupOneRangeEditor(view, R.id.range_salary, R.id.clear_range_salary, minSalary, maxSalary, initialSalary == null ? null : initialSalary.getSalaryRangeInfo(), new PlayerFilterConditionCreator<Double>() {
            @Override
            public PlayerFilterCondition create(RangeSeekBar<Double> rangeSeekBar) {
                if (!areSelectedValueDefault(rangeSeekBar)) {
                    return PlayerFilterCondition.createSalaryRange(rangeSeekBar.getSelectedMinValue(), rangeSeekBar.getSelectedMaxValue());
                } else {
                    return PlayerFilterCondition.createNullSalaryRange();
                }
            }
        });


        // Closing keeps every change, since each one has already reached the listener.
        final View close = view.findViewById(R.id.closeBt);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        final View clearAll = view.findViewById(R.id.clear_all);
        clearAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empties the tokens and resets all five sliders locally, then asks the listener
                // to drop every condition in one call and closes the dialog.
                conditions.clear();
                filter.clear();
                clearOneRangeEditor(view, R.id.range_average, R.id.clear_range_average);
                clearOneRangeEditor(view, R.id.range_energy, R.id.clear_range_energy);
                clearOneRangeEditor(view, R.id.range_age, R.id.clear_range_age);
                clearOneRangeEditor(view, R.id.range_cost, R.id.clear_range_cost);
                clearOneRangeEditor(view, R.id.range_salary, R.id.clear_range_salary);

                listener.removeAllConditions();
                dismiss();
            }
        });

        return new AlertDialog.Builder(getActivity()).setView(view).create();
    }

    /**
     * Same effect as setListener; both assign the one listener field.
     */
    public void setParent(Listener parent) {
        this.listener = parent;
    }

    /**
     * Binds one slider and its clear button. The change listener reports the slider's condition on
     * every move: removed when back at the full bounds, added otherwise. The clear button resets
     * the selection and reports removal of the condition the creator then builds. Finally a preset
     * range that is present and not a null range is applied and the clear button shown; otherwise
     * the bar keeps its full bounds and the clear button is hidden.
     */
    private <RangeType extends Number> void setupOneRangeEditor(ViewGroup parentView, int rangeSeekBarResId, int clearRangeResId, RangeType rangeMinValue, RangeType rangeMaxValue,  PlayerFilterCondition.RangeInfo<RangeType> initialRangeInfo, final PlayerFilterConditionCreator creator) {
        final RangeSeekBar rangeSeekBar = (RangeSeekBar)parentView.findViewById(rangeSeekBarResId);
        final ImageButton clearRange = (ImageButton)parentView.findViewById(clearRangeResId);

        // Set first, so the default test and the preset both work against these bounds.
        rangeSeekBar.setRangeValues(rangeMinValue, rangeMaxValue);
        rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<RangeType>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, RangeType minValue, RangeType maxValue) {
                boolean areDefault = areSelectedValueDefault(rangeSeekBar);
                clearRange.setVisibility(areDefault ? View.INVISIBLE : View.VISIBLE);

                if (listener != null) {
                    PlayerFilterCondition condition = creator.create(rangeSeekBar);
                    if (areDefault) {
                        listener.removeCondition(condition);
                    } else {
                        listener.addCondition(condition);
                    }
                }
            }
        });
        clearRange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rangeSeekBar.resetSelectedValues();
                clearRange.setVisibility(View.INVISIBLE);

                if (listener != null) {
                    PlayerFilterCondition condition = creator.create(rangeSeekBar);
                    listener.removeCondition(condition);
                }
            }
        });
        if(initialRangeInfo == null || initialRangeInfo.isNull()) {
            clearRange.setVisibility(View.INVISIBLE);
        } else {
            rangeSeekBar.setSelectedMinValue(initialRangeInfo.getMinValue());
            rangeSeekBar.setSelectedMaxValue(initialRangeInfo.getMaxValue());
            clearRange.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A selection is default only when both ends equal the bar's bounds, compared with equals on
     * the boxed values; for example age 18..42 is default, 18..40 is not.
     */
    private <RangeValueType extends Number> boolean areSelectedValueDefault(RangeSeekBar<RangeValueType> rangeSeekBar) {
        return rangeSeekBar.getSelectedMinValue().equals(rangeSeekBar.getAbsoluteMinValue()) && rangeSeekBar.getSelectedMaxValue().equals(rangeSeekBar.getAbsoluteMaxValue());
    }

    /**
     * Resets one slider and hides its clear button without calling the listener; the clear-all
     * button reports the change through removeAllConditions instead.
     */
    private void clearOneRangeEditor(ViewGroup parentView, int rangeSeekBarResId, int clearRangeResId) {
        final RangeSeekBar rangeSeekBar = (RangeSeekBar)parentView.findViewById(rangeSeekBarResId);
        final ImageButton clearRange = (ImageButton)parentView.findViewById(clearRangeResId);

        rangeSeekBar.resetSelectedValues();
        clearRange.setVisibility(View.INVISIBLE);
    }
}
