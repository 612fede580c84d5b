/*
 * A button that paints its own content: one or two centred text lines chosen by displayMode, plus
 * optional star, red-card and yellow-card markers, over a background picked from bestPosition. The
 * text paints and the star drawable are built lazily and cached. invalidateResouces drops them and
 * re-selects the background, and the setters for mode, position, jersey and bestPosition call it
 * and then invalidate. The setters for average, energy, star and cards only store values, so a
 * redraw must come from elsewhere. onMeasure sizes the button as a square from sample text bounds.
 */
package ca.rennevan.kickofflegends.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.Button;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.models.PositionLabels;

public class LineupButton extends Button {
    private String position;
    private Integer jersey;
    private Integer average;
    private Integer energy;
    private int bestPosition;
    private int displayMode;
    private boolean showRedCard;
    private boolean showYellowCard;
    private boolean showStar;
    private TextPaint textPaintText1;
    private TextPaint textPaintText2;
    private Drawable starDrawable;
    private Paint yellowCardPaint;
    private Paint redCardPaint;
    /**
     * displayMode values; any other value is drawn like ModeJersey through the default branch in
     * onDraw.
     */
    public static final int ModeAverage = 1;
    public static final int ModeJersey = 2;
    public static final int ModeEnergy = 3;

    public LineupButton(Context context) {
        super(context);
        init();
    }

    public LineupButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LineupButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setDisplayMode(int mode) {
        if (mode != this.displayMode) {
            this.displayMode = mode;
            invalidateResouces();
            invalidate();
        }
    }

    public void setAverage(Integer average) {
        this.average = average;
    }

    public void setEnergy(Integer energy) {
        this.energy = energy;
    }

    public void setPostPostion(String position) {
        // Two nulls count as unchanged; a null on one side or unequal text counts as a change and
        // triggers the reset and redraw.
        if (position == null && this.position == null) {
            return;
        }
        if (position == null || this.position == null || !position.equals(this.position)) {
            this.position = position;
            invalidateResouces();
            invalidate();
        }
    }

    public String getPostPostion() {
        return position;
    }

    public void setJersey(Integer jersey) {
        if (jersey == null && this.jersey == null) {
            return;
        }
        // Same null-aware comparison as setPostPostion, so an unchanged jersey causes no redraw.
        if (jersey == null || this.jersey == null || !jersey.equals(this.jersey)) {
            this.jersey = jersey;
            invalidateResouces();
            invalidate();
        }
    }

    public void setBestPosition(Integer bestPosition) {
        // The Integer argument is unboxed for this comparison, so it must not be null.
        if (bestPosition != this.bestPosition) {
            this.bestPosition = bestPosition;
            invalidateResouces();
            invalidate();
        }
    }

    public void showStar(boolean show) {
        showStar = show;
        // Clearing the cache makes drawStar reload and recolour the icon on its next call.
        starDrawable = null;
    }

    public void showRedCard(boolean show) {
        showRedCard = show;
    }

    public void showYellowCard(boolean show) {
        showYellowCard = show;
    }

    private void init() {
        displayMode = LineupButton.ModeJersey;
        position = null;
        jersey = null;
        average = null;
        bestPosition = 0;
        showRedCard = false;
        showYellowCard = false;
        showStar = false;
        // This also sets the initial background, which for bestPosition 0 is the wrong-position
        // drawable.
        invalidateResouces();
    }

