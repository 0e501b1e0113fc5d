/*
 * Robolectric tests for three utility classes. The first checks DeviceCompat's support and
 * television answers before and after a listed manufacturer is set and the UI mode is switched to
 * television. The other two drive Repeater and PlaybackTimer by idling the main looper for set
 * spans of clock time. They then check how many callbacks arrived, on which thread, and that the
 * count stops growing after stop.
 */
package com.devbrackets.android.exomedia.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** DeviceCompat, Repeater and PlaybackTimer. */
@RunWith(RobolectricTestRunner.class)
public class ExoUtilTest {

    @Test
    public void deviceSupportAndTelevision() {
        Context context = RuntimeEnvironment.getApplication();
        DeviceCompat compat = new DeviceCompat();
        assertTrue(compat.isSupported(context));
        assertFalse(compat.matchesKnownDevice(DeviceCompat.knownDevices));
        assertFalse(compat.isTelevision(context));
        // A listed manufacturer (any case) on Lollipop or later is still supported.
        ShadowBuild.setManufacturer("AMAZON");
        assertTrue(compat.matchesKnownDevice(DeviceCompat.knownDevices));
        assertTrue(compat.isSupported(context));
        shadowOf((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertTrue(compat.isTelevision(context));
    }

    /**
     * Idles the main looper's clock by ms, then sleeps briefly in real time so work on other
     * threads gets a moment to run.
     */
    private static void advance(int ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(10);
    }

    @Test
    public void repeaterCallsOnItsHandlerUntilStopped() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        Repeater repeater = new Repeater();
        repeater.setInterval(100);
        repeater.setListener(calls::incrementAndGet);
        repeater.start();
        // Starting twice must not add a second series of calls: with a 100 ms interval, idling 350
        // ms yields exactly 3 calls.
        repeater.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        assertEquals(3, calls.get());
        repeater.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After stop, one more call arrives over the following second and then no more.
        assertEquals(4, calls.get());

        List<Thread> threads = Collections.synchronizedList(new ArrayList<>());
        // Constructed with false, the listener runs off the test thread, as assertNotSame checks
        // below.
        Repeater background = new Repeater(false);
        background.setInterval(10);
        background.setListener(() -> threads.add(Thread.currentThread()));
        background.start();
        // The clock advances only as the main looper is idled.
        for (int i = 0; i < 200 && threads.size() < 3; i++) advance(10);
        background.stop();
        advance(100);
        // The count is taken after stop and a 100 ms settle; a further 100 ms must add nothing.
        int count = threads.size();
        assertTrue(count >= 3);
        assertNotSame(Thread.currentThread(), threads.get(0));
        advance(100);
        assertEquals(count, threads.size());
    }

    @Test
    public void playbackTimerScalesTicksBySpeedAndKeepsPositionOnStop() throws Exception {
        PlaybackTimer timer = new PlaybackTimer();
        List<Long> ticks = new ArrayList<>();
        timer.setListener(ticks::add);
        timer.setSpeed(2f);
        // A stop before any start leaves the position at 0.
        timer.stop();
        assertEquals(0, timer.getPosition());
        long started = System.currentTimeMillis();
        timer.start();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
        long position = timer.getPosition();
        // At speed 2 the position runs at twice clock time: after at least 100 ms of sleep it must
        // be at least 200 and at most twice the elapsed ms.
        assertTrue(position >= 200 && position <= 2 * (System.currentTimeMillis() - started));
        // The first tick hands the listener the same value that getPosition returns.
        assertEquals(Long.valueOf(position), ticks.get(0));
        timer.stop();
        assertFalse(timer.isRunning());
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // No tick arrives after stop, and the position stays where it stopped.
        assertEquals(1, ticks.size());
        assertEquals(position, timer.getPosition());
        // A new run goes on from the stopped position; the time spent stopped is not counted.
        started = System.currentTimeMillis();
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
        long resumed = timer.getPosition();
        assertTrue(resumed >= position && resumed <= position + 2 * (System.currentTimeMillis() - started));
        timer.stop();

        List<Thread> threads = Collections.synchronizedList(new ArrayList<>());
        // Constructed with false, ticks arrive off the test thread; the loop advances in 33 ms
        // steps until two ticks arrive or 200 tries pass.
        PlaybackTimer background = new PlaybackTimer(false);
        background.setListener(p -> threads.add(Thread.currentThread()));
        background.start();
        for (int i = 0; i < 200 && threads.size() < 2; i++) advance(33);
        background.stop();
        assertTrue(threads.size() >= 2);
        assertNotSame(Thread.currentThread(), threads.get(0));
    }
}
