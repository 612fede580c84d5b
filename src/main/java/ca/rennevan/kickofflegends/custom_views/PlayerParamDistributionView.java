/*
 * Shows one distributable player attribute as a title, a "current/max" count, a progress bar and
 * an optional bonus, with remove and add buttons driven by repeat listeners. The view never
 * changes curValue on its own. A press only calls the OnClickListener, which has to call
 * setCurValue before the count, the bar and the button states move. Presses are passed on only
 * while curValue is strictly above lowLimit for remove or strictly below highLimit for add.
 * highLimit is drawn as the bar's secondary progress, and each setter updates its field together
 * with the widgets that show it.
 */
package ca.rennevan.kickofflegends.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.extensions.RepeatListener;

public class PlayerParamDistributionView extends LinearLayout {
    public interface OnClickListener {
        void onDownClicked(PlayerParamDistributionView view);
        void onUpClicked(PlayerParamDistributionView view);
    }

    /**
     * Not read from XML; stays null until setAttribute is called.
     */
    private String attribute;
    private String attributeTitle;
    private int maxValue;
    private int curValue;
    private int lowLimit;
    private int highLimit;
    private boolean controlsVisible;
    private PlayerParamDistributionView.OnClickListener listener = null;

    private RepeatListener repeatListenerRemove;
    private RepeatListener repeatListenerAdd;

    private TextView playerParamTitle;
    private TextView playerParamNb;
    private TextView playerParamBonus;
    private ProgressBar playerParamProgress;
    private ImageView playerParamRemove;
    private ImageView playerParamAdd;

    public PlayerParamDistributionView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public PlayerParamDistributionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public PlayerParamDistributionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.PlayerParamDistributionView, defStyle, 0);

        attributeTitle = a.getString(
                R.styleable.PlayerParamDistributionView_attributeTitle);
        // maxValue defaults to 100 and curValue to 50 when the attributes are absent.
        maxValue = a.getInt(
                R.styleable.PlayerParamDistributionView_maxValue, 100);
        curValue = a.getInt(
                R.styleable.PlayerParamDistributionView_curValue, 50);
        // lowLimit defaults to curValue and highLimit to lowLimit. With no limits set both equal
        // 50, so both buttons start disabled.
        lowLimit = a.getInt(
                R.styleable.PlayerParamDistributionView_lowLimit, curValue);
        highLimit = a.getInt(
                R.styleable.PlayerParamDistributionView_highLimit, lowLimit);
        controlsVisible = a.getBoolean(
                R.styleable.PlayerParamDistributionView_controlsVisible, true);
        a.recycle();

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's views become children of this view and the
        // findViewById calls below can reach them.
        inflater.inflate(R.layout.player_param_distribution_view, this, true);
        playerParamTitle = findViewById(R.id.playerParamTitle);
        playerParamNb = findViewById(R.id.playerParamNb);
        playerParamBonus = findViewById(R.id.playerParamBonus);
        playerParamProgress = findViewById(R.id.playerParamProgress);
        playerParamRemove = findViewById(R.id.playerParamRemove);
        playerParamAdd = findViewById(R.id.playerParamAdd);

        playerParamTitle.setText(attributeTitle);
        playerParamNb.setText(String.format("%d/%d", curValue, maxValue));
        playerParamProgress.setMax(maxValue);
        playerParamProgress.setProgress(curValue);
        playerParamProgress.setSecondaryProgress(highLimit);

        // Sets the buttons' visibility and enabled state from the values just loaded.
        updateControls();

        repeatListenerRemove = new RepeatListener(400, 100, playerParamRemove, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check uses curValue at the time of each firing, and the listener changes
                // that value through setCurValue. Once it reaches lowLimit, the repeat listener is
                // reset instead of notifying again. For example, with cur 52, low 50 and a
                // listener that lowers by one each time, onDownClicked runs twice.
                if (curValue > lowLimit) {
                    if (listener != null) {
                        listener.onDownClicked(PlayerParamDistributionView.this);
                    }
                } else {
                    repeatListenerRemove.reset();
                }
            }
        });

        repeatListenerAdd = new RepeatListener(400, 100, playerParamAdd, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the remove check against highLimit. With cur 58, high 60 and steps of
                // one, onUpClicked runs twice before the reset.
                if (curValue < highLimit) {
                    if (listener != null) {
                        listener.onUpClicked(PlayerParamDistributionView.this);
                    }
                } else {
                    repeatListenerAdd.reset();
                }
            }
        });
    }

    public String getAttribute() {
        return this.attribute;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public String getAttributeTitle() {
        return this.attributeTitle;
    }

    public void setAttributeTitle(String attributeTitle) {
        this.attributeTitle = attributeTitle;
        playerParamTitle.setText(attributeTitle);
    }

    public int getMaxValue() {
        return this.maxValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        // Only the count and the bar change. Button states depend on the limits, not on maxValue,
        // so updateControls is not called.
        playerParamNb.setText(String.format("%d/%d", curValue, maxValue));
        playerParamProgress.setMax(maxValue);
    }

    public int getCurValue() {
        return this.curValue;
    }

    public void setCurValue(int curValue) {
        this.curValue = curValue;
        playerParamNb.setText(String.format("%d/%d", curValue, maxValue));
        playerParamProgress.setProgress(curValue);
        updateControls();
    }

    public void setParamBonus(int value) {
        // Zero or a negative value hides the bonus; 3 shows "+3".
        if (value > 0) {
            playerParamBonus.setText("+" + value);
            playerParamBonus.setVisibility(VISIBLE);
        } else {
            playerParamBonus.setVisibility(GONE);
        }
    }

    public int getLowLimit() {
        return this.lowLimit;
    }

    public void setLowLimit(int lowLimit) {
        // Only the buttons change, because lowLimit is not drawn on the bar.
        this.lowLimit = lowLimit;
        updateControls();
    }

    public int getHighLimit() {
        return this.highLimit;
    }

    public void setHighLimit(int highLimit) {
        this.highLimit = highLimit;
        playerParamProgress.setSecondaryProgress(highLimit);
        updateControls();
    }

    public boolean isControlsVisible() {
        return this.controlsVisible;
    }

    public void setControlsVisible(boolean controlsVisible) {
        this.controlsVisible = controlsVisible;
        updateControls();
    }

    public PlayerParamDistributionView.OnClickListener getListener() {
        return this.listener;
    }

    public void setListener(PlayerParamDistributionView.OnClickListener listener) {
        this.listener = listener;
    }

    private void updateControls() {
        if (controlsVisible) {
            playerParamRemove.setVisibility(VISIBLE);
            // Buttons stay visible at the limits but disabled. For example, cur 60 with low 40 and
            // high 60 leaves remove enabled and add disabled.
            playerParamRemove.setEnabled(curValue > lowLimit);
            playerParamAdd.setVisibility(VISIBLE);
            playerParamAdd.setEnabled(curValue < highLimit);
        } else {
            // Hidden controls take no room, and their enabled state is left as it was.
            playerParamAdd.setVisibility(GONE);
            playerParamRemove.setVisibility(GONE);
        }
    }
}
