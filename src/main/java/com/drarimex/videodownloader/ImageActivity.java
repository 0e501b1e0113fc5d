/*
 * Shows one image full screen, with a progress bar while it loads, and closes with a toast if
 * loading fails. getIntent puts the two URLs into the intent, and onCreate reads them back,
 * preferring the GIF address when it is valid. Glide then loads the chosen URL, and a request
 * listener hides the progress bar on success or calls showErrorAndExit on failure.
 */
package com.drarimex.videodownloader;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

public class ImageActivity extends AppCompatActivity {

    public static final String INTENT_IMG ="img";
    public static final String INTENT_GIF ="gif";

    /**
     * Either value may be null or empty; onCreate falls back to img whenever gif is not valid.
     */
    public static Intent getIntent(Context context, String img, String gif) {
        Intent intent = new Intent(context, ImageActivity.class);
        intent.putExtra(ImageActivity.INTENT_IMG, img);
        intent.putExtra(ImageActivity.INTENT_GIF, gif);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image);

        ImageView imageView = findViewById(R.id.image);
        final ProgressBar progressBar = findViewById(R.id.progressBar);

        String img = getIntent().getStringExtra(INTENT_IMG);
        String gif = getIntent().getStringExtra(INTENT_GIF);

        progressBar.setVisibility(View.VISIBLE);

        RequestOptions requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.c)
                .g();

        // The GIF URL takes priority: with both given, only the GIF is loaded.
        RequestBuilder<Drawable> builder = Glide.with(this).load(Utility.isValid(gif) ? gif : img);
        builder.listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                showErrorAndExit();
                // Returning true tells Glide the failure has been handled, so it does not apply
                // its own error handling to the target.
                return true;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                // Returning false lets Glide go on and set the drawable on the ImageView.
                return false;
            }
        });
        builder.apply(requestOptions).into(imageView);
    }

    /**
     * The application context is used for the toast because finish tears down this activity right
     * after.
     */
    private void showErrorAndExit() {
        Toast.makeText(getApplicationContext(), R.string.error_occurred, Toast.LENGTH_SHORT).show();
        finish();
    }
}
