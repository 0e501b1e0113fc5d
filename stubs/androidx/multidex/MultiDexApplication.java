// Stand-in for androidx.multidex.MultiDexApplication: the platform (API 21+) loads every dex file
// itself, so nothing is left to install.
package androidx.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
