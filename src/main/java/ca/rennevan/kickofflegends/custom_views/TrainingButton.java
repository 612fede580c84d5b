/*
 * An IconButton whose background tint follows its state: every setEnabled or setSelected call
 * recomputes the colour. A disabled button gets the disabled colour even when selected. Otherwise
 * the selected or the selectable colour is used.
 */
package ca.rennevan.kickofflegends.custom_views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import ca.rennevan.kickofflegends.R;

import com.joanzapata.iconify.widget.IconButton;

public class TrainingButton extends IconButton {
    boolean selected;

    public TrainingButton(Context context) {
        super(context);

    }

    public TrainingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrainingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        refreshUI();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        refreshUI();
    }

    /**
     * The constructors do not call this, so until one of the two setters runs, the tint is
     * whatever the layout or style gave it.
     */
    private void refreshUI() {
        int colorId = R.color.trainingButtonSelectable;
        if(!isEnabled()) {
            colorId = R.color.trainingButtonDisabled;
        } else if (isSelected()) {
            colorId = R.color.trainingButtonSelected;
        }

        int color = ContextCompat.getColor(getContext(), colorId);
        ContextCompat.getDrawable(getContext(), R.drawable.circle).setTint(color);
        setBackgroundTintList(ColorStateList.valueOf(color));
    }
}
