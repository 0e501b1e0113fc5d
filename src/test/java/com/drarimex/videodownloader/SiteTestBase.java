package com.drarimex.videodownloader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.drarimex.videodownloader.server.FacebookServer;
import com.drarimex.videodownloader.server.HttpClient;
import com.drarimex.videodownloader.server.ThreadUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.Dispatcher;
import standin.site.SiteServer;

/**
 * Base of the tests that run the app against the stand-in site: the server starts once, the HttpClient setting
 * points at it, and the app's singletons are built anew for each test's application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteTestBase {
    public static final String EMAIL = "alice@example.com", PASSWORD = "alice-pass-1";
    private static SiteServer site;

    @Before
    public void pointAppAtSite() throws Exception {
        if (site == null) site = SiteServer.start(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_url", site.getBaseUrl()).commit();
        renew();
    }

    /**
     * Lets the requests, image loads and server tasks that this test started end, and runs what they post, so that
     * none of them runs on into the next test's environment.
     */
    @After
    public void settle() throws Exception {
        Field glide = Glide.class.getDeclaredField("EXECUTOR");
        Field parallel = ThreadUtils.class.getDeclaredField("parallel");
        glide.setAccessible(true);
        parallel.setAccessible(true);
        Dispatcher http = HttpClient.getInstance().getClient().dispatcher();
        long end = System.currentTimeMillis() + 10000;
        for (int quiet = 0; quiet < 2 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            ThreadUtils.executeSerially(() -> { }).get();
            idle();
            boolean busy = http.runningCallsCount() + http.queuedCallsCount() > 0
                    || busy((ThreadPoolExecutor) glide.get(null)) || busy((ThreadPoolExecutor) parallel.get(null));
            quiet = busy ? 0 : quiet + 1;
        }
    }

    private static boolean busy(ThreadPoolExecutor pool) {
        return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
    }

    /** A new HttpClient and FacebookServer, as after a restart of the app's process. */
    public static void renew() throws Exception {
        Field client = HttpClient.class.getDeclaredField("instance");
        client.setAccessible(true);
        client.set(null, null);
        Class<?> loader = Class.forName(FacebookServer.class.getName() + "$Loader");
        Constructor<FacebookServer> c = FacebookServer.class.getDeclaredConstructor();
        c.setAccessible(true);
        Field instance = loader.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, c.newInstance());
    }

    public static MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    public static void login() {
        AtomicReference<FacebookServer.Result> result = new AtomicReference<>();
        FacebookServer.getInstance().manualLogin(EMAIL, PASSWORD, result::set);
        waitFor(() -> result.get() != null);
        assertTrue(FacebookServer.Result.OK == result.get());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after 15 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first view of the given class below root, depth first. */
    public static <T extends View> T find(View root, Class<T> cls) {
        if (cls.isInstance(root)) return cls.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }
}
