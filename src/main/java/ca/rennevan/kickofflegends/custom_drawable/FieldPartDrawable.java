/*
 * Draws a centred crop of the field bitmap, stretched over the drawable's bounds. The bitmap is
 * decoded once in the constructor. The crop is a quarter of the bitmap's height tall, and a
 * quarter of its width times the bounds' width-to-height ratio wide.
 */
package ca.rennevan.kickofflegends.custom_drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import ca.rennevan.kickofflegends.R;

public class FieldPartDrawable extends Drawable {
    private Bitmap field;
    public FieldPartDrawable(Resources resources) {
        field = BitmapFactory.decodeResource(resources, R.drawable.field);
    }

    @Override
    public void draw(Canvas canvas) {
        RectF fRect = new RectF(getBounds());
        // original aspect ratio is same as show 1/4 of the long edge
        float scale = fRect.height() == 0 ? 1.0f : fRect.width() / fRect.height();
        int x = field.getWidth();
        int y = field.getHeight();
        // Example: a 1000×800 bitmap drawn into 400×200 bounds gives scale 2, xCut = 250 * 2 = 500
        // and yCut = 200.
        int xCut = (int) ((float)x / 4 * scale);
        int yCut = (int)((float)y / 4);
        // Leftover pixels are split evenly on both sides, so in the example above the source
        // rectangle is (250, 300, 750, 500).
        int xStart = (x - xCut) / 2;
        int yStart = (y - yCut) / 2;
        Rect srcRect = new Rect(xStart, yStart, xStart + xCut, yStart + yCut);

        Paint paint = new Paint();
        paint.setARGB(255, 255, 0, 0);
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawBitmap(field, srcRect, fRect, paint);
    }

    @Override
    public void setAlpha(int i) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
