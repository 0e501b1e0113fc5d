// Stand-in for AboutLibraries' LibsBuilder: collects the about screen's title, app name,
// description and theme, and start() opens the plain about screen (ui.LibsActivity).
package com.mikepenz.aboutlibraries;

import android.content.Context;
import android.content.Intent;

import com.mikepenz.aboutlibraries.ui.LibsActivity;

public class LibsBuilder {
    public static final String EXTRA_TITLE = "title", EXTRA_APP_NAME = "app_name",
            EXTRA_DESCRIPTION = "description", EXTRA_THEME = "theme";
    private String title, appName, description;
    private int theme;

    public LibsBuilder withActivityTitle(String title) {
        this.title = title;
        return this;
    }

    public LibsBuilder withAboutAppName(String appName) {
        this.appName = appName;
        return this;
    }

    public LibsBuilder withAboutDescription(String description) {
        this.description = description;
        return this;
    }

    public LibsBuilder withActivityTheme(int theme) {
        this.theme = theme;
        return this;
    }

    /** The plain screen takes its look from the theme alone. */
    public LibsBuilder withActivityStyle(Libs.ActivityStyle style) {
        return this;
    }

    // Shortened switches kept as called: what they turn on cannot be told, and the plain screen
    // has no part they could show or hide.
    public LibsBuilder a(boolean value) {
        return this;
    }

    public LibsBuilder b(boolean value) {
        return this;
    }

    public void start(Context context) {
        Intent intent = new Intent(context, LibsActivity.class)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_APP_NAME, appName)
                .putExtra(EXTRA_DESCRIPTION, description)
                .putExtra(EXTRA_THEME, theme);
        context.startActivity(intent);
    }
}
