/*
 * Builds a two-part animation that fades a view and slides it between its own place and the bottom
 * edge of the display, and sets the view's visibility as the animation starts and ends. The
 * constructor fixes the direction from the showing flag, and the distance is read from the display
 * once, at construction time. The listener reads the same flag to choose the final visibility, so
 * one instance serves only one direction.
 */
package com.devbrackets.android.exomedia.view.animation;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

/**
 * Fades and slides a view in from, or out to, the bottom of the screen.
 */
public class ScreenSlideAnimation extends AnimationSet {
    private boolean showing;
    private View target;

    public ScreenSlideAnimation(View target, boolean showing, long duration) {
        // Passing false lets each child keep its own interpolator, so the slide can ease
        // differently from the linear fade.
        super(false);
        this.showing = showing;
        this.target = target;

        float startAlpha = showing ? 0 : 1;
        float endAlpha = showing ? 1 : 0;

        AlphaAnimation alphaAnimation = new AlphaAnimation(startAlpha, endAlpha);
        alphaAnimation.setDuration(duration);


        // Worked example: display height 1920 px and view top 400 px give 1520, so showing slides
        // from 1520 px below its place up to 0, and hiding does the reverse.
        int startY = showing ? getDistanceToBottom(target) : 0;
        int endY = showing ? 0 : getDistanceToBottom(target);
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, startY, endY);

        // Showing and hiding use different interpolators
        translateAnimation.setInterpolator(showing ? new LinearOutSlowInInterpolator() : new FastOutLinearInInterpolator());
        translateAnimation.setDuration(duration);

        addAnimation(alphaAnimation);
        addAnimation(translateAnimation);

        setAnimationListener(new VisibilityListener());
    }

    /**
     * Full display height in pixels minus the view's top; a view not yet laid out has top 0, so it
     * travels the whole display height.
     */
    private int getDistanceToBottom(View view) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        return metrics.heightPixels - view.getTop();
    }

    /**
     * Makes the view visible when the animation starts so that showing can be seen fading in, then
     * leaves it visible after showing or GONE after hiding.
     */
    private class VisibilityListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
            target.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            target.setVisibility(showing ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // Purposefully blank for this listener
        }
    }
}
