// Stand-in for IconicsDrawable: draws one icon-font glyph, centred, in a colour and a square size
// (sizeDp also sets the bounds).
package com.mikepenz.iconics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.mikepenz.iconics.typeface.IIcon;

public class IconicsDrawable extends Drawable {
    private final Context context;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private IIcon icon;
    private int size = -1;

    public IconicsDrawable(Context context) {
        this.context = context;
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public IconicsDrawable icon(IIcon icon) {
        this.icon = icon;
        paint.setTypeface(icon.getTypeface().getTypeface(context));
        invalidateSelf();
        return this;
    }

    public IconicsDrawable color(int color) {
        paint.setColor(color);
        invalidateSelf();
        return this;
    }

    public IconicsDrawable sizeDp(int sizeDp) {
        size = Math.round(sizeDp * context.getResources().getDisplayMetrics().density);
        setBounds(0, 0, size, size);
        invalidateSelf();
        return this;
    }

    @Override
    public void draw(Canvas canvas) {
        if (icon == null) {
            return;
        }
        Rect bounds = getBounds();
        String glyph = String.valueOf(icon.getCharacter());
        // The text size is simply the height of the bounds, so the glyph may draw smaller than the
        // bounds. Iconics instead sizes and centres the glyph from its outline path so it fills
        // the padded bounds.
        paint.setTextSize(bounds.height());
        Rect text = new Rect();
        paint.getTextBounds(glyph, 0, 1, text);
        canvas.drawText(glyph, bounds.exactCenterX(), bounds.exactCenterY() - text.exactCenterY(), paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
