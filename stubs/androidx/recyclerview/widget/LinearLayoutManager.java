// Stand-in for androidx LinearLayoutManager: marks the list as a vertical one, which is the only layout RecyclerView has here.
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }
}
