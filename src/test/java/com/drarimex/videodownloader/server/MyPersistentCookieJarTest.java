/*
 * Checks the cookie jar against Robolectric's SharedPreferences store named CookiePersistence.
 * Cookies saved from a response come back in save order, and a later cookie with the same name
 * replaces the earlier value in memory. A new jar built on the same context reloads only
 * persistent, unexpired cookies. Keys of an older form disappear once a jar has been created and
 * used, and clear empties both memory and storage.
 */
package com.drarimex.videodownloader.server;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyPersistentCookieJarTest {

    private static final HttpUrl URL = HttpUrl.get("https://mbasic.facebook.com/home.php");

    private static Cookie cookie(String name, String value, long expiresAt) {
        Cookie.Builder b = new Cookie.Builder().name(name).value(value).domain("facebook.com").path("/");
        // An expiry of zero leaves the builder without expiresAt, which makes a session cookie;
        // the test expects such a cookie to live only in the jar's memory.
        return (expiresAt == 0 ? b : b.expiresAt(expiresAt)).build();
    }

    private static List<String> names(List<Cookie> cookies) {
        List<String> names = new ArrayList<>();
        for (Cookie c : cookies) names.add(c.name() + "=" + c.value());
        return names;
    }

    @Test
    public void persistentCookiesSurviveANewJarUntilExpiredOrCleared() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE);
        prefs.edit().putString("http://old|c_user", "legacy").apply();
        // One hour ahead, so these cookies easily outlast the sleep below.
        long hour = System.currentTimeMillis() + 3600_000L;
        MyPersistentCookieJar jar = new MyPersistentCookieJar(context);
        jar.saveFromResponse(URL, Arrays.asList(cookie("c_user", "100", hour), cookie("xs", "s1", hour),
                cookie("sess", "only-now", 0), cookie("soon", "1", System.currentTimeMillis() + 300)));
        jar.saveFromResponse(URL, Arrays.asList(cookie("xs", "deleted", hour)));
        assertFalse(prefs.contains("http://old|c_user"));
        assertEquals(Arrays.asList("c_user=100", "xs=deleted", "sess=only-now", "soon=1"), names(jar.loadForRequest(URL)));

        Thread.sleep(400);
        MyPersistentCookieJar again = new MyPersistentCookieJar(context);
        // The reloaded jar sees xs=s1, not the replacement value from the second save. Storage
        // ends with exactly two entries.
        assertEquals(Arrays.asList("c_user=100", "xs=s1"), names(again.loadForRequest(URL)));
        assertEquals(2, prefs.getAll().size());
        // Cookies scoped to the site's domain are not returned for an unrelated host.
        assertTrue(again.loadForRequest(HttpUrl.get("https://example.com/")).isEmpty());

        again.clear();
        assertTrue(again.loadForRequest(URL).isEmpty());
        assertTrue(new MyPersistentCookieJar(context).loadForRequest(URL).isEmpty());
    }
}
