// Stand-in for the FontAwesome icon font of Iconics. The font file is not part of this build, so
// glyphs are drawn with the default typeface. The app code names no icon constant.
package com.mikepenz.fontawesome_typeface_library;

import android.content.Context;
import android.graphics.Typeface;

import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.ITypeface;

public class FontAwesome implements ITypeface {
    @Override
    public String getMappingPrefix() {
        return "faw";
    }

    @Override
    public Typeface getTypeface(Context context) {
        return Typeface.DEFAULT;
    }

    public enum Icon implements IIcon {
        ;
        private final char character;

        Icon(char character) {
            this.character = character;
        }

        @Override
        public char getCharacter() {
            return character;
        }

        @Override
        public ITypeface getTypeface() {
            return new FontAwesome();
        }
    }
}
