/*
 * Stand-in for the persistence library's query with arguments (obfuscated name kept). Arguments are
 * kept by position and bound to the framework query when it runs.
 */
package a.a.b.b;

import android.database.sqlite.SQLiteProgram;

public class i {
    private final String sql;
    private final Object[] bindings;

    private i(String sql, int argCount) {
        this.sql = sql;
        this.bindings = new Object[argCount];
    }

    public static i m(String sql, int argCount) {
        return new i(sql, argCount);
    }

    public void q(int index) {
        bindings[index - 1] = null;
    }

    public void i(int index, String value) {
        bindings[index - 1] = value;
    }

    public void j(int index, long value) {
        bindings[index - 1] = value;
    }

    /** Releases the query: its arguments are dropped. */
    public void y() {
        java.util.Arrays.fill(bindings, null);
    }

    public String getSql() {
        return sql;
    }

    public void bindTo(SQLiteProgram program) {
        for (int index = 0; index < bindings.length; index++) {
            Object value = bindings[index];
            if (value == null) {
                program.bindNull(index + 1);
            } else if (value instanceof Long) {
                program.bindLong(index + 1, (Long) value);
            } else {
                program.bindString(index + 1, (String) value);
            }
        }
    }
}
