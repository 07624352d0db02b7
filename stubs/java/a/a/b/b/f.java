/*
 * Stand-in for the persistence library's database base class (obfuscated name kept): owns the open
 * helper and runs transactions and queries on the writable database.
 */
package a.a.b.b;

import android.database.Cursor;

import java.util.List;

public abstract class f {
    /** The database once it is open. */
    public volatile a.a.b.a.b_2 a_5;
    /** Callbacks told of create and open; this app registers none. */
    public List<Callback> f_2;
    private a.a.b.a.c openHelper;

    protected abstract d d();

    protected abstract a.a.b.a.c e(a_2 configuration);

    void init(a_2 configuration) {
        openHelper = e(configuration);
        d();
    }

    private a.a.b.a.b_2 database() {
        return openHelper.getWritableDatabase();
    }

    /** Begins a transaction. */
    public void b() {
        database().beginTransaction();
    }

    /** Marks the current transaction successful. */
    public void o() {
        database().setTransactionSuccessful();
    }

    /** Ends the current transaction, committing it only when it was marked successful. */
    public void f() {
        database().endTransaction();
    }

    /** Runs a query with its bound arguments. */
    public Cursor m(i query) {
        return database().query(query);
    }

    a.a.b.a.f compileStatement(String sql) {
        return database().compileStatement(sql);
    }

    /** Called when the database opens; no table observers exist in this app, so nothing is set up. */
    protected void k(a.a.b.a.b_2 db) {
    }

    public abstract static class Callback {
        public void a(a.a.b.a.b_2 db) {
        }

        public void b(a.a.b.a.b_2 db) {
        }
    }
}
