/*
 * Drives the login form dialog against the site's server. A malformed entry is refused at once,
 * wrong credentials are refused after the site answers, and correct ones close the dialog and put
 * the user's name and a LOGOUT button on the login screen.
 */
package com.drarimex.videodownloader;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.drarimex.videodownloader.server.FacebookServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Login by form, session and logout, through the login screen against the stand-in site. */
public class LoginTest extends SiteTestBase {

    private AlertDialog openLoginDialog(MainActivity activity) {
        activity.findViewById(R.id.login_alternative).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void submit(AlertDialog dialog, String email, String password) {
        ((EditText) dialog.findViewById(R.id.login_name)).setText(email);
        ((EditText) dialog.findViewById(R.id.login_password)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void formLoginChecksFieldsAndCredentials() {
        MainActivity activity = startMain();
        AlertDialog dialog = openLoginDialog(activity);
        TextView message = dialog.findViewById(R.id.loginText);
        // No wait is needed here: these inputs are refused before any request, so the message is
        // already set when the click returns.
        submit(dialog, "a", "b");
        assertEquals(activity.getString(R.string.invalid_credentials), message.getText().toString());

        submit(dialog, EMAIL, "wrong-password");
        // Wrong credentials are only known after the site answers, so the test waits for the
        // message, and the session must stay invalid.
        waitFor(() -> activity.getString(R.string.wrong_credentials).equals(message.getText().toString()));
        assertFalse(FacebookServer.getInstance().isSessionValid());

        submit(dialog, EMAIL, PASSWORD);
        TextView name = activity.findViewById(R.id.login_text);
        // On success the dialog closes first, and the name appears once the user's details arrive.
        waitFor(() -> !dialog.isShowing());
        waitFor(() -> "Alice Example".equals(name.getText().toString()));
        assertEquals("LOGOUT", ((TextView) activity.findViewById(R.id.login_button)).getText().toString());
    }
}
