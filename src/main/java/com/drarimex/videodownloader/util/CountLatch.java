package com.drarimex.videodownloader.util;

/**
 * A latch whose count can go up and down; awaitZero blocks until the count is zero.
 */
public class CountLatch {

    private int count;

    public CountLatch(int initialCount) {
        count = initialCount;
    }

    public synchronized void increment(int n) {
        count += n;
        if (count <= 0) notifyAll();
    }

    public synchronized void decrement() {
        count--;
        if (count <= 0) notifyAll();
    }

    public synchronized int getCount() {
        return count;
    }

    public synchronized void awaitZero() throws InterruptedException {
        while (count > 0) {
            wait();
        }
    }
}
