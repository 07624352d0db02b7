/*
 * Stand-in for the persistence library's open-helper callback (obfuscated name kept): creates the
 * schema, runs the migrations step by step and validates the result, and hands on open.
 */
package a.a.b.b;

import java.util.List;

public class h extends a.a.b.a.c.a_2 {
    private final a.a.b.b.a_2 configuration;
    private final a_2 delegate;
    private final String identityHash;

    public h(a.a.b.b.a_2 configuration, a_2 delegate, String identityHash, String legacyHash) {
        super(delegate.version);
        this.configuration = configuration;
        this.delegate = delegate;
        this.identityHash = identityHash;
    }

    @Override
    public void onCreate(a.a.b.a.b_2 db) {
        delegate.a(db);
        delegate.c(db);
    }

    @Override
    public void onUpgrade(a.a.b.a.b_2 db, int oldVersion, int newVersion) {
        List<a.a.b.b.k.a_2> path = configuration.findMigrationPath(oldVersion, newVersion);
        if (path == null) {
            throw new IllegalStateException("A migration from " + oldVersion + " to " + newVersion + " is necessary");
        }
        for (a.a.b.b.k.a_2 migration : path) {
            migration.a(db);
        }
        delegate.e(db);
        db.h("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.h("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + identityHash + "')");
    }

    @Override
    public void onOpen(a.a.b.a.b_2 db) {
        delegate.d(db);
    }

    public abstract static class a_2 {
        public final int version;

        public a_2(int version) {
            this.version = version;
        }

        /** Creates all tables. */
        public abstract void a(a.a.b.a.b_2 db);

        /** Drops all tables. */
        public abstract void b(a.a.b.a.b_2 db);

        /** Called after the tables are created. */
        protected abstract void c(a.a.b.a.b_2 db);

        /** Called when the database opens. */
        public abstract void d(a.a.b.a.b_2 db);

        /** Checks the tables after a migration; throws when they differ from the expected ones. */
        protected abstract void e(a.a.b.a.b_2 db);
    }
}
