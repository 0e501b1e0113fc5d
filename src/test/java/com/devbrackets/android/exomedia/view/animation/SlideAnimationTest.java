/*
 * Checks two slide animations by stepping each one the way a drawing view would, reading alpha and
 * vertical offset from its transformation at the first frame and just past the end. play also
 * asserts the view's visibility after each of those frames. A test can therefore state both the
 * visibility the animation forces at its start and the one it leaves behind. Each test shows and
 * then hides the same view, so the hide run starts from the VISIBLE state the show run left.
 */
package com.devbrackets.android.exomedia.view.animation;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Matrix;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SlideAnimationTest {

    /** Plays the animation as a drawing view would; returns {alpha, dy} at its start and end. */
    private static float[] play(View view, Animation animation, int visibilityAtStart, int visibilityAtEnd) {
        // No start time is set, so the first getTransformation call fixes it at 1000. That makes
        // 1301 one millisecond past the 300 ms duration both tests use, which clamps progress to 1
        // and ends the animation.
        animation.initialize(view.getWidth(), view.getHeight(), 1000, 2000);
        Transformation t = new Transformation();
        float[] m = new float[9], out = new float[4];
        animation.getTransformation(1000, t);
        assertEquals(visibilityAtStart, view.getVisibility());
        t.getMatrix().getValues(m);
        out[0] = t.getAlpha();
        out[1] = m[Matrix.MTRANS_Y];
        animation.getTransformation(1000 + 301, t);
        assertEquals(visibilityAtEnd, view.getVisibility());
        t.getMatrix().getValues(m);
        out[2] = t.getAlpha();
        out[3] = m[Matrix.MTRANS_Y];
        return out;
    }

    @Test
    public void viewSlideShowsFromAboveAndHidesAsGone() {
        View view = new View(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 100, 120);
        view.setVisibility(View.GONE);
        // With the view 120 pixels tall, showing is expected to move dy from -120 to 0 while alpha
        // goes from 0 to 1; hiding reverses both and ends at GONE.
        assertArrayEquals(new float[]{0, -120, 1, 0}, play(view, new ViewSlideAnimation(view, true, 300), View.VISIBLE, View.VISIBLE), 0.01f);
        assertArrayEquals(new float[]{1, 0, 0, -120}, play(view, new ViewSlideAnimation(view, false, 300), View.VISIBLE, View.GONE), 0.01f);
    }

    @Test
    public void screenSlideShowsFromBottomAndHidesAsGone() {
        Context context = RuntimeEnvironment.getApplication();
        int height = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
        View view = new View(context);
        view.layout(0, 50, 100, 120);
        view.setVisibility(View.INVISIBLE);
        // The start offset is the display height minus the view's top of 50, so the view begins
        // with its top at the bottom edge of the screen; on a 470-pixel display that offset would
        // be 420.
        assertArrayEquals(new float[]{0, height - 50, 1, 0}, play(view, new ScreenSlideAnimation(view, true, 300), View.VISIBLE, View.VISIBLE), 0.01f);
        assertArrayEquals(new float[]{1, 0, 0, height - 50}, play(view, new ScreenSlideAnimation(view, false, 300), View.VISIBLE, View.GONE), 0.01f);
    }
}
