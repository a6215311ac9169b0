package unnamed;

import android.content.Context;
import android.os.Process;

public final class v6 {
    private v6() {
    }

    /**
     * Whether this process holds the permission: PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
