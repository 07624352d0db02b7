/*
 * Stand-in for the persistence library's open helper (obfuscated name kept): opens the database
 * file through android.database.sqlite.SQLiteOpenHelper and hands create, upgrade and open to the
 * configured callback.
 */
package a.a.b.a;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class c {
    private final SQLiteOpenHelper helper;
    private a.a.b.a.b_2 wrapped;

    c(final b_2 configuration) {
        final a_2 callback = configuration.callback;
        helper = new SQLiteOpenHelper(configuration.context, configuration.name, null, callback.version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                callback.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                callback.onUpgrade(wrap(db), oldVersion, newVersion);
            }

            @Override
            public void onOpen(SQLiteDatabase db) {
                callback.onOpen(wrap(db));
            }
        };
    }

    private synchronized a.a.b.a.b_2 wrap(SQLiteDatabase db) {
        if (wrapped == null || wrapped.database != db) {
            wrapped = new a.a.b.a.b_2(db);
        }
        return wrapped;
    }

    public a.a.b.a.b_2 getWritableDatabase() {
        return wrap(helper.getWritableDatabase());
    }

    /** What the helper does when the database is created, upgraded or opened. */
    public abstract static class a_2 {
        public final int version;

        public a_2(int version) {
            this.version = version;
        }

        public abstract void onCreate(a.a.b.a.b_2 db);

        public abstract void onUpgrade(a.a.b.a.b_2 db, int oldVersion, int newVersion);

        public abstract void onOpen(a.a.b.a.b_2 db);
    }

    /** Where and how to open the database. */
    public static class b_2 {
        final Context context;
        final String name;
        final a_2 callback;

        b_2(Context context, String name, a_2 callback) {
            this.context = context;
            this.name = name;
            this.callback = callback;
        }

        public static Builder a(Context context) {
            return new Builder(context);
        }

        public static class Builder {
            private final Context context;
            private String name;
            private a_2 callback;

            Builder(Context context) {
                this.context = context;
            }

            public Builder c(String name) {
                this.name = name;
                return this;
            }

            public Builder b(a_2 callback) {
                this.callback = callback;
                return this;
            }

            public b_2 a() {
                return new b_2(context, name, callback);
            }
        }
    }

    /** Makes open helpers; the default one opens SQLite files through the framework. */
    public static class c_2 {
        public c a(b_2 configuration) {
            return new c(configuration);
        }
    }
}
