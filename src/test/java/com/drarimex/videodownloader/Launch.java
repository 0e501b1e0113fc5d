package com.drarimex.videodownloader;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/**
 * Not a test: `mvn -q test -Dtest=Launch` starts the app under Robolectric against the stand-in
 * site and prints what the main screen shows.
 */
public class Launch extends SiteTestBase {

    @Test
    public void launch() {
        MainActivity activity = startMain();
        System.out.println("Title: " + activity.getActionBar().getTitle());
        ListView sections = activity.findViewById(R.id.drawer_list);
        for (int i = 0; i < sections.getAdapter().getCount(); i++) {
            System.out.println("Section " + i + ": " + sections.getAdapter().getItem(i));
        }
        System.out.println("Login screen: '" + ((TextView) activity.findViewById(R.id.login_text)).getText()
                + "' button " + ((TextView) activity.findViewById(R.id.login_button)).getText()
                + ", alternative: " + ((TextView) activity.findViewById(R.id.login_alternative)).getText());
    }
}
