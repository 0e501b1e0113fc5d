/*
 * Starts MainActivity under Robolectric and checks the state right after launch, including the
 * drawer sections, the hidden download strip, the launch counter, the network receiver and the
 * remote config. It also checks that a notification intent opens Downloads, and that the menu
 * opens about, FAQ and a feedback dialog which validates its text before handing a mail intent to
 * a chooser.
 */
package com.drarimex.videodownloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.drarimex.videodownloader.fragments.Downloader;
import com.mikepenz.aboutlibraries.ui.LibsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The app's start, and about, FAQ and feedback, through MainActivity. */
public class StartTest extends SiteTestBase {

    @Test
    public void mainScreenOpensWithSectionsAndHiddenDownloader() {
        MainActivity activity = startMain();
        assertTrue(MainActivity.isActive);
        ListView sections = activity.findViewById(R.id.drawer_list);
        assertEquals(MainActivity.SECTIONS.length, sections.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.loadingBar).getVisibility());
        activity.setLoading(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingBar).getVisibility());
        Downloader strip = (Downloader) activity.getSupportFragmentManager().findFragmentByTag("downloader");
        assertTrue(strip.isHidden());
        // Robolectric gives each test a fresh application and preferences, so one start is
        // expected to leave a launch count of exactly 1.
        assertEquals(1, activity.getSharedPreferences("apprater", 0).getLong("launch_count", 0));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        // The test expects this remote config value to read 3 right after the app starts.
        assertEquals(3, MyApplication.getRemoteConfig().getLong("native_first_index"));
        // The start screen is the login screen, with its title in the action bar.
        assertEquals(activity.getString(R.string.app_name), activity.getActionBar().getTitle());

        // A section chosen in the side list opens its fragment with its title.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // The home item opens the drawer; picking item 12 then closes it and puts the section's
        // title, bookmarks, in the action bar.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.drawer).getVisibility());
        shadowOf(sections).performItemClick(12);
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.drawer).getVisibility());
        assertEquals(activity.getString(R.string.bookmarks), activity.getActionBar().getTitle());
    }

    @Test
    public void notificationOpensDownloads() {
        // The "notification" extra is expected to open the Downloads section directly instead of
        // the login screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("notification", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        assertEquals(activity.getString(R.string.downloads), activity.getActionBar().getTitle());
    }

    @Test
    public void menuOpensAboutFaqAndFeedback() {
        MainActivity activity = startMain();
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        // Robolectric records started activities without running them, so the test only checks
        // which class was asked for.
        assertEquals(LibsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.menu_faq);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        shadowOf(activity).clickMenuItem(R.id.menu_feedback);
        AlertDialog feedback = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText text = find(feedback.getWindow().getDecorView(), EditText.class);
        // Nine characters are refused with a toast and the dialog stays open; the forty-character
        // text below is accepted.
        text.setText("too short");
        feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.feedback_too_short), ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isShowing());
        text.setText("This app works well for me, thanks a lot");
        feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Sending the feedback starts a chooser wrapping the mail intent, and the dialog closes.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("VideoDownloader 3.5.8", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertFalse(feedback.isShowing());
    }
}
