// Stand-in for appcompat ActionBar: passes the called members to the activity's platform action bar.
package androidx.appcompat.app;

import android.content.Context;

/**
 * Concrete here and forwarding to the platform bar, while appcompat's ActionBar is abstract.
 */
public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setTitle(CharSequence title) {
        bar.setTitle(title);
    }

    public void setTitle(int resId) {
        bar.setTitle(resId);
    }

    public void setSubtitle(CharSequence subtitle) {
        bar.setSubtitle(subtitle);
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public Context getThemedContext() {
        return bar.getThemedContext();
    }
}
