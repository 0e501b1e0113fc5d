// Stand-in for androidx.fragment.app.FragmentManager: a thin wrapper over the activity's platform FragmentManager.
package androidx.fragment.app;

public class FragmentManager {
    private final android.app.FragmentManager fm;

    public FragmentManager(android.app.FragmentManager fm) {
        this.fm = fm;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(fm.beginTransaction());
    }

    /**
     * Gives the platform Fragment type, while the library returns its own Fragment.
     */
    public android.app.Fragment findFragmentById(int id) {
        return fm.findFragmentById(id);
    }

    public android.app.Fragment findFragmentByTag(String tag) {
        return fm.findFragmentByTag(tag);
    }
}
