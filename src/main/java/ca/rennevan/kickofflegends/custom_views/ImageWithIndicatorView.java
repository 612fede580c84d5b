/*
 * Shows an image with a text badge that displays a count, and hides the badge at zero when
 * hideIfZero is set. Every constructor calls init, which reads the starting count, the flag
 * (default true) and the image resource from XML attributes. It then inflates the child layout and
 * pushes the values through setCount and setImageSource. Those setters write to the inflated
 * children, so the inflate must come before them.
 */
package ca.rennevan.kickofflegends.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ca.rennevan.kickofflegends.R;

public class ImageWithIndicatorView extends RelativeLayout {
    private TextView indicatorView;
    private ImageView imageView;
    private int count;
    private boolean hideIfZero;
    private int imageSource;

    public ImageWithIndicatorView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public ImageWithIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ImageWithIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray array = getContext().obtainStyledAttributes(
                attrs, R.styleable.ImageWithIndicatorView, defStyle, 0);

        count = array.getInt(R.styleable.ImageWithIndicatorView_count, 0);
        hideIfZero = array.getBoolean(R.styleable.ImageWithIndicatorView_hideIfZero, true);
        // imageSource is still 0 at this point, so an absent attribute yields resource id 0.
        imageSource = array.getResourceId(R.styleable.ImageWithIndicatorView_imageSource, imageSource);

        array.recycle();

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.image_with_indicator_view, this);

        imageView = (ImageView) findViewById(R.id.imageView);
        indicatorView = (TextView) findViewById(R.id.indicatorView);

        setCount(count);
        setImageSource(imageSource);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // A negative index, meaning append, becomes getChildCount() - 1, so the new child lands
        // just before the current last child. With two children an append goes to index 1. With no
        // children the index stays -1, which appends.
        super.addView(child, index < 0 ? getChildCount() - 1 : index, params);
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
        indicatorView.setText(String.format("%d", count));
        // Visibility is recomputed only here, so a call to setHideIfZero takes effect at the next
        // setCount.
        indicatorView.setVisibility(isHideIfZero() && count == 0 ? View.GONE : View.VISIBLE);
    }

    public boolean isHideIfZero() {
        return hideIfZero;
    }

    public void setHideIfZero(boolean hideIfZero) {
        this.hideIfZero = hideIfZero;
    }

    public int getImageSource() {
        return imageSource;
    }

    public void setImageSource(int imageSource) {
        this.imageSource = imageSource;
        imageView.setImageResource(imageSource);
    }

}
