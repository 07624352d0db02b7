/*
 * Stand-in for Play services' task completion listener (obfuscated name kept).
 */
package b.a.a.a.g;

public interface a_2<T> {
    void a(c<T> task);
}
