package com.devbrackets.android.exomedia.util;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A class to manage repeating calls on an interval
 */
public class Repeater {
    protected Handler handler;
    protected RepeatRunnable repeatRunnable;
    /**
     * volatile because stop() may run on a different thread from the runnable that reads it.
     */
    protected volatile boolean running = false;
    /**
     * Milliseconds between calls; 33 ms gives roughly 30 calls per second.
     */
    protected int interval = 33; //30 fps by default

    protected boolean useBackgroundThread = false;
    protected HandlerThread thread;

    protected RepeatListener listener;

    /**
     * Initializes the repeater to post the events on the current
     * thread
     */
    public Repeater() {
        this(true);
    }

    /**
     * Initializes the repeater to post the events on the current
     * thread or on a background thread
     *
     * @param onMain True if the events should be posted on the current thread
     */
    public Repeater(boolean onMain) {
        this.repeatRunnable = new RepeatRunnable();

        if (onMain) {
            // Bound to the constructing thread's Looper, so that thread must have one.
            handler = new Handler();
        } else {
            // The handler is created later, in start(), once the background thread is running.
            useBackgroundThread = true;
        }
    }

    /**
     * Sets the interval between each of the repeat calls. This is
     * the time in milliseconds of how long the {@link RepeatListener#onRepeat()}
     * will be called in.
     *
     * @param interval The time in milliseconds between calls
     */
    public void setInterval(int interval) {
        this.interval = interval;
    }

    /**
     * Indicates the repeating listener which will be called
     * for repeating timing events
     *
     * @param listener The listener for the events
     */
    public void setListener(RepeatListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the repeating counting and will call the listener onRepeat indefinitely
     */
    public void start() {
        // Calling start() again while running does nothing, so only one chain of posts exists.
        if (!running) {
            running = true;

            if (useBackgroundThread) {
                //Creates the handler thread
                thread = new HandlerThread("ExoMedia_Repeater_HandlerThread");
                // The thread must be started before getLooper() can return its Looper.
                thread.start();

                //Initializes the repeat handler
                handler = new Handler(thread.getLooper());
            }

            // A post still pending from a stop() within the last interval is dropped, so a quick
            // restart keeps one chain.
            handler.removeCallbacks(repeatRunnable);
            repeatRunnable.scheduleNext();
        }
    }

    /**
     * Quits the handler thread and stops the repeating events
     */
    public void stop() {
        // Quitting the thread drops its queued callbacks. On a caller-thread handler the pending
        // post still runs once, calls the listener, then stops rescheduling because running is
        // false.
        if (thread != null) {
            thread.quit();
        }

        running = false;
    }

    protected class RepeatRunnable implements Runnable {

        public void scheduleNext() {
            // The interval is read at each scheduling, so setInterval takes effect from the next
            // call.
            handler.postDelayed(repeatRunnable, interval);
        }

        @Override
        public void run() {
            // A null listener skips the call but keeps the chain going.
            if (listener != null) {
                listener.onRepeat();
            }

            if (running) {
                scheduleNext();
            }
        }
    }

    /**
     * Identifies the class that should be called when the repeated counts happen
     */
    public interface RepeatListener {
        /**
         * Called once per interval while the repeater is running
         */
        void onRepeat();
    }

}
