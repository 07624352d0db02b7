/*
 * Stand-in for Play services' Verify Apps entry point (obfuscated name kept). Play services is a
 * device service that cannot be had here: this plain stand-in hands out a client whose request
 * completes at once.
 */
package b.a.a.a.e;

import android.content.Context;

public class c {
    public static c a(Context context) {
        return new c();
    }

    /** Asks the user to turn on Verify Apps; the stand-in's user answers "no". */
    public b.a.a.a.g.c<b.a.a.a.e.d.b_2> j() {
        return new b.a.a.a.g.c<>(new b.a.a.a.e.d.b_2(false));
    }
}
