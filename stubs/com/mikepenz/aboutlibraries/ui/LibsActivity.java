// Stand-in for AboutLibraries' LibsActivity: a plain about screen showing the app name and the
// description given to LibsBuilder, under the given title and theme.
package com.mikepenz.aboutlibraries.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mikepenz.aboutlibraries.LibsBuilder;

public class LibsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        int theme = intent.getIntExtra(LibsBuilder.EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        if (intent.getStringExtra(LibsBuilder.EXTRA_TITLE) != null) {
            setTitle(intent.getStringExtra(LibsBuilder.EXTRA_TITLE));
        }
        // Only the app name and description are shown, unlike AboutLibraries, whose screen also
        // lists the bundled libraries and their licences.
        TextView text = new TextView(this);
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        String name = intent.getStringExtra(LibsBuilder.EXTRA_APP_NAME);
        String description = intent.getStringExtra(LibsBuilder.EXTRA_DESCRIPTION);
        text.setText((name != null ? name + "\n\n" : "") + (description != null ? description : ""));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
