/*
 * Stand-in for the persistence library's delete-or-update adapter (obfuscated name kept): binds an
 * entity to the statement, runs it and returns the number of rows changed.
 */
package a.a.b.b;

public abstract class b_2<T> extends j {
    public b_2(f database) {
        super(database);
    }

    public abstract void g(a.a.b.a.f stmt, T value);

    public final int h(T entity) {
        a.a.b.a.f stmt = a();
        try {
            g(stmt, entity);
            return stmt.n();
        } finally {
            f(stmt);
        }
    }
}
