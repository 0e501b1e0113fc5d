/*
 * Sets up app-wide services when the process starts and keeps a static reference to the
 * application for code that has no Context. onCreate stores that reference first, then creates the
 * analytics instance, sets up Remote Config with XML defaults and starts a fetch, registers the
 * icon font, and installs a Glide-based image loader for the drawer. The static getters work only
 * after onCreate has run.
 */
package com.drarimex.videodownloader;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import androidx.multidex.MultiDexApplication;

import com.mikepenz.iconics.Iconics;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.materialdrawer.util.DrawerImageLoader;

public class MyApplication extends MultiDexApplication {

    private FirebaseAnalytics mFirebaseAnalytics;

    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Set only in onCreate; until then getContext throws.
     */
    static Application context;

    /**
     * Throws IllegalStateException instead of returning null when called before the application
     * has been created.
     */
    public static Application getContext() {
        if (context == null) {
            throw new IllegalStateException();
        }
        return context;
    }

    /**
     * The cast requires the running Application to be this class.
     */
    public static FirebaseAnalytics getAnalytics() {
        return ((MyApplication) getContext()).mFirebaseAnalytics;
    }

    public static FirebaseRemoteConfig getRemoteConfig() {
        return ((MyApplication) getContext()).mFirebaseRemoteConfig;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before the service setup below, so any callback from it can already use the
        // static getters.
        context = this;

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Remote Config
        FirebaseRemoteConfigSettings.Builder configBuilder = new FirebaseRemoteConfigSettings.Builder();
        // Developer mode follows the DEBUG build flag.
        configBuilder.setDeveloperModeEnabled(BuildConfig.DEBUG);
        FirebaseRemoteConfigSettings configSettings = configBuilder.build();

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        mFirebaseRemoteConfig.setConfigSettings(configSettings);
        // Until a fetch is activated, Remote Config returns the values from this XML resource.
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);

        // addOnCompleteListener runs after success or failure, and activation happens only in this
        // callback, so the fetched values apply once it fires.
        mFirebaseRemoteConfig.fetch().addOnCompleteListener( task -> mFirebaseRemoteConfig.activateFetched() );

        // Icons
        Iconics.init(this);
        // Iconics must be initialised before the font set is registered.
        Iconics.registerFont(new FontAwesome());

        // Loads drawer images with Glide using the given placeholder; load and clear errors are
        // printed rather than thrown.
        DrawerImageLoader.init(new DrawerImageLoader.IDrawerImageLoader() {
            public void set(ImageView imageView, Uri uri, Drawable placeholder) {
                try {
                    Glide.with(imageView.getContext()).load(uri).apply(new RequestOptions().a(placeholder).b(placeholder).d()).into(imageView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The tag is ignored, so tagged and untagged requests load the same way.
            @Override
            public void set(ImageView imageView, Uri uri, Drawable placeholder, String tag) {
                set(imageView, uri, placeholder);
            }

            @Override
            public void cancel(final ImageView imageView) {
                try {
                    Glide.with(imageView.getContext()).clear(imageView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Returning null supplies no default placeholder for either variant.
            public Drawable placeholder(Context ctx) {
                return null;
            }

            @Override
            public Drawable placeholder(Context ctx, String tag) {
                return null;
            }
        });
    }

}
