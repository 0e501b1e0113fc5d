// Stand-in for ExoMedia's OnErrorListener: told of a playback error; true means it was handled.
package com.devbrackets.android.exomedia.listener;

public interface OnErrorListener {
    boolean onError(Exception e);
}
