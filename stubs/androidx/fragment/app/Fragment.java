// Stand-in for androidx.fragment.app.Fragment: the platform's android.app.Fragment under the library name.
package androidx.fragment.app;

public class Fragment extends android.app.Fragment {
}
