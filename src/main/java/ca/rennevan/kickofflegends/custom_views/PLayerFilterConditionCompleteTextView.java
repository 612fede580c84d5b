/*
 * Token-entry text field whose tokens are PlayerFilterCondition objects. Each token is drawn by
 * inflating a PlayerFilterConditionView and handing it its condition, and text typed without
 * picking a suggestion is turned into the default condition.
 */
package ca.rennevan.kickofflegends.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.models.PlayerFilterCondition;

import com.tokenautocomplete.TokenCompleteTextView;

public class PLayerFilterConditionCompleteTextView extends TokenCompleteTextView<PlayerFilterCondition> {

    public PLayerFilterConditionCompleteTextView(Context context) {
        super(context);
    }

    public PLayerFilterConditionCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PLayerFilterConditionCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View getViewForObject(PlayerFilterCondition condition) {
        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent is passed only so the layout's root params resolve against it, while
        // attachToRoot is false so the view comes back unattached. The layout root must be a
        // PlayerFilterConditionView or the cast throws.
        PlayerFilterConditionView view = (PlayerFilterConditionView) l.inflate(R.layout.player_filter_condition, (ViewGroup) getParent(), false);
        view.setPlayerFilterCondition(condition);
        return view;
    }

    @Override
    protected PlayerFilterCondition defaultObject(String completionText) {
        // completionText is ignored, so any typed text yields the same default condition.
        return PlayerFilterCondition.getDefault();
    }
}
