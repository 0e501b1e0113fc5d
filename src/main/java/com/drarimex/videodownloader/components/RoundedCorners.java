/*
 * Glide bitmap transformation that crops an image to its centered square and draws that square
 * with rounded corners. The corner radius is a fraction of the square's side, set by rad.
 */
package com.drarimex.videodownloader.components;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

@SuppressWarnings("WeakerAccess")
public class RoundedCorners extends BitmapTransformation {
    private static final String ID = "com.drarimex.videodownloader.components.RoundedCorners";
    private static final byte[] ID_BYTES = RoundedCorners.class.getName().getBytes(StandardCharsets.UTF_8);

    /**
     * A divisor of the square's side, not a length: the corner radius is side/rad.
     */
    private float rad;

    public RoundedCorners() {
        // Default divisor is 13.
        this(13f);
    }
    public RoundedCorners(float radiusDp) {
        rad = radiusDp;
    }

    @Override
    public boolean equals(Object o) {
        // Instances are equal, hash alike and share cache keys only when their rad is the same.
        return o instanceof RoundedCorners && ((RoundedCorners) o).rad == rad;
    }

    @Override
    public int hashCode() {
        return 31 * ID.hashCode() + Float.hashCode(rad);
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool,
                               @NonNull Bitmap toTransform,
                               int outWidth, int outHeight) {

        // Crop offsets: a 400x300 bitmap gives squareMin 300, x 50 and y 0, which keeps the middle
        // 300x300.
        int squareMin = Math.min(toTransform.getWidth(), toTransform.getHeight());
        int x = (toTransform.getWidth() - squareMin) / 2;
        int y = (toTransform.getHeight() - squareMin) / 2;

        // The output is square, with the source's shorter side as its size.
        Bitmap result = pool.a(squareMin, squareMin, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(result);

        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(toTransform, BitmapShader.TileMode.CLAMP,
                BitmapShader.TileMode.CLAMP);
        // The shader is shifted only when there is an offset, so the output's origin samples the
        // crop's top-left corner.
        if (x != 0 || y != 0) {
            Matrix matrix = new Matrix();
            matrix.setTranslate(-x, -y);
            shader.setLocalMatrix(matrix);
        }
        paint.setShader(shader);
        paint.setAntiAlias(true);

        // The integer side divided by rad: a side of 260 with rad 13 gives a 20 px radius.
        float r = squareMin/rad;
        canvas.drawRoundRect(new RectF(0f, 0f, squareMin, squareMin), r, r, paint);

        return result;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The cache key is the class name followed by rad.
        messageDigest.update(ID_BYTES);
        // Adds the four bytes of rad in ByteBuffer's default big-endian order, so a different rad
        // gives a different key.
        messageDigest.update(ByteBuffer.allocate(4).putFloat(rad).array());
    }
}
