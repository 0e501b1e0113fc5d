package com.devbrackets.android.exomedia.util;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Tracks the elapsed playback time, scaled by the playback speed,
 * updating it on an interval
 */
public class PlaybackTimer {
    protected Handler handler;
    protected TickRunnable tickRunnable;
    protected volatile boolean running = false;
    protected int interval = 33; //30 fps by default

    protected HandlerThread thread;

    protected PositionListener listener;

    /**
     * Position = elapsedTime (current run, scaled by speed) + accumulatedTime (finished runs).
     */
    protected long startTime = 0;
    protected long elapsedTime = 0;
    protected long accumulatedTime = 0;
    protected float speed = 1f;

    /**
     * Initializes the timer to post the ticks on the current
     * thread
     */
    public PlaybackTimer() {
        this(true);
    }

    /**
     * Initializes the timer
     *
     * @param onMain True if the ticks should be posted on the current thread
     */
    public PlaybackTimer(boolean onMain) {
        this.tickRunnable = new TickRunnable();

        if (onMain) {
            handler = new Handler();
        }
    }

    /**
     * Indicates the listener which will be called with the position on each tick
     *
     * @param listener The listener for the position
     */
    public void setListener(PositionListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the ticks; the position grows from where the last run stopped
     */
    public void start() {
        if (running) {
            return;
        }

        running = true;
        startTime = System.currentTimeMillis();
        // The first tick of each run measures from startTime, so time spent stopped is not counted.
        tickRunnable.referenceTime = -1;

        // Built without a handler: the ticks run on a new handler thread, one per run, as stop() quits it.
        if (handler == null || thread != null) {
            thread = new HandlerThread("ExoMedia_PlaybackTimer_HandlerThread");
            thread.start();
            handler = new Handler(thread.getLooper());
        }

        tickRunnable.scheduleNext();
    }

    public long getPosition() {
        return elapsedTime + accumulatedTime;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Quits the handler thread, stops the ticks and adds the
     * elapsed time to the accumulated time
     */
    public void stop() {
        if (!isRunning()) {
            return;
        }

        // Pending ticks are removed before the totals are folded, so none adds time afterwards.
        handler.removeCallbacksAndMessages(null);
        if (thread != null) {
            thread.quit();
        }

        // Folds this run into the total and resets it, so getPosition() is unchanged by stop().
        accumulatedTime += elapsedTime;
        running = false;
        elapsedTime = 0;
    }

    protected class TickRunnable implements Runnable {
        protected long lastTickTime = 0;
        /**
         * -1 means no tick yet; the first tick measures from startTime.
         */
        protected long referenceTime = -1;

        public void scheduleNext() {
            handler.postDelayed(tickRunnable, interval);
        }

        @Override
        public void run() {
            if (referenceTime == -1) {
                referenceTime = startTime;
            }

            lastTickTime = System.currentTimeMillis();
            // Wall-clock delta times speed, e.g. 33 ms at speed 1.5 adds 49 ms, because the
            // compound assignment truncates back to long.
            elapsedTime += (lastTickTime - referenceTime) * speed;
            referenceTime = lastTickTime;

            //If we are still running schedule the next tick
            if (running) {
                // Rescheduled before notifying, so a listener that calls stop() removes the tick
                // already posted.
                scheduleNext();
            }

            //Notify the listener of the new position
            if (listener != null) {
                listener.onPositionChanged(elapsedTime + accumulatedTime);
            }
        }
    }

    /**
     * Identifies the class that should be called when the position changes
     */
    public interface PositionListener {
        /**
         * Called on each tick with the current position
         */
        void onPositionChanged(long positionInMs);
    }

}
