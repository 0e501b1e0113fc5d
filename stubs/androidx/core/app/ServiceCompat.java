// Stand-in for androidx ServiceCompat: stopForeground with flags, passed to the platform Service.
package androidx.core.app;

import android.app.Service;
import android.os.Build;

public class ServiceCompat {
    public static final int STOP_FOREGROUND_REMOVE = Service.STOP_FOREGROUND_REMOVE;
    public static final int STOP_FOREGROUND_DETACH = Service.STOP_FOREGROUND_DETACH;

    public static void stopForeground(Service service, int flags) {
        if (Build.VERSION.SDK_INT >= 24) service.stopForeground(flags);
        else service.stopForeground((flags & STOP_FOREGROUND_REMOVE) != 0);
    }
}
