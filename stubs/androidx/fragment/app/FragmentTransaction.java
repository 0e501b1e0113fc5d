// Stand-in for androidx.fragment.app.FragmentTransaction: a thin wrapper over the platform FragmentTransaction.
package androidx.fragment.app;

public class FragmentTransaction {
    private final android.app.FragmentTransaction t;

    FragmentTransaction(android.app.FragmentTransaction t) {
        this.t = t;
        // As in the library: each operation runs in order (the old fragment stops before the new one starts).
        t.setReorderingAllowed(false);
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        t.add(containerViewId, fragment, tag);
        return this;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        t.replace(containerViewId, fragment);
        return this;
    }

    public FragmentTransaction show(Fragment fragment) {
        t.show(fragment);
        return this;
    }

    public FragmentTransaction hide(Fragment fragment) {
        t.hide(fragment);
        return this;
    }

    public FragmentTransaction addToBackStack(String name) {
        t.addToBackStack(name);
        return this;
    }

    public int commit() {
        return t.commit();
    }
}
