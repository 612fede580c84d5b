/*
 * Makes this layout's children match the layout params and padding of another LinearLayout's
 * children, named by the headerLayout attribute, so the two rows line up. init only reads the id.
 * The lookup and copy happen in onAttachedToWindow, searching from the root view. The header must
 * therefore already be in the same hierarchy when this view is attached, and the copy is not
 * repeated after that.
 */
package ca.rennevan.kickofflegends.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ca.rennevan.kickofflegends.R;

public class LinearLayoutSizedOnHeader extends LinearLayout {
    private LinearLayout refView;
    private int headerLayout;

    public LinearLayoutSizedOnHeader(Context context) {
        super(context);
        init(null, 0);
    }

    public LinearLayoutSizedOnHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public LinearLayoutSizedOnHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray array = getContext().obtainStyledAttributes(
                attrs, R.styleable.LinearLayoutSizedOnHeader, defStyle, 0);

        // View.NO_ID is used when the attribute is absent, and a lookup of NO_ID finds nothing, so
        // no copying happens.
        headerLayout = array.getResourceId(R.styleable.LinearLayoutSizedOnHeader_headerLayout, View.NO_ID);
        array.recycle();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewGroup rootView = (ViewGroup)getRootView();
        // The search starts at the root, so the header can sit anywhere in the window, not only
        // among siblings.
        View view = rootView.findViewById(headerLayout);
        if (view != null && view instanceof LinearLayout)
        {
            refView = (LinearLayout)view;
            if (refView != null) {
                copyLayout(refView, this);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    private void copyLayout(ViewGroup source, ViewGroup target) {
        // assuming only top level will be laid out
        int numChildren = Math.min(source.getChildCount(), target.getChildCount());
        for (int x = 0; x < numChildren; ++x) {
            View refChild = source.getChildAt(x);
            View targetChild = target.getChildAt(x);
            // The same LayoutParams object ends up shared by both children, so later edits to one
            // child's params also affect the other.
            targetChild.setLayoutParams((LinearLayout.LayoutParams)refChild.getLayoutParams());
            targetChild.setPadding(refChild.getPaddingLeft(),
                    refChild.getPaddingTop(),
                    refChild.getPaddingRight(),
                    refChild.getPaddingBottom());
        }
    }
}
