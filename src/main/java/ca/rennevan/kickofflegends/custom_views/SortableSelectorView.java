/*
 * Label with a sort arrow drawn to the right of its text: an up arrow for SortAsc, a down arrow
 * for SortDesc and none otherwise. sortKey, text and the initial sort state come from XML
 * attributes, and sortKey is only stored for callers to read. init must inflate the layout before
 * calling setText and setSorted, because both write to the TextView it finds.
 */
package ca.rennevan.kickofflegends.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import ca.rennevan.kickofflegends.R;

public class SortableSelectorView extends FrameLayout {

    /**
     * Values accepted by the sorted attribute and by setSorted.
     */
    public final static int SortNone = 0;
    public final static int SortAsc = 1;
    public final static int SortDesc = 2;

    private TextView textView;
    private String sortKey;
    private String text;
    private int sorted;

    public SortableSelectorView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public SortableSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public SortableSelectorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.SortableSelectorView, defStyle, 0);

        this.sortKey = a.getString(
                R.styleable.SortableSelectorView_sortKey);
        this.text = a.getString(
                R.styleable.SortableSelectorView_text);
        this.sorted = a.getInt(
                R.styleable.SortableSelectorView_sorted, SortNone);
        a.recycle();

        LayoutInflater.from(context).inflate(R.layout.sortable_selector_layout, this);
        // The view had no children before this inflate, so child 0 is the root of
        // sortable_selector_layout, which must be a TextView for the cast to succeed.
        this.textView = (TextView) getChildAt(0);
        this.setText(this.text);
        this.setSorted(this.sorted);
    }

    public String getSortKey() {
        return sortKey;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        this.textView.setText(text);
    }

    public int getSorted() {
        return sorted;
    }

    public void setSorted(int sorted) {
        this.sorted = sorted;
        // Resource 0 removes the right-hand drawable. SortNone or any unlisted value therefore
        // shows no arrow, while the raw value is still stored in sorted.
        int resId = 0;
        switch (sorted) {
            case SortAsc:
                resId = R.drawable.ic_arrow_drop_up_white_18px;
                break;
            case SortDesc:
                resId = R.drawable.ic_arrow_drop_down_white_18px;
                break;
        }
        // Only the right slot gets a drawable; the left, top and bottom slots are cleared.
        this.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
    }
}
