// Stand-in for Iconics: keeps the application context and the registered icon fonts by prefix.
package com.mikepenz.iconics;

import android.content.Context;

import com.mikepenz.iconics.typeface.ITypeface;

import java.util.HashMap;
import java.util.Map;

public class Iconics {
    private static final Map<String, ITypeface> FONTS = new HashMap<>();
    private static Context context;

    public static void init(Context context) {
        Iconics.context = context.getApplicationContext();
    }

    public static boolean registerFont(ITypeface font) {
        FONTS.put(font.getMappingPrefix(), font);
        return true;
    }
}
