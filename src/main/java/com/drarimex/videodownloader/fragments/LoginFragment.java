/*
 * Shows the current session's user name and picture with a button that either asks to log out or,
 * when there is no session, selects drawer item 0. A second link opens a username and password
 * dialog that calls manualLogin. The fragment listens for session changes on the FacebookServer
 * singleton from onCreateView until onDestroyView, and onSessionChange redraws everything from the
 * current user, both on those changes and on every onResume.
 */
package com.drarimex.videodownloader.fragments;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.drarimex.videodownloader.R;
import com.drarimex.videodownloader.components.RoundedCorners;
import com.drarimex.videodownloader.model.User;
import com.drarimex.videodownloader.server.FacebookServer;
import com.drarimex.videodownloader.util.Logger;

public class LoginFragment extends BaseFragment implements FacebookServer.SessionChangeListener {

    private ImageView logImage;
    private TextView logText;
    private Button logButton;
    private TextView alternText;
    private FacebookServer fbServer;
    private RequestOptions glideOptions;

    /**
     * Dialog that collects credentials and stays open until login succeeds or the user cancels.
     */
    private void showLoginDialog() {
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getActivity());
        final View mView = layoutInflaterAndroid.inflate(R.layout.login_dialog, null, false);
        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(getActivity());
        alertDialogBuilderUserInput.setView(mView);

        final TextView loginText = mView.findViewById(R.id.loginText);
        final EditText loginName = mView.findViewById(R.id.login_name);
        final EditText loginPassword = mView.findViewById(R.id.login_password);
        final CheckBox showPassword = mView.findViewById(R.id.show_password);
        final ProgressBar progressBar = mView.findViewById(R.id.loginProgressBar);

        loginText.setTextColor(Color.RED);
        loginText.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.GONE);
        loginPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        showPassword.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked)
                loginPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            else
                loginPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        });
        alertDialogBuilderUserInput.setTitle("Facebook Login");
        alertDialogBuilderUserInput
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, (dialogBox, id) -> {});

        AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.show();
        // The positive button exists only once the dialog has been shown, so the real click
        // handler is attached here.
        Button b = alertDialogAndroid.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(view -> {
            String password = loginPassword.getText().toString();
            String username = loginName.getText().toString();
            // Each field needs at least two characters; a one-letter username is rejected without
            // contacting the server.
            if (username.length() < 2 || password.length() < 2) {
                loginText.setText(R.string.invalid_credentials);
                loginText.setVisibility(View.VISIBLE);
            } else {
                // Inputs are disabled while the request runs and re-enabled in the callback for
                // every result.
                progressBar.setVisibility(View.VISIBLE);
                loginText.setVisibility(View.INVISIBLE);
                loginName.setEnabled(false);
                loginPassword.setEnabled(false);
                showPassword.setEnabled(false);

                FacebookServer.getInstance().manualLogin(username, password, result -> {
                    progressBar.setVisibility(View.GONE);
                    loginText.setVisibility(View.VISIBLE);
                    loginName.setEnabled(true);
                    loginPassword.setEnabled(true);
                    showPassword.setEnabled(true);
                    // Only OK closes the dialog. Network and server errors show a message both in
                    // the dialog and as a toast, and any other result just re-enables the fields.
                    switch (result) {
                        case OK:
                            // Updates the screen at once from the server's current user, without
                            // waiting for a listener call.
                            onSessionChange(fbServer.getUser());
                            alertDialogAndroid.dismiss();
                            break;
                        case NETWORK_ERROR:
                            loginText.setText(R.string.network_error);
                            showText(R.string.network_error, Toast.LENGTH_SHORT);
                            break;
                        case SERVER_ERROR:
                            loginText.setText(R.string.wrong_credentials);
                            showText(R.string.wrong_credentials, Toast.LENGTH_LONG);
                            break;
                    }
                });
            }
        });
    }

    private void showLogoutDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.logout_message)
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, (dialogBox, id) -> {
                    // Closes the session first so that getUser and isSessionValid reflect the
                    // logout when the screen is redrawn.
                    fbServer.closeSession();
                    showText(R.string.closing_session, Toast.LENGTH_SHORT);
                    onSessionChange(fbServer.getUser());
                }).show();
    }

    @Override
    public String getTitle() {
        return getString(R.string.app_name);
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login, container, false);
        logImage = v.findViewById(R.id.login_image);
        logText = v.findViewById(R.id.login_text);
        logButton = v.findViewById(R.id.login_button);
        alternText = v.findViewById(R.id.login_alternative);
        // A silhouette stands in while the picture loads and when it fails, including the null
        // load used after logout.
        glideOptions = new RequestOptions()
                .placeholder(R.drawable.silhouette)
                .error(R.drawable.silhouette)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .lock()
                .transform(new RoundedCorners());

        fbServer = FacebookServer.getInstance();
        // Registered here and removed in onDestroyView, so the server never calls into views that
        // no longer exist.
        fbServer.addSessionChangeListener(this);

        logButton.setOnClickListener(view -> {
            // While a session check is still running, the button only shows a message, because its
            // meaning depends on the result.
            if (fbServer.isCheckingSession()) {
                showText(R.string.checking_session, Toast.LENGTH_SHORT);
                return;
            }
            // With a connection, a valid session leads to the logout confirmation and anything
            // else selects the first drawer entry; without one the handler does nothing more.
            if (getMainActivity().checkConnection()) {
                if (fbServer.isSessionValid())
                    showLogoutDialog();
                else
                    getMainActivity().fireDrawerSelection(0);
            }
        });
        alternText.setOnClickListener(view -> showLoginDialog());
        return v;
    }

    @Override
    public void onDestroyView() {
        FacebookServer.getInstance().removeSessionChangeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws from the current user whenever the fragment comes back to the foreground.
        onSessionChange(fbServer.getUser());
    }

    @Override
    public void onSessionChange(User user) {
        // Any exception while updating the views is logged rather than allowed to propagate.
        try {
            if (user != null) {
                logText.setText(user.name);
                logButton.setText("LOGOUT");
                Glide.with(LoginFragment.this)
                        .load(user.imageUrl)
                        .apply(glideOptions)
                        .into(logImage);

            } else {
                logText.setText("");
                // With no user, the button reads as the uppercased checking text while a session
                // check runs, otherwise LOGIN.
                logButton.setText(fbServer.isCheckingSession() ? getStringSafe(R.string.checking).toUpperCase() : "LOGIN");
                Glide.with(LoginFragment.this)
                        .load((String) null)
                        .apply(glideOptions)
                        .into(logImage);
            }
            // The manual login link is hidden whenever the session is valid.
            alternText.setVisibility(fbServer.isSessionValid() ? View.INVISIBLE : View.VISIBLE);
        } catch (Exception e) {
            Logger.logException(e);
            e.printStackTrace();
        }
    }
}
