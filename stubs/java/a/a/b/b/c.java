/*
 * Stand-in for the persistence library's insertion adapter (obfuscated name kept): binds an entity
 * to the insert statement and runs it.
 */
package a.a.b.b;

public abstract class c<T> extends j {
    public c(f database) {
        super(database);
    }

    /** Binds the entity's values to the statement. */
    public abstract void g(a.a.b.a.f stmt, T value);

    /** Inserts the entity. */
    public final void i(T entity) {
        a.a.b.a.f stmt = a();
        try {
            g(stmt, entity);
            stmt.executeInsert();
        } finally {
            f(stmt);
        }
    }
}
