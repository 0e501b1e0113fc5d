// Stand-in for AboutLibraries' Libs: holds the style names of the about screen.
package com.mikepenz.aboutlibraries;

public class Libs {
    public enum ActivityStyle {
        LIGHT_DARK_TOOLBAR
    }
}
