/*
 * Stand-in for Play services' Verify Apps answer (obfuscated name kept).
 */
package b.a.a.a.e.d;

public class b_2 {
    private final boolean enabled;

    public b_2(boolean enabled) {
        this.enabled = enabled;
    }

    /** Whether the user turned Verify Apps on. */
    public boolean c() {
        return enabled;
    }
}
