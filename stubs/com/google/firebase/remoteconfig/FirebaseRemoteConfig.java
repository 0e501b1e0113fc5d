// Stand-in for FirebaseRemoteConfig: values come from the defaults XML (a <defaultsMap> of
// <entry><key/><value/></entry>). There is no config server, so a fetch completes at once with no
// new values.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** Developer mode only lifts the fetch throttling, which a fetch without a server does not have. */
    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    public void setDefaults(int resourceId) {
        Map<String, String> values = new HashMap<>();
        try (XmlResourceParser xml = FirebaseApp.getInstance().getApplicationContext().getResources().getXml(resourceId)) {
            String tag = null, key = null, value = "";
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = xml.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = xml.getText();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    value = xml.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(xml.getName()) && key != null) {
                        values.put(key, value);
                        key = null;
                        value = "";
                    }
                    tag = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e("FirebaseRemoteConfig", "Cannot read the defaults", e);
        }
        defaults.clear();
        defaults.putAll(values);
    }

    /** Completes at once; no server answers, so nothing new is fetched. */
    public Task<Void> fetch() {
        fetched = new HashMap<>();
        return new Task<>();
    }

    /** Makes the fetched values the active ones. */
    public boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active = fetched;
        fetched = null;
        return true;
    }

    public String getString(String key) {
        String value = active.containsKey(key) ? active.get(key) : defaults.get(key);
        return value != null ? value : "";
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
