/*
 * A single Paint keeps the colour, typeface, text size and alignment across calls and across
 * canvases swapped in by update, so each setting lasts until it is changed. Each x, y, width,
 * height argument is turned into the left, top, right and bottom edges that Canvas expects.
 */
package proj.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Graphics on an Android Canvas: first on one over the bitmap given, then on each canvas that
 * update hands over.
 */
public class GraphicsAndroid2D extends Graphics {
    private Canvas canvas;
    /**
     * Anti-aliasing smooths the edges of text and shapes.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GraphicsAndroid2D(Bitmap bitmap) {
        canvas = new Canvas(bitmap);
    }

    @Override
    public void update(Canvas canvas) {
        this.canvas = canvas;
    }

    @Override
    public void setFont(Font font) {
        paint.setTypeface(font.getTypeface());
        paint.setTextSize(font.getSize());
    }

    @Override
    public void setFont(int size) {
        paint.setTextSize(size);
    }

    @Override
    public void setClip(int x, int y, int width, int height) {
        // clipRect intersects with the current clip, so repeated calls can only narrow it.
        canvas.clipRect(x, y, x + width, y + height);
    }

    @Override
    public void clearScreen(int x, int y, int width, int height) {
        // The caller's colour is restored after the black fill, so later drawing keeps it.
        int color = paint.getColor();
        paint.setColor(Color.BLACK);
        canvas.drawRect(x, y, x + width, y + height, paint);
        paint.setColor(color);
    }

    @Override
    public void setColor(int r, int g, int b, int a) {
        // The arguments are reordered because Color.argb takes alpha first.
        paint.setColor(Color.argb(a, r, g, b));
    }

    @Override
    public void drawString(String text, int x, int y, int anchor) {
        paint.setTextAlign(anchor == 1 ? Paint.Align.CENTER : Paint.Align.LEFT);
        // y is the text's baseline, as Canvas.drawText uses it.
        canvas.drawText(text, x, y, paint);
    }

    @Override
    public void drawImage(Image image, int x, int y) {
        canvas.drawBitmap(image.getBitmap(), x, y, paint);
    }

    @Override
    public void drawImage(Image image, int x, int y, int width, int height) {
        // A null source rectangle draws the whole bitmap, scaled to fill the target.
        canvas.drawBitmap(image.getBitmap(), null, new Rect(x, y, x + width, y + height), paint);
    }

    @Override
    public void save() {
        canvas.save();
    }

    @Override
    public void drawRegionImage(Graphics g, Image image, int x, int y, int srcX, int srcY,
            int width, int height, int transform) {
        canvas.drawBitmap(image.getBitmap(), new Rect(srcX, srcY, srcX + width, srcY + height),
                new Rect(x, y, x + width, y + height), paint);
    }
}
