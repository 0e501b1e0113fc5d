/*
 * Logs in, then rebuilds the app's client and login singletons as a restart would. The test checks
 * that the stored session is restored and re-checked, that a connectivity broadcast refreshes the
 * user, and that logout removes both the session and the stored user. After logout, a second
 * rebuild is expected to find nothing to restore.
 */
package com.drarimex.videodownloader;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.drarimex.videodownloader.server.FacebookServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The stored session after a restart, the network receiver's check, and logout. */
public class SessionTest extends SiteTestBase {

    @Test
    public void sessionSurvivesRestartAndLogoutClearsIt() throws Exception {
        startMain();
        login();
        // renew discards the HTTP client and the login singleton, so everything that follows comes
        // only from what login stored.
        renew();
        FacebookServer server = FacebookServer.getInstance();
        // Restored from the stored user and cookies, then checked against the site.
        assertEquals("Alice Example", server.getUser().name);
        waitFor(() -> !server.isCheckingSession());
        assertTrue(server.isSessionValid());

        MainActivity activity = startMain();
        // The connectivity broadcast reaches the app's receiver, which checks the session again;
        // waiting until the image URL is filled shows that the user's details were fetched.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> !server.isCheckingSession() && server.getUser().imageUrl != null);
        TextView name = activity.findViewById(R.id.login_text);
        waitFor(() -> "Alice Example".equals(name.getText().toString()));
        assertEquals("Alice Example", ((TextView) activity.findViewById(R.id.drawer_name)).getText().toString());

        activity.findViewById(R.id.login_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(server.getUser());
        assertEquals("LOGIN", ((TextView) activity.findViewById(R.id.login_button)).getText().toString());
        assertFalse(server.isSessionValid());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_alternative).getVisibility());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("user"));

        // With the stored user removed, a fresh singleton has nothing to restore: it is not valid
        // and does not start a check.
        renew();
        assertFalse(FacebookServer.getInstance().isSessionValid());
        assertFalse(FacebookServer.getInstance().isCheckingSession());
    }
}