    private void invalidateResouces() {
        textPaintText1 = null;
        textPaintText2 = null;
        starDrawable = null;
        yellowCardPaint = null;
        redCardPaint = null;
        // setBackground only exists from API 16, so older devices use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(getBackgroundDrawable());
        } else {
            setBackgroundDrawable(getBackgroundDrawable());
        }
    }

    private Drawable getBackgroundDrawable() {
        int id;
        // 0, 1 and 2 select the wrong, warning and ok backgrounds; any other value, such as -1,
        // selects the neutral one.
        switch (bestPosition) {
            case 0:
                id = R.drawable.player_pos_wrong;
                break;
            case 1:
                id = R.drawable.player_pos_warn;
                break;
            case 2:
                id = R.drawable.player_pos_ok;
                break;
            default:
                id = R.drawable.player_pos_neutral;
                break;
        }
        return ContextCompat.getDrawable(getContext(), id);
    }

    private void ensureTextPaintCreated() {
        // Both paints are rebuilt together whenever either is missing, so they always share the
        // colour of the current bestPosition.
        if (textPaintText2 == null || textPaintText1 == null) {

            textPaintText2 = createTextPaint(R.dimen.lineup_button_jersey_font_size);
            textPaintText1 = createTextPaint(R.dimen.lineup_button_position_font_size);
        }
    }

    private TextPaint createTextPaint(int fontSizeResourceId) {
        TextPaint paint = new TextPaint();
        paint.setTextSize(getResources().getDimension(fontSizeResourceId));
        int res;
        // The text colour follows the same 0/1/2/other mapping as the background.
        switch (bestPosition) {
            case 0:
                res = R.color.chip_wrong_text;
                break;
            case 1:
                res = R.color.chip_warn_text;
                break;
            case 2:
                res = R.color.chip_ok_text;
                break;
            default:
                res = R.color.chip_neutral_text;
                break;
        }
        paint.setColor(ContextCompat.getColor(getContext(), res));
        return paint;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // get size needed for text
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ensureTextPaintCreated();
        Rect bounds = new Rect();
        textPaintText1.getTextBounds("WW", 0, "WW".length(), bounds);
        Rect boundsNum = new Rect();
        textPaintText2.getTextBounds("99", 0, "99".length(), boundsNum);

        // "WW" and "99" stand in for the widest label and number, so the size does not change with
        // the actual text.
        int maxWidth = Math.max(boundsNum.width(), bounds.width());
        int maxHeight = Math.max(boundsNum.height(), bounds.height());
        int textHeight = 2 * maxHeight + 5;
        int maxSize = Math.max(maxWidth, textHeight);
        // Worked example: a widest sample of 30 px and line height 20 px give textHeight 45,
        // maxSize 45 and side round(sqrt(4050)) = 64, the diagonal of a 45 px square. The size
        // from super.onMeasure is overridden.
        int side = (int) Math.round(Math.sqrt(maxSize * maxSize * 2));
        setMeasuredDimension(side, side);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // draw text
        ensureTextPaintCreated();
        String text1 = null;
        String text2 = null;

        Rect canvasRect = canvas.getClipBounds();

        // ModeAverage and ModeEnergy produce only the number line; ModeJersey and unknown modes
        // also add the translated position label.
        switch (displayMode) {
            case ModeAverage:
                if (average != null) {
                    text2 = String.format("%d", average);
                }
                break;
            case ModeJersey:
            default:
                if (jersey != null) {
                    text2 = String.format("%d", jersey);
                }
                if (position != null) {
                    text1 = PositionLabels.getLabelTranslated(getContext(), position);
                }
                break;
            case ModeEnergy:
                if (energy != null) {
                    // "%%" emits a literal percent sign, so energy 80 is shown as "80%".
                    text2 = String.format("%d%%", energy);
                }
                break;
        }

        // With two lines, the label sits at the bottom of the top half and the number at the top
        // of the bottom half, keeping both near the centre line.
        if (text1 != null && text2 != null) {
            Rect rectText1 = new Rect(canvasRect.left, canvasRect.top, canvasRect.right, canvasRect.top + canvasRect.height() / 2);
            Rect rectText2 = new Rect(canvasRect.left, canvasRect.top + canvasRect.height() / 2, canvasRect.right, canvasRect.bottom);
            drawCenter(canvas, rectText1, -1, textPaintText1, text1);
            drawCenter(canvas, rectText2, 1, textPaintText2, text2);
        }
        else if (text1 != null) {
            drawCenter(canvas, canvasRect, 0, textPaintText1, text1);
        }
        else if (text2 != null) {
            drawCenter(canvas, canvasRect, 0, textPaintText2, text2);
        }

        if (showStar) {
            drawStar(canvas, canvasRect);
        }
        if (showRedCard) {
            drawRedCard(canvas, canvasRect);
        }
        if (showYellowCard) {
            drawYellowCard(canvas, canvasRect);
        }
    }

    private void drawCenter(Canvas canvas, Rect rect, int lowerAlign, Paint paint, String text) {
        paint.setTextAlign(Paint.Align.LEFT);
        Rect textBounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), textBounds);

        // Horizontal centring, for example a rect at left 0 that is 100 px wide with 30 px of text
        // starts drawing at 50 - 15 = 35.
        float textX = rect.left + rect.width() / 2f - textBounds.width() / 2f;
        float textY;

        // A negative value puts the baseline 2 px above the bottom. A positive value puts it one
        // text height plus 4 px below the top. Zero puts it half a text height below the middle,
        // which centres the text vertically.
        if (lowerAlign < 0) {
            textY = rect.bottom - 2;
        } else if (lowerAlign > 0) {
            textY = rect.top + textBounds.height() + 4;
        } else {
            float curY = rect.bottom - rect.height() / 2f;
            textY = curY + textBounds.height() / 2f;
        }

        canvas.drawText(text, textX, textY, paint);
    }

    private void drawStar(Canvas canvas, Rect rect) {
        if (starDrawable == null) {
            final Context context = getContext();
            starDrawable = ContextCompat.getDrawable(context, R.drawable.ic_star_black_24px);
            int starColor = ContextCompat.getColor(context, R.color.star);
            int r = (0xff0000 & starColor)/0xffff;
            int g = (0xff00 & starColor)/0xff;
            int b = 0xff & starColor;

            // The matrix ignores the icon's own colour channels, so every pixel becomes the star
            // colour while keeping its alpha.
            float[] matrix = {
                    0, 0, 0, 0, r, // red
                    0, 0, 0, 0, g, // green
                    0, 0, 0, 0, b, // blue
                    0, 0, 0, 1, 0, // alpha
            };
            ColorMatrixColorFilter starColorFilter = new ColorMatrixColorFilter(matrix);
            starDrawable.setColorFilter(starColorFilter);
        }
        // The star fills the top-left third of the width and of the height.
        int starWidth = rect.width() / 3;
        int starHeight = rect.height() / 3;

        starDrawable.setBounds(rect.left, rect.top,
                rect.left + starWidth, rect.top + starHeight);

        starDrawable.draw(canvas);
    }

    private void drawRedCard(Canvas canvas, Rect rect) {
        if (redCardPaint == null) {
            redCardPaint = new Paint();
            redCardPaint.setColor(ContextCompat.getColor(getContext(), R.color.redcard));
        }
        // The card is a sixth of the width and a quarter of the height, inset half a card width
        // from the left and resting on the bottom edge.
        int cardW = rect.width() / 6;
        int dX = cardW / 2;
        int cardH = rect.height() / 4;
        canvas.drawRect(rect.left + dX, rect.bottom - cardH, rect.left + dX + cardW, rect.bottom, redCardPaint);
    }

    private void drawYellowCard(Canvas canvas, Rect rect) {
        if (yellowCardPaint == null) {
            yellowCardPaint = new Paint();
            yellowCardPaint.setColor(ContextCompat.getColor(getContext(), R.color.yellowcard));
        }
        int cardW = rect.width() / 6;
        int dX = cardW / 2;
        int cardH = rect.height() / 4;
        // Same rectangle as the red card; since the yellow card is drawn last, it covers the red
        // one when both are shown.
        canvas.drawRect(rect.left + dX, rect.bottom - cardH, rect.left + dX + cardW, rect.bottom, yellowCardPaint);
    }
}
