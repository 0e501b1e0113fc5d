/*
 * Plays a video from URLs passed in the intent, choosing high or normal quality from the "play_hq"
 * preference and falling back to normal when no high-quality URL is valid. The activity is the
 * prepared, completion and error listener for the VideoView: prepare restores the saved position
 * and starts playback, while completion and errors close the screen. onPause saves the position,
 * which onSaveInstanceState stores and onCreate reads back.
 */
package com.drarimex.videodownloader;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.drarimex.videodownloader.util.Logger;

public class PlayVideo extends AppCompatActivity implements OnErrorListener, OnCompletionListener, OnPreparedListener {

    private final static String TAG = PlayVideo.class.getSimpleName();

    /**
     * Milliseconds; set by onPause or restored in onCreate, and used by onPrepared to resume.
     */
    private long currentPosition = 0;
    private boolean errorHQ;
    private VideoView videoView;

    public static Intent getIntent(Context context, final String videoUrl, final String videoUrlHq){
        Intent intent = new Intent(context, PlayVideo.class);
        intent.putExtra("url", videoUrl);
        intent.putExtra("url_hq", videoUrlHq);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player);

        videoView = findViewById(R.id.video_view);

        if (null != savedInstanceState ) {
            currentPosition = savedInstanceState.getLong("currentPosition");
        }

        final boolean isHD = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("play_hq", false);

        String video_url = getIntent().getStringExtra("url");
        String video_url_hq = getIntent().getStringExtra("url_hq");

        // Example: url valid, url_hq null, and play_hq on: the HQ URL falls back to url, the video
        // plays in normal quality, and the toast says HD is not available.
        if (!Utility.isValid(video_url_hq)) {
            /* In this case, normal quality video is played */
            errorHQ = true;
            video_url_hq = video_url;
        }

        // With HD on, the HQ URL (or its fallback) replaces the normal one; with HD off, the
        // normal URL is used even when it is invalid, which leads to the error branch.
        if (isHD)
            video_url = video_url_hq;

        if (Utility.isValid(video_url)) {
            if (isHD) {
                if (errorHQ) {
                    Toast.makeText(PlayVideo.this, R.string.hd_not_available, Toast.LENGTH_SHORT).show();
                }
            }

            videoView.setOnPreparedListener(this);
            videoView.setOnCompletionListener(this);
            videoView.setOnErrorListener(this);

            try {
                videoView.setVideoURI(Uri.parse(video_url));
                videoView.requestFocus();
            } catch (Exception e) {
                e.printStackTrace();

                Logger.logException(e);
                Toast.makeText(getApplicationContext(), R.string.error_occurred, Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.error_occurred, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * May be called off the UI thread, so the toast and finish are posted with runOnUiThread.
     */
    @Override
    public boolean onError(final Exception e) {
        runOnUiThread(() -> {
            Toast.makeText(getApplicationContext(), R.string.error_occurred, Toast.LENGTH_SHORT).show();
            Logger.logException(e);
            finish();
        });
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the position so that a resume or a recreated activity can seek back to it.
        currentPosition = videoView.getCurrentPosition();
        videoView.c();
    }

    @Override
    public void onPrepared() {
        // Zero means no saved position, so playback starts from the beginning; the cast to int is
        // exact only for positions below Integer.MAX_VALUE ms.
        if (currentPosition > 0) {
            videoView.seekTo((int) currentPosition);
        }
        videoView.start();
    }

    @Override
    public void onCompletion() {
        // Closes the player when the video reaches its end.
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the value held in currentPosition, which onCreate reads back after the activity
        // is recreated.
        outState.putLong("currentPosition", currentPosition);
        super.onSaveInstanceState(outState);
    }
}
