// Stand-in for androidx VectorDrawableCompat: create loads the vector resource as a platform drawable.
package androidx.vectordrawable.graphics.drawable;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class VectorDrawableCompat {

    public static Drawable create(Resources res, int resId, Resources.Theme theme) {
        return res.getDrawable(resId, theme);
    }
}
