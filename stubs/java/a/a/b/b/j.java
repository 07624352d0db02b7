/*
 * Stand-in for the persistence library's shared statement (obfuscated name kept): one compiled
 * statement reused while it is free, a fresh one while it is in use.
 */
package a.a.b.b;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class j {
    private final f database;
    private final AtomicBoolean inUse = new AtomicBoolean(false);
    private volatile a.a.b.a.f statement;

    public j(f database) {
        this.database = database;
    }

    /** The statement's SQL. */
    public abstract String d();

    /** Acquires the statement. */
    public a.a.b.a.f a() {
        if (inUse.compareAndSet(false, true)) {
            if (statement == null) {
                statement = database.compileStatement(d());
            }
            return statement;
        }
        return database.compileStatement(d());
    }

    /** Releases a statement that a() handed out. */
    public void f(a.a.b.a.f released) {
        if (released == statement) {
            inUse.set(false);
        }
    }
}
