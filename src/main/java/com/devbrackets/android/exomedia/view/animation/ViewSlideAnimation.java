/*
 * Builds a two-part animation that fades a view and slides it between its place and one view
 * height above it, then sets its visibility at the start and end. The direction comes from the
 * showing flag given to the constructor, which the listener also reads to pick the final
 * visibility.
 */
package com.devbrackets.android.exomedia.view.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

/**
 * Fades and slides a view in from, or out to, one view height above
 * its position.
 */
public class ViewSlideAnimation extends AnimationSet {
    private boolean showing;
    private View target;

    public ViewSlideAnimation(View target, boolean showing, long duration) {
        // False keeps each child's own interpolator instead of one shared by the whole set.
        super(false);
        this.showing = showing;
        this.target = target;

        float startAlpha = showing ? 0 : 1;
        float endAlpha = showing ? 1 : 0;
        AlphaAnimation alphaAnimation = new AlphaAnimation(startAlpha, endAlpha);
        alphaAnimation.setDuration(duration);

        // The height is read once, at construction: a 120 px view moves from -120 to 0 when
        // showing, while a view not yet measured has height 0 and only fades.
        int startY = showing ? -target.getHeight() : 0;
        int endY = showing ? 0 : -target.getHeight();
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, startY, endY);

        // Showing and hiding use different interpolators
        translateAnimation.setInterpolator(showing ? new LinearOutSlowInInterpolator() : new FastOutLinearInInterpolator());
        translateAnimation.setDuration(duration);

        addAnimation(alphaAnimation);
        addAnimation(translateAnimation);

        setAnimationListener(new ViewVisibilityListener());
    }

    /**
     * Shows the view as soon as the animation begins; at the end it stays VISIBLE after showing or
     * becomes GONE after hiding.
     */
    private class ViewVisibilityListener implements Animation.AnimationListener {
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
