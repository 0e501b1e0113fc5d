// Stand-in for androidx DrawableCompat: platform drawables tint themselves, so wrap gives the drawable back.
package androidx.core.graphics.drawable;

import android.graphics.drawable.Drawable;

public class DrawableCompat {

    public static Drawable wrap(Drawable drawable) {
        return drawable;
    }

    public static void setTint(Drawable drawable, int tint) {
        drawable.setTint(tint);
    }
}
