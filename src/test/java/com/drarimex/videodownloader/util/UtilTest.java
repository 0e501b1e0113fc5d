/*
 * Covers small utilities under Robolectric, whose main looper runs queued work only when the test
 * idles it. These are a counting latch that releases waiters at zero, a set of weak references
 * that can change while being visited, and zlib output returned as Base64. The AsyncUtils helpers
 * either post work to the main thread or report when a task ends or times out. The await helper
 * polls a condition while idling the looper, since posted callbacks would otherwise never run.
 */
package com.drarimex.videodownloader.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.drarimex.videodownloader.Utility;

import java.util.ArrayList;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.zip.Inflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CountLatch, WeakHashSet, AsyncUtils and Utility.zlib. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    /**
     * Tries up to 200 times, 25 ms apart (about five seconds), idling the main looper each round
     * so posted callbacks run. It fails if the condition is still false afterwards.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void countLatchReleasesWaitersAtZero() throws Exception {
        // The count starts at 1 and is raised to 3; the two decrements leave 1, so the waiter must
        // still be blocked.
        CountLatch latch = new CountLatch(1);
        latch.increment(2);
        Thread waiter = new Thread(() -> {
            try { latch.awaitZero(); } catch (InterruptedException ignored) { }
        });
        waiter.start();
        latch.decrement();
        latch.decrement();
        waiter.join(300);
        assertTrue(waiter.isAlive());
        assertEquals(1, latch.getCount());
        // A negative increment brings the count to zero, which releases the waiter. awaitZero then
        // returns at once.
        latch.increment(-1);
        waiter.join(2000);
        assertFalse(waiter.isAlive());
        latch.awaitZero();
    }

    @Test
    public void weakSetVisitsLiveMembersAndDropsUnreferencedOnes() throws Exception {
        WeakHashSet<String> set = new WeakHashSet<>();
        // new String gives distinct objects that can be collected; the gone string has no strong
        // reference once added.
        String a = new String("a"), b = new String("b");
        set.add(a);
        set.add(b);
        set.add(new String("gone"));
        set.remove(b);
        List<String> seen = new ArrayList<>();
        // A request for garbage collection is not guaranteed to run it, so the loop retries until
        // only the live member remains.
        for (int i = 0; i < 50; i++) {
            System.gc();
            seen.clear();
            set.foreach(seen::add);
            if (seen.size() == 1) break;
            Thread.sleep(20);
        }
        assertEquals(Arrays.asList("a"), seen);
        // Members may be added and removed from inside foreach.
        String c = new String("c");
        // Removing the visited member and adding another inside foreach must not throw; afterwards
        // only the new member remains.
        set.foreach(item -> {
            set.remove(item);
            set.add(c);
        });
        seen.clear();
        set.foreach(seen::add);
        assertEquals(Arrays.asList("c"), seen);
    }

    @Test
    public void zlibGivesAWholeStreamForShortText() throws Exception {
        Inflater inflater = new Inflater();
        // The result is Base64 text. Decoding and inflating it gives back the input, and finished
        // shows the stream end was present.
        inflater.setInput(Base64.decode(Utility.zlib("hi"), Base64.DEFAULT));
        byte[] out = new byte[16];
        assertEquals("hi", new String(out, 0, inflater.inflate(out), StandardCharsets.UTF_8));
        assertTrue(inflater.finished());
    }

    @Test
    public void onMainThreadRunsOnTheMainLooper() throws Exception {
        List<Looper> loopers = new ArrayList<>();
        // The callback is posted from another thread, so it runs only when the main looper is
        // idled.
        Thread background = new Thread(() -> AsyncUtils.onMainThread(() -> loopers.add(Looper.myLooper())));
        background.start();
        background.join();
        assertTrue(loopers.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(Looper.getMainLooper()), loopers);
    }

    @Test
    public void onTaskTerminationReportsTimeoutOrNormalEnd() throws Exception {
        List<String> events = new ArrayList<>();
        CountDownLatch release = new CountDownLatch(1);
        FutureTask<Void> task = new FutureTask<>(() -> { release.await(); return null; });
        new Thread(task).start();
        // With a timeout of 0, nothing is reported during the 200 ms the task blocks; only end is
        // reported after release.
        AsyncUtils.onTaskTermination(task, 0, () -> events.add("timeout"), () -> events.add("end"));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.isEmpty());
        release.countDown();
        await(() -> events.size() == 1);
        assertEquals(Arrays.asList("end"), events);

        events.clear();
        // A task that is never run stays unfinished, so a timeout of 1 reports timeout and then
        // end.
        FutureTask<Void> hanging = new FutureTask<>(() -> null);
        AsyncUtils.onTaskTermination(hanging, 1, () -> events.add("timeout"), () -> events.add("end"));
        await(() -> events.size() == 2);
        assertEquals(Arrays.asList("timeout", "end"), events);

        events.clear();
        // A null task reports only end.
        AsyncUtils.onTaskTermination(null, 1, () -> events.add("timeout"), () -> events.add("end"));
        await(() -> events.size() == 1);
        assertEquals(Arrays.asList("end"), events);
    }
}
