/*
 * Uses the persistentcookiejar library's jar with its in-memory SetCookieCache, but replaces the
 * persistor with one backed by the "CookiePersistence" SharedPreferences file. Each cookie is
 * stored as an encoded string under a domain+path|name key. The persistor loads all entries when
 * the jar is created and deletes cookies by the same key. The key format must stay stable, because
 * removeAll finds entries only by recomputing createCookieKey.
 */
package com.drarimex.videodownloader.server;

import android.content.Context;
import android.content.SharedPreferences;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.CookiePersistor;
import com.franmontiel.persistentcookiejar.persistence.SerializableCookie;

import okhttp3.Cookie;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

class MyPersistentCookieJar extends PersistentCookieJar {

    MyPersistentCookieJar(Context context) {
        super(new SetCookieCache(), new MySharedPrefsCookiePersistor(context));
    }

    private static class MySharedPrefsCookiePersistor implements CookiePersistor {

        static final String SHARED_PREFERENCES_NAME = "CookiePersistence";
        private SharedPreferences sharedPreferences;

        MySharedPrefsCookiePersistor(Context context) {
            sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        }

        /**
         * Domain "example.com", path "/" and name "sid" give "example.com/|sid". With no scheme, a
         * key like this never starts with "http:", unlike the entries loadAll discards.
         */
        private static String createCookieKey(Cookie cookie) {
            return cookie.domain() + cookie.path() + "|" + cookie.name();
        }

        @Override
        public void clear() {
            // Wipes the whole preferences file, including cookies that are no longer in the
            // in-memory cache.
            sharedPreferences.edit().clear().apply();
        }

        @Override
        public List<Cookie> loadAll() {
            // getAll returns a snapshot, so removing keys inside the loop does not disturb
            // iteration. Every value is expected to be a String written by saveAll; any other type
            // would throw ClassCastException.
            Map<String, ?> cookieMap = sharedPreferences.getAll();
            List<Cookie> cookies = new ArrayList<>(cookieMap.entrySet().size());

            for (Map.Entry<String, ?> entry : cookieMap.entrySet()) {

                // drop legacy entries whose key starts with "http:"
                if (entry.getKey().startsWith("http:")) {
                    sharedPreferences.edit().remove(entry.getKey()).apply();
                    continue;
                }

                String serializedCookie = (String) entry.getValue();
                Cookie cookie = new SerializableCookie().decode(serializedCookie);
                cookies.add(cookie);
            }
            return cookies;
        }

        @Override
        public void removeAll(Collection<Cookie> cookies) {
            // One editor for the whole batch, so all the removals are applied together.
            SharedPreferences.Editor editor = sharedPreferences.edit();

            for (Cookie cookie : cookies) {
                editor.remove(createCookieKey(cookie));
            }

            editor.apply();
        }

        @Override
        public void saveAll(Collection<Cookie> cookies) {
            // The whole batch goes through one apply(), which commits in memory at once and writes
            // to disk asynchronously.
            SharedPreferences.Editor editor = sharedPreferences.edit();

            for (Cookie cookie : cookies) {
                // Cookies whose value() text contains "deleted" are never persisted, and any older
                // stored copy under the same key is left in place.
                if (!cookie.value().contains("deleted")) {
                    editor.putString(createCookieKey(cookie), new SerializableCookie().encode(cookie));
                }
            }

            editor.apply();
        }
    }
}
