// Stand-in for androidx ViewCompat: the called helper, passed to the platform View.
package androidx.core.view;

import android.view.View;

public class ViewCompat {

    public static void setElevation(View view, float elevation) {
        view.setElevation(elevation);
    }
}
