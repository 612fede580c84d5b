/*
 * Draws a team's three colours as vertical bands across the view's clip bounds, with a grey
 * hairline along the top and bottom edges. The colours are fixed at construction; the constructor
 * without colours uses red, green and blue.
 */
package ca.rennevan.kickofflegends.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class TeamColorSelectorItemView extends View {
    int color1, color2, color3;

    public TeamColorSelectorItemView(Context context) {
        this(context, Color.RED, Color.GREEN, Color.BLUE);
    }

    public TeamColorSelectorItemView(Context context, int color1, int color2, int color3) {
        super(context);
        this.color1 = color1;
        this.color2 = color2;
        this.color3 = color3;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect recBounds = canvas.getClipBounds();
        Paint p = new Paint();

        int width = recBounds.width();

        // Uses integer math. For a width of 200 starting at 0, color1 fills 0–80, color3 fills
        // 80–130 and color2 fills 130–200, roughly 40, 25 and 35 percent.
        int startColor3 = recBounds.left + width * 40/100;
        int startColor2 = startColor3 + width * 25/100;

        p.setColor(color1);
        p.setAlpha(255);

        canvas.drawRect(recBounds.left, recBounds.top, startColor3, recBounds.bottom, p);

        p.setColor(color3);
        p.setAlpha(255);

        canvas.drawRect(startColor3, recBounds.top, startColor2, recBounds.bottom, p);

        p.setColor(color2);
        p.setAlpha(255);

        canvas.drawRect(startColor2, recBounds.top, recBounds.right, recBounds.bottom, p);

        p.setColor(Color.GRAY);
        p.setStrokeWidth(0);
        p.setStyle(Paint.Style.STROKE);
        canvas.drawLine(recBounds.left, recBounds.top, recBounds.right, recBounds.top, p);
        // Stroke width 0 draws a one-pixel hairline. The bottom line is drawn one pixel up so it
        // stays inside the bounds.
        canvas.drawLine(recBounds.left, recBounds.bottom - 1, recBounds.right, recBounds.bottom - 1, p);
    }
}
