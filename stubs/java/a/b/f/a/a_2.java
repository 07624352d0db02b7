/*
 * Stand-in for the support library's context helper (obfuscated name kept): permission checks.
 */
package a.b.f.a;

import android.content.Context;
import android.os.Process;

public class a_2 {
    /** PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1) for this process. */
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
