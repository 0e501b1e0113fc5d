// Stand-in for the app's native ad service: the ad network is not part of this build, so the ad
// slot is an empty view.
package com.drarimex.videodownloader.util;

import android.app.Activity;
import android.view.View;

public class NativeAdsManager {
    private static NativeAdsManager instance;

    public static synchronized NativeAdsManager getInstance() {
        if (instance == null) {
            instance = new NativeAdsManager();
        }
        return instance;
    }

    public void resetStatus() {
    }

    public View getNativeAdView(Activity activity) {
        return new View(activity);
    }
}
