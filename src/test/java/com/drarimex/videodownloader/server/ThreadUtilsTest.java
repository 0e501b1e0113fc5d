/*
 * Checks the two executors in ThreadUtils. Tasks given to executeSerially run one at a time in
 * submission order, and tasks given to executeParallel run concurrently. The returned futures are
 * used to wait for completion and to query isNotDone.
 */
package com.drarimex.videodownloader.server;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThreadUtilsTest {

    @Test
    public void serialTasksRunOneAtATimeInOrder() throws Exception {
        List<Integer> order = new ArrayList<>();
        AtomicInteger running = new AtomicInteger();
        Future<?> last = null;
        for (int i = 0; i < 5; i++) {
            final int n = i;
            last = ThreadUtils.executeSerially(() -> {
                // A task starting while another still runs records -1, which would break the
                // expected order.
                if (running.incrementAndGet() > 1) synchronized (order) { order.add(-1); }
                try { Thread.sleep(20); } catch (InterruptedException ignored) { }
                synchronized (order) { order.add(n); }
                running.decrementAndGet();
            });
        }
        // Five 20 ms tasks are queued, so the last one is still pending right after submission.
        assertTrue(ThreadUtils.isNotDone(last));
        last.get(5, TimeUnit.SECONDS);
        assertFalse(ThreadUtils.isNotDone(last));
        // A null future counts as done.
        assertFalse(ThreadUtils.isNotDone(null));
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), order);
    }

    @Test
    public void parallelTasksRunAtTheSameTime() throws Exception {
        CountDownLatch bothStarted = new CountDownLatch(2);
        AtomicInteger met = new AtomicInteger();
        // Each task counts down and then waits for the other. met reaches 2 only if both run at
        // the same time; otherwise await gives up after two seconds.
        Runnable task = () -> {
            bothStarted.countDown();
            try {
                if (bothStarted.await(2, TimeUnit.SECONDS)) met.incrementAndGet();
            } catch (InterruptedException ignored) { }
        };
        Future<?> a = ThreadUtils.executeParallel(task);
        Future<?> b = ThreadUtils.executeParallel(task);
        a.get(5, TimeUnit.SECONDS);
        b.get(5, TimeUnit.SECONDS);
        assertEquals(2, met.get());
    }
}
