// Stand-in for Iconics' ITypeface: an icon font known by its mapping prefix.
package com.mikepenz.iconics.typeface;

import android.content.Context;
import android.graphics.Typeface;

public interface ITypeface {
    String getMappingPrefix();

    Typeface getTypeface(Context context);
}
