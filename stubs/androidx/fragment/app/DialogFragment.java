// Stand-in for androidx.fragment.app.DialogFragment: the platform's android.app.DialogFragment under the library name.
package androidx.fragment.app;

public class DialogFragment extends android.app.DialogFragment {
}
