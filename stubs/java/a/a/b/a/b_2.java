/*
 * Stand-in for the persistence library's SQLite database wrapper (obfuscated name kept so the
 * app's code calls it unchanged). Backed by android.database.sqlite.SQLiteDatabase.
 */
package a.a.b.a;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class b_2 {
    final SQLiteDatabase database;

    public b_2(SQLiteDatabase database) {
        this.database = database;
    }

    /** Runs one SQL statement that returns no rows. */
    public void h(String sql) {
        database.execSQL(sql);
    }

    /** Runs a query; the arguments, if any, are bound as text. */
    public Cursor e(String sql, Object[] args) {
        String[] textArgs = null;
        if (args != null) {
            textArgs = new String[args.length];
            for (int index = 0; index < args.length; index++) {
                textArgs[index] = String.valueOf(args[index]);
            }
        }
        return database.rawQuery(sql, textArgs);
    }

    public f compileStatement(String sql) {
        return new f(database.compileStatement(sql));
    }

    public Cursor query(final a.a.b.b.i query) {
        return database.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, android.database.sqlite.SQLiteCursorDriver driver,
                                    String editTable, android.database.sqlite.SQLiteQuery program) {
                query.bindTo(program);
                return new android.database.sqlite.SQLiteCursor(driver, editTable, program);
            }
        }, query.getSql(), new String[0], null);
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }
}
