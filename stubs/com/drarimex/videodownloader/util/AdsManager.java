// Stand-in for the app's ad service (interstitial ads): the ad network is not part of this build,
// so no ad is shown.
package com.drarimex.videodownloader.util;

public class AdsManager {
    public static void showInterstitial() {
    }
}
