// Stand-in for ExoMedia's VideoView, built on the platform VideoView: the ExoMedia listeners are
// called from the platform player's prepared, completion and error callbacks.
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

public class VideoView extends android.widget.VideoView {
    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        super.setOnPreparedListener(listener == null ? null : mp -> listener.onPrepared());
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        super.setOnCompletionListener(listener == null ? null : mp -> listener.onCompletion());
    }

    /** The error always counts as handled towards the platform, which would otherwise show its own dialog. */
    public void setOnErrorListener(OnErrorListener listener) {
        super.setOnErrorListener(listener == null ? null : (mp, what, extra) -> {
            listener.onError(new Exception("Media player error " + what + ", " + extra));
            return true;
        });
    }

    /** Shortened member kept as called when the screen pauses (pause or release cannot be told): pauses playback. */
    public void c() {
        pause();
    }
}
