/*
 * Stand-in for the persistence library's compiled statement (obfuscated name kept), backed by
 * android.database.sqlite.SQLiteStatement.
 */
package a.a.b.a;

import android.database.sqlite.SQLiteStatement;

public class f {
    private final SQLiteStatement statement;

    f(SQLiteStatement statement) {
        this.statement = statement;
    }

    public void j(int index, long value) {
        statement.bindLong(index, value);
    }

    public void q(int index) {
        statement.bindNull(index);
    }

    public void i(int index, String value) {
        statement.bindString(index, value);
    }

    public void p(int index, byte[] value) {
        statement.bindBlob(index, value);
    }

    /** Runs an UPDATE or DELETE and returns the number of rows changed. */
    public int n() {
        return statement.executeUpdateDelete();
    }

    public long executeInsert() {
        return statement.executeInsert();
    }
}
