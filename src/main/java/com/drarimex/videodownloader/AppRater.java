/*
 * Counts app launches in a private preferences file and decides on each launch whether to show a
 * rating dialog or an ads notice. appLaunched records the launch count and the first launch time,
 * then checks each prompt's thresholds and its "don't show" flag. The dialogs reuse the same
 * preferences editor to set those flags when the user chooses Rate, No thanks or Close, which
 * stops the matching prompt on later launches.
 */
package com.drarimex.videodownloader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarimex.videodownloader.util.Logger;

class AppRater
{
    private final static String APP_TITLE = "MyVideoDownloader";
    /**
     * Filled in by appLaunched before any dialog is built, and used for the store link and the
     * package check.
     */
    private static String APP_PNAME;

    /**
     * Both limits must hold before the rating dialog appears: at least 3 launches and at least 10
     * days since the first launch.
     */
    private final static int DAYS_UNTIL_PROMPT = 10;
    private final static int LAUNCHES_UNTIL_PROMPT = 3;

    private final static int LAUNCHES_UNTIL_PROMPT_ADS = 15;

    private final static String DONT_SHOW_RATER = "dontshowagain";
    private final static String DONT_SHOW_ADS = "ads_dontshow";

    public static void appLaunched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // Returns before counting once both prompts are turned off, so the launch count stops
        // growing.
        if (prefs.getBoolean(DONT_SHOW_RATER, false) && prefs.getBoolean(DONT_SHOW_ADS, false)) { return ; }

        APP_PNAME = context.getPackageName();
        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero means no first launch has been stored, so the current time is saved once and then
        // kept for the rest of the app's life.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // apply updates the in-memory preferences at once, so the reads below already see this
        // launch.
        editor.apply();

        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT && !prefs.getBoolean(DONT_SHOW_RATER, false)) {
            // 10 × 24 × 60 × 60 × 1000 = 864,000,000 ms; "Remind later" sets no flag, so the
            // dialog shows again on each later launch that meets both limits.
            if (System.currentTimeMillis() >= (date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000))) {
                showRateDialog(context, editor);
            }
        }

        // Ads dialog
        if (launch_count >= LAUNCHES_UNTIL_PROMPT_ADS  && !prefs.getBoolean(DONT_SHOW_ADS, false) && APP_PNAME.equals("com.example.videodownloader")) {
            // Shown only after 15 launches and only when the package name equals the fixed value
            // in the check above.
            showAdsDialog(context, editor);
        }
    }

    private static void showAdsDialog(Context context, SharedPreferences.Editor editor) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.did_you_know);
        builder.setMessage(R.string.ads_message);
        // Not cancelable, so the only way to dismiss it is Close, which also sets the flag that
        // stops it from showing again.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.close, (dialog, which) -> editor.putBoolean(DONT_SHOW_ADS, true).apply());
        builder.show();
    }

    private static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(context);
        dialog.setTitle("Rate " + APP_TITLE);

        // 210 dp sets the message width and 12 dp the padding; the message gets double padding
        // above and below (24 dp).
        int width = Utility.getPxFromDp(context,210), padding = Utility.getPxFromDp(context,12);

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(context);
        tv.setText(context.getString(R.string.rate_message));
        tv.setGravity(Gravity.CENTER);
        tv.setWidth(width);
        tv.setPadding(padding, 2*padding, padding, 2*padding);
        ll.addView(tv);

        Button b1 = new Button(context);
        b1.setText(R.string.rate);
        // Sets the flag and dismisses the dialog before opening the store page, so a failed launch
        // is only logged and the prompt still stays off.
        b1.setOnClickListener(v -> {
            if (editor != null) {
                editor.putBoolean(DONT_SHOW_RATER, true).apply();
            }
            dialog.dismiss();
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logException(e);
            }
        });
        b1.setPadding(padding, padding, padding, 0);
        ll.addView(b1);

        Button b2 = new Button(context);
        b2.setText(R.string.remind_later);
        b2.setOnClickListener(v -> dialog.dismiss());
        b2.setPadding(padding, padding, padding, 0);
        ll.addView(b2);

        Button b3 = new Button(context);
        b3.setText(R.string.no_thanks);
        // Turns the prompt off for good without opening anything.
        b3.setOnClickListener(v -> {
            if (editor != null) {
                editor.putBoolean(DONT_SHOW_RATER, true).apply();
            }
            dialog.dismiss();
        });
        b3.setPadding(padding, padding, padding, padding);
        ll.addView(b3);

        dialog.setContentView(ll);
        dialog.show();
    }
}
