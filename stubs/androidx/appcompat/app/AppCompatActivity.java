// Stand-in for appcompat AppCompatActivity: the platform Activity, its action bar and fragment manager under the library names.
package androidx.appcompat.app;

import android.app.Activity;

import androidx.fragment.app.FragmentManager;

public class AppCompatActivity extends Activity {

    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }

    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }
}
