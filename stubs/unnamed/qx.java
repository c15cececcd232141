// Stand-in for minified androidx.core helpers (ContextCompat.checkSelfPermission and
// ActivityCompat.requestPermissions), handing on to Android.
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

public final class qx {
    public static int b(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static void t(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
