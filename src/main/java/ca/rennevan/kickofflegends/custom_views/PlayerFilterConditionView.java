/*
 * Renders one player filter condition as a chip whose inflated layout holds a country section, a
 * position section, a range section and a close button. setPlayerFilterCondition reads the
 * condition's one-letter type and fills the matching section from the condition's info object. It
 * then calls selectLayout so only that section stays visible. The close button is left out of that
 * switching and follows the selected state alone, through setSelected and updateSelected.
 */
package ca.rennevan.kickofflegends.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.models.PlayerFilterCondition;

public class PlayerFilterConditionView extends LinearLayout {

    /**
     * Last condition passed to setPlayerFilterCondition; it may be null.
     */
    PlayerFilterCondition playerFilterCondition;

    public PlayerFilterConditionView(Context context) {
        super(context);
        init(context);
    }

    public PlayerFilterConditionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Inflates the sections into this LinearLayout itself, so findViewById on this view
        // reaches them directly.
        LayoutInflater.from(context).inflate(R.layout.player_filter_view, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Starts with no section shown. Passing -1 matches only children without an id
        // (View.NO_ID), so every section that has an id is hidden, while closeBt is skipped and
        // keeps its own visibility.
        selectLayout(-1);
    }

    public void setPlayerFilterCondition(PlayerFilterCondition playerFilterCondition) {
        this.playerFilterCondition = playerFilterCondition;
        // A null condition hides every section. A type letter not listed below leaves the sections
        // exactly as they were.
        if (this.playerFilterCondition == null) {
            selectLayout(-1);
        } else if (this.playerFilterCondition.getType().equals("C")) {
            updateCountry();
        } else if (this.playerFilterCondition.getType().equals("P")) {
            updatePosition();
        } else if (this.playerFilterCondition.getType().equals("M")) {
            // Cost limits are whole numbers, e.g. 5 and 20 give " (5M-20M)".
            updateRange(
                    R.string.GENERIC_WORDS_COST,
                    " (%dM-%dM)",
                    this.playerFilterCondition.getCostRangeInfo()
            );
        } else if (this.playerFilterCondition.getType().equals("S")) {
            updateRange(
                    R.string.GENERIC_WORDS_SALARY,
                    " (%.2fM-%.2fM)",
                    this.playerFilterCondition.getSalaryRangeInfo()
            );
        } else if (this.playerFilterCondition.getType().equals("A")) {
            updateRange(
                    R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_AGE,
                    " (%d-%d)",
                    this.playerFilterCondition.getAgeRangeInfo()
            );
        } else if (this.playerFilterCondition.getType().equals("V")) {
            // %% prints a literal percent sign, so 40 and 80 give " (40%-80%)".
            updateRange(
                    R.string.GENERIC_WORDS_AVERAGE,
                    " (%d%%-%d%%)",
                    this.playerFilterCondition.getAverageRangeInfo()
            );
        } else if (this.playerFilterCondition.getType().equals("E")) {
            updateRange(
                    R.string.GENERIC_WORDS_ENERGY,
                    " (%d%%-%d%%)",
                    this.playerFilterCondition.getEnergyRangeInfo()
            );
        }
    }

    private void updateCountry() {
        PlayerFilterCondition.CountryInfo ci = this.playerFilterCondition.getCountryInfo();

        View viewLayout = findViewById(R.id.country_filter);
        ImageView countryFlag = viewLayout.findViewById(R.id.country_flag);
        countryFlag.setImageResource(ci.getFlagResId());
        TextView countryShort = viewLayout.findViewById(R.id.country_short);
        countryShort.setText(ci.getShortName());
        TextView countryLong = viewLayout.findViewById(R.id.country_long);
        // The long name is a string resource wrapped as " (name)" so it reads after the short
        // name.
        countryLong.setText(String.format(" (%s)", getContext().getString(ci.getLongNameResId())));
        selectLayout(R.id.country_filter);
    }

    private void updatePosition() {
        PlayerFilterCondition.PositionInfo pi = this.playerFilterCondition.getPositionInfo();

        View viewLayout = findViewById(R.id.position_filter);
        TextView positionShort = viewLayout.findViewById(R.id.position_short);
        // Unlike the country, the short position name is a string resource id, so the int overload
        // of setText resolves it.
        positionShort.setText(pi.getShortNameResId());
        TextView positionLong = viewLayout.findViewById(R.id.position_long);
        positionLong.setText(String.format(" (%s)", getContext().getString(pi.getLongNameResId())));
        selectLayout(R.id.position_filter);
    }

    /**
     * format takes min then max and must match ValueType: %d needs integers and %.2f needs
     * floating values, e.g. 1.5 and 3.0 give " (1.50M-3.00M)". A mismatch throws at format time.
     */
    private <ValueType> void updateRange(int titleResId, String format, PlayerFilterCondition.RangeInfo<ValueType> ri) {
        View viewLayout = findViewById(R.id.range_filter);
        TextView rangeTitle = viewLayout.findViewById(R.id.range_title);
        rangeTitle.setText(getContext().getString(titleResId));
        TextView rangeLimits = viewLayout.findViewById(R.id.range_limits);
        rangeLimits.setText(String.format(format, ri.getMinValue(), ri.getMaxValue()));
        selectLayout(R.id.range_filter);
    }

    public void updateSelected() {
        // GONE rather than INVISIBLE, so an unselected chip leaves no room for the button.
        findViewById(R.id.closeBt).setVisibility(this.isSelected() ? VISIBLE : GONE);
    }

    private void selectLayout(int id) {
        // Only direct children are checked, so the section ids must sit on the top-level children
        // of player_filter_view.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getId() != R.id.closeBt) {
                child.setVisibility(child.getId() == id ? VISIBLE : GONE);
            }
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // Every selection change, whether from code or from the framework, also refreshes the
        // close button.
        super.setSelected(selected);
        updateSelected();
    }
}
