/*
 * A GridLayout holding 16 LineupButtons, with indices 0–10 on the field and 11–15 on the bench.
 * init creates them, and onLayout places them by hand instead of through grid rules. Callers
 * supply field coordinates with setPositions, labels with setPositionsLabels and players with
 * setLineup. setLineup scores each player against the button's current label, so labels should be
 * set first. A click reports the button's index to the registered listener.
 */
package ca.rennevan.kickofflegends.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridLayout;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.models.Lineup;
import ca.rennevan.kickofflegends.models.Player;
import ca.rennevan.kickofflegends.models.PositionInfo;

import java.util.ArrayList;

public class LineupView extends GridLayout {
    private Context mContext;
    ArrayList<Player> allPlayers;
    OnLineupButtonClickedListener onLineupButtonClickedListener;
    /**
     * Eleven [x, y] pairs on a 0–10 grid, one per field button; all zeros until setPositions
     * replaces the array.
     */
    private int[][] positions;
    private int displayMode;

    public LineupView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public LineupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public LineupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public interface OnLineupButtonClickedListener {
        void onButtonClicked(int position);
    }
    public void setOnLineupButtonClickedListener(OnLineupButtonClickedListener listener) {
        onLineupButtonClickedListener = listener;
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        mContext = context;
        positions = new int[11][2];
        allPlayers = new ArrayList<>();
        onLineupButtonClickedListener = null;

        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.LineupView, defStyle, 0);

        a.recycle();

        invalidateTextPaintAndMeasurements();
        // 11 field buttons followed by 5 bench buttons
        for (int x = 0; x < 16; ++x) {
            LineupButton button = new LineupButton(context);
            // An effectively final copy of the index for the listener: 0–10 for field buttons,
            // 11–15 for bench buttons.
            final int childNum = x;
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onLineupButtonClickedListener != null) {
                        onLineupButtonClickedListener.onButtonClicked(childNum);
                    }
                }
            });
            addView(button);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // A null array, such as one passed to setPositions, leaves the children unplaced.
        if (positions == null) {
            return;
        }

        // Every button is laid out with child 0's measured size, which also sets the margins and
        // spacing.
        View childView = getChildAt(0);
        int w = childView.getMeasuredWidth();
        int h = childView.getMeasuredHeight();
        int w2 = w / 2;
        int h2 = h / 2;
        int left = getPaddingLeft();
        int right = r - l - getPaddingRight();

        int top = getPaddingTop();
        int bottom = b - t - getPaddingBottom();
        left += w2;
        right -= w2;
        bottom -= h2;
        // Five half-widths on the right are kept for the bench column. Example: 1000 px wide, no
        // padding, 100 px buttons gives left 50, right 950 and Width 650, so grid x 10 lands at
        // 700.
        int Width = right - w2 * 5 - left;
        int Height = bottom - top;
        for (int x = 0; x < 11; ++x) {
            childView = getChildAt(x);
            int[] childPos = positions[x];
            int left1 = left + childPos[0] * Width / 10;
            // Grid y counts upward, so y 0 sits on the bottom line and y 10 reaches the top
            // padding.
            int top1 = bottom - childPos[1] * Height / 10;
            if (x == 0) {
                top1 -= 100;
            }
            childView.layout(left1, top1, left1 + w, top1 + h);
        }
        for (int x = 0; x < 5; ++x) {
            childView = getChildAt(x + 11);
            int left1 = right - w;
            // Bench buttons form a column at the right edge, 1.5 heights apart. With no padding
            // and h 100, their tops are 5, 155, 305, 455 and 605.
            int top1 = top - 45 + 3 * x * h2 + h2;
            childView.layout(left1, top1, left1 + w, top1 + h);
        }
    }

    public void setPositions(int[][] positions) {
        this.positions = positions;
        requestLayout();
    }

    public void setDisplayMode(int mode) {
        this.displayMode = mode;
        for (int x = 0; x < 11; ++x) {
            LineupButton button = (LineupButton)getChildAt(x);
            button.setDisplayMode(mode);
        }
        for (int x = 0; x < 5; ++x) {
            LineupButton button = (LineupButton)getChildAt(x + 11);
            button.setDisplayMode(mode);
        }
    }

    public void setPositionsLabels(String[] labels) {
        for (int x = 0; x < 11; ++x) {
            LineupButton button = (LineupButton)getChildAt(x);
            // labels must hold at least 11 entries; the bench buttons are always labelled B1 to
            // B5.
            button.setPostPostion(labels[x]);
        }
        for (int x = 0; x < 5; ++x) {
            LineupButton button = (LineupButton)getChildAt(x + 11);
            String num = String.format("B%d", x+1);
            button.setPostPostion(num);
        }
    }

    public void setLineup(Lineup lineup) {
        for (int x = 0; x < 11; ++x) {
            LineupButton button = (LineupButton)getChildAt(x);
            // Lineup positions are 1-based: field buttons read 1–11 and bench buttons read 12–16.
            Lineup.PlayerLineupInfo playerInfo = lineup.getPlayerAtPosition(x + 1);
            if (playerInfo == null || playerInfo.player == null) {
                button.setJersey(null);
                button.setAverage(null);
                button.setEnergy(null);
                button.setBestPosition(0);
                button.showStar(false);
                button.showRedCard(false);
                button.showYellowCard(false);
            } else {
                button.setJersey(playerInfo.player.Jersey);
                // The fit score becomes bestPosition, which picks the button's background and text
                // colour.
                int matchingPos = PositionInfo.positionMatches(button.getPostPostion(), playerInfo.player.getPositions());
                button.setBestPosition(matchingPos);
                button.showStar(playerInfo.player.isStarPlayer());
                button.showRedCard(playerInfo.player.hasRedCard());
                button.showYellowCard(playerInfo.player.hasYellowCard());
                // setAverage, setEnergy and the flag setters store values without redrawing; a
                // redraw only follows when setJersey or setBestPosition saw a change.
                button.setAverage(playerInfo.player.Average);
                button.setEnergy(playerInfo.player.Energy);
            }
        }
        for (int x = 0; x < 5; ++x) {
            LineupButton button = (LineupButton)getChildAt(x + 11);
            // -1 gives bench buttons the neutral background and text colour whoever sits there.
            button.setBestPosition(-1);
            Lineup.PlayerLineupInfo playerInfo = lineup.getPlayerAtPosition(x + 12);
            if (playerInfo != null && playerInfo.player != null) {
                button.setJersey(playerInfo.player.Jersey);
                button.showStar(playerInfo.player.isStarPlayer());
                button.showRedCard(playerInfo.player.hasRedCard());
                button.showYellowCard(playerInfo.player.hasYellowCard());
                button.setAverage(playerInfo.player.Average);
                button.setEnergy(playerInfo.player.Energy);
            } else {
                button.showStar(false);
                button.showRedCard(false);
                button.showYellowCard(false);
                button.setAverage(null);
                button.setJersey(null);
                button.setEnergy(null);
            }
        }
    }

    private void invalidateTextPaintAndMeasurements() {
    }
}
