// Stand-in for Glide's RequestBuilder: loads the model (http(s) URL, content/file Uri or file path)
// on a background thread, decodes it with BitmapFactory, applies the transformation and shows the
// result (or the error drawable) in the ImageView on the main thread, telling the listener first.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class RequestBuilder<TranscodeType> {
    private final RequestManager manager;
    private final Object model;
    private RequestOptions options = new RequestOptions();
    private RequestListener<TranscodeType> listener;
    private RequestBuilder<TranscodeType> thumbnail;

    RequestBuilder(RequestManager manager, Object model) {
        this.manager = manager;
        this.model = model;
    }

    public RequestBuilder<TranscodeType> apply(RequestOptions options) {
        this.options = options;
        return this;
    }

    public RequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> listener) {
        this.listener = listener;
        return this;
    }

    /** The thumbnail request is shown until this request's own result arrives. */
    public RequestBuilder<TranscodeType> thumbnail(RequestBuilder<TranscodeType> thumbnail) {
        this.thumbnail = thumbnail;
        return this;
    }

    /**
     * Returns nothing here, while Glide's into returns the view's target.
     */
    public void into(ImageView view) {
        // token[0] turns true once the main result is shown, so a late thumbnail is dropped.
        boolean[] token = new boolean[1];
        Glide.CURRENT.put(view, token);
        view.setImageDrawable(options.getPlaceholder(manager.context));
        if (thumbnail != null) {
            thumbnail.start(view, token, false);
        }
        start(view, token, true);
    }

    private void start(ImageView view, boolean[] token, boolean main) {
        Context context = manager.context;
        Glide.EXECUTOR.execute(() -> {
            Bitmap bitmap = null;
            Exception error = null;
            try {
                bitmap = decode(context);
                if (options.getTransformation() != null) {
                    // Gets the decoded bitmap's own size, while Glide passes the target view's
                    // size.
                    bitmap = options.getTransformation().transform(bitmap, bitmap.getWidth(), bitmap.getHeight());
                }
            } catch (Exception e) {
                error = e;
            }
            Bitmap result = bitmap;
            Exception failure = error;
            new Handler(Looper.getMainLooper()).post(() -> finish(view, token, main, result, failure));
        });
    }

    private Bitmap decode(Context context) throws IOException {
        if (model == null) {
            throw new IOException("Received null model");
        }
        Uri uri = Uri.parse(model.toString());
        String scheme = uri.getScheme();
        InputStream stream;
        if (scheme == null) {
            stream = new FileInputStream(model.toString());
        } else if (scheme.equals("http") || scheme.equals("https")) {
            stream = new URL(model.toString()).openStream();
        } else {
            stream = context.getContentResolver().openInputStream(uri);
        }
        try (InputStream in = stream) {
            // Decodes at full size, while Glide downsamples to the view's size and fits it to its
            // scale type.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("Cannot decode image from " + model);
            }
            return bitmap;
        }
    }

    @SuppressWarnings("unchecked")
    private void finish(ImageView view, boolean[] token, boolean main, Bitmap bitmap, Exception error) {
        if (Glide.CURRENT.get(view) != token || token[0]) {
            return; // cleared, replaced by a newer load, or (for a thumbnail) already superseded
        }
        token[0] = main;
        Target<TranscodeType> target = new Target<TranscodeType>() {
            @Override
            public void onResourceReady(TranscodeType resource) {
                view.setImageDrawable((Drawable) resource);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                view.setImageDrawable(errorDrawable);
            }
        };
        if (bitmap != null) {
            TranscodeType resource = (TranscodeType) new BitmapDrawable(view.getResources(), bitmap);
            DataSource source = String.valueOf(model).startsWith("http") ? DataSource.REMOTE : DataSource.LOCAL;
            // isFirstResource is always true here, even for a main result shown after a thumbnail,
            // while Glide then passes false.
            if (listener == null || !listener.onResourceReady(resource, model, target, source, true)) {
                target.onResourceReady(resource);
            }
        } else if (main) {
            GlideException e = new GlideException("Failed to load resource", error);
            if (listener == null || !listener.onLoadFailed(e, model, target, true)) {
                Drawable errorDrawable = options.getError(manager.context);
                target.onLoadFailed(errorDrawable != null ? errorDrawable : options.getPlaceholder(manager.context));
            }
        }
    }
}
