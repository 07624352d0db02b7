/*
 * Stand-in for Play services' task (obfuscated name kept): already complete and successful.
 */
package b.a.a.a.g;

public class c<T> {
    private final T result;

    public c(T result) {
        this.result = result;
    }

    /** Adds a listener; the task is complete, so it is told at once. */
    public c<T> a(a_2<T> listener) {
        listener.a(this);
        return this;
    }

    public T c() {
        return result;
    }

    /** Whether the task succeeded. */
    public boolean d() {
        return true;
    }
}
