// Stand-in for appcompat SearchView: the platform android.widget.SearchView under the library name.
package androidx.appcompat.widget;

import android.content.Context;

public class SearchView extends android.widget.SearchView {
    public SearchView(Context context) {
        super(context);
    }
}
