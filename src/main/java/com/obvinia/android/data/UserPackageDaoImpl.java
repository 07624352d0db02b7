/*
 * Maps UserPackage objects to and from the user_package table through a Room database. Writes go
 * through prepared adapters or a shared statement, each inside its own transaction. Reads run a
 * query, look up column positions by name, build one UserPackage per row, and close the cursor and
 * release the query in finally. Insert and update bind the same nine columns in the same order,
 * and apk_id is the key that both delete and update match on. getOrphaned also reads
 * package_version to find rows whose sha has no match there.
 */
package com.obvinia.android.data;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public class UserPackageDaoImpl implements UserPackageDao {
    // All access goes through this database object; every write below opens a transaction with
    // beginTransaction(), marks it with setTransactionSuccessful() and closes it with
    // endTransaction() in a finally block.
    private final RoomDatabase __db;

    // Runs the insert defined in the constructor; its createQuery and bind must keep the same
    // column order.
    private final EntityInsertionAdapter __insertionAdapterOfUserPackage;

    // Deletes by apk_id alone; every other field of the passed object is ignored.
    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfUserPackage;

    // Rewrites all nine columns of the row whose apk_id equals the object's apk_id.
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfUserPackage;

    private final SharedSQLiteStatement __preparedStmtOfDeleteByName;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public UserPackageDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfUserPackage = new EntityInsertionAdapter<UserPackage>(__db) {
            @Override
            public String createQuery() {
                // INSERT OR REPLACE means a row that breaks a unique constraint, such as an
                // existing apk_id, is removed and replaced instead of the insert failing.
                // nullif(?, 0) binds NULL in place of an apk_id of 0, so a UserPackage built with
                // id 0 does not name row 0, while any other id, say 7, is stored as given and
                // replaces row 7 if present.
                return "INSERT OR REPLACE INTO `user_package`(`apk_id`,`apk_name`,`whitelist`,`apk_version`,`sha`,`public_key`,`pkey_sha`,`source`,`label`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, UserPackage value) {
                // Placeholder numbers follow the column list in createQuery: 1 apk_id, 2 apk_name,
                // 3 whitelist, 4 apk_version, 5 sha, 6 public_key, 7 pkey_sha, 8 source, 9 label;
                // changing one side without the other stores values in the wrong columns.
                stmt.bindLong(1, value.getApkId());
                // Each reference field gets an explicit bindNull when null, while the three
                // primitive fields are always bound as numbers.
                if (value.getApkName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getApkName());
                }
                stmt.bindLong(3, value.getWhitelist());
                stmt.bindLong(4, value.getApkVersion());
                if (value.getSha() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getSha());
                }
                if (value.getPublicKey() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindBlob(6, value.getPublicKey());
                }
                if (value.getPkeySha() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getPkeySha());
                }
                if (value.getSource() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getSource());
                }
                if (value.getLabel() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getLabel());
                }
            }
        };
        this.__deletionAdapterOfUserPackage = new EntityDeletionOrUpdateAdapter<UserPackage>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `user_package` WHERE `apk_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, UserPackage value) {
                // handle() returns the number of rows removed, 0 when no row has this apk_id.
                stmt.bindLong(1, value.getApkId());
            }
        };
        this.__updateAdapterOfUserPackage = new EntityDeletionOrUpdateAdapter<UserPackage>(__db) {
            @Override
            public String createQuery() {
                // UPDATE OR ABORT makes a constraint violation fail the statement and undo its
                // changes, unlike the insert, which replaces the clashing row.
                return "UPDATE OR ABORT `user_package` SET `apk_id` = ?,`apk_name` = ?,`whitelist` = ?,`apk_version` = ?,`sha` = ?,`public_key` = ?,`pkey_sha` = ?,`source` = ?,`label` = ? WHERE `apk_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, UserPackage value) {
                // Placeholders 1 to 9 mirror the insert binding but without nullif, so an id of 0
                // is written as 0.
                stmt.bindLong(1, value.getApkId());
                if (value.getApkName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getApkName());
                }
                stmt.bindLong(3, value.getWhitelist());
                stmt.bindLong(4, value.getApkVersion());
                if (value.getSha() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getSha());
                }
                if (value.getPublicKey() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindBlob(6, value.getPublicKey());
                }
                if (value.getPkeySha() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getPkeySha());
                }
                if (value.getSource() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getSource());
                }
                if (value.getLabel() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getLabel());
                }
                // Placeholder 10 is the WHERE key and uses the same apk_id as placeholder 1, so
                // the key column is rewritten with its current value and the row keeps its id.
                stmt.bindLong(10, value.getApkId());
            }
        };
        // This statement is reused across calls; deleteByName hands it back with release() after each
        // use.
        this.__preparedStmtOfDeleteByName = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "delete from user_package where apk_name=?";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "delete from user_package";
                return _query;
            }
        };
    }

    @Override
    public void insert(UserPackage userPackage) {
        // A failure inside the adapter skips setTransactionSuccessful(), so endTransaction() ends the
        // transaction without it being marked successful.
        __db.beginTransaction();
        try {
            // Nothing is returned; a caller that needs the stored apk_id must read the row back,
            // for example with getByName.
            __insertionAdapterOfUserPackage.insert(userPackage);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int delete(UserPackage v) {
        int _total = 0;
        __db.beginTransaction();
        try {
            int _result = 0;
            // The count of deleted rows is returned from inside try, but endTransaction in finally
            // still runs first, committing the delete.
            _result += __deletionAdapterOfUserPackage.handle(v);
            _total += _result;
            __db.setTransactionSuccessful();
            return _total;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteByName(String name) {
        // The shared statement is taken before the transaction begins and bound inside it; finally
        // ends the transaction before handing the statement back.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByName.acquire();
        __db.beginTransaction();
        try {
            // A null name binds NULL, and apk_name=NULL is never true in SQL, so
            // deleteByName(null) removes no rows.
            if (name == null) {
                _stmt.bindNull(1);
            } else {
                _stmt.bindString(1, name);
            }
            // The affected-row count is discarded; every row whose apk_name equals name is
            // removed, not only the first.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteByName.release(_stmt);
        }
    }

    @Override
    public int update(UserPackage pkg) {
        int _total = 0;
        __db.beginTransaction();
        try {
            int _result = 0;
            // handle() returns how many rows had this apk_id and were rewritten; 0 means no row
            // matched, and unlike insert nothing is added.
            _result += __updateAdapterOfUserPackage.handle(pkg);
            _total += _result;
            __db.setTransactionSuccessful();
            return _total;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<UserPackage> getAll() {
        // Columns are found by name with getColumnIndexOrThrow, so their order in the table does
        // not matter, but a missing column throws IllegalArgumentException before any row is read.
        final String _sql = "select * from user_package";
        // Zero argument slots because the SQL has no placeholders; the query object is handed back
        // with release in finally so it can be reused.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfApkId = _cursor.getColumnIndexOrThrow("apk_id");
            final int _cursorIndexOfApkName = _cursor.getColumnIndexOrThrow("apk_name");
            final int _cursorIndexOfWhitelist = _cursor.getColumnIndexOrThrow("whitelist");
            final int _cursorIndexOfApkVersion = _cursor.getColumnIndexOrThrow("apk_version");
            final int _cursorIndexOfSha = _cursor.getColumnIndexOrThrow("sha");
            final int _cursorIndexOfPublicKey = _cursor.getColumnIndexOrThrow("public_key");
            final int _cursorIndexOfPkeySha = _cursor.getColumnIndexOrThrow("pkey_sha");
            final int _cursorIndexOfSource = _cursor.getColumnIndexOrThrow("source");
            final int _cursorIndexOfLabel = _cursor.getColumnIndexOrThrow("label");
            // Sized to the row count so the list never grows; an empty table yields an empty list,
            // not null.
            final List<UserPackage> _result = new ArrayList<UserPackage>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final UserPackage _item;
                final int _tmpApkId;
                _tmpApkId = _cursor.getInt(_cursorIndexOfApkId);
                final String _tmpApkName;
                _tmpApkName = _cursor.getString(_cursorIndexOfApkName);
                final short _tmpWhitelist;
                _tmpWhitelist = _cursor.getShort(_cursorIndexOfWhitelist);
                final long _tmpApkVersion;
                _tmpApkVersion = _cursor.getLong(_cursorIndexOfApkVersion);
                final String _tmpSha;
                _tmpSha = _cursor.getString(_cursorIndexOfSha);
                final byte[] _tmpPublicKey;
                // public_key is read as a blob, the same type it was bound with in insert and
                // update.
                _tmpPublicKey = _cursor.getBlob(_cursorIndexOfPublicKey);
                final String _tmpPkeySha;
                _tmpPkeySha = _cursor.getString(_cursorIndexOfPkeySha);
                final String _tmpSource;
                _tmpSource = _cursor.getString(_cursorIndexOfSource);
                final String _tmpLabel;
                _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
                // The constructor takes apkVersion before whitelist, so values go in a different
                // order than they were read.
                _item = new UserPackage(_tmpApkId,_tmpApkName,_tmpApkVersion,_tmpSha,_tmpPublicKey,_tmpPkeySha,_tmpWhitelist,_tmpSource,_tmpLabel);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            // The cursor is closed before the query object is released, on both normal return and
            // exception.
            _statement.release();
        }
    }

    @Override
    public List<UserPackage> getOrphaned() {
        // NOT EXISTS keeps a user_package row when no package_version row has an equal sha; a row
        // with NULL sha always qualifies, since NULL compares equal to nothing. Example:
        // user_package shas a and b with only a present in package_version returns just the b row.
        final String _sql = "select * from user_package where not exists (select 1 from package_version pv where user_package.sha=pv.sha)";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfApkId = _cursor.getColumnIndexOrThrow("apk_id");
            final int _cursorIndexOfApkName = _cursor.getColumnIndexOrThrow("apk_name");
            final int _cursorIndexOfWhitelist = _cursor.getColumnIndexOrThrow("whitelist");
            final int _cursorIndexOfApkVersion = _cursor.getColumnIndexOrThrow("apk_version");
            final int _cursorIndexOfSha = _cursor.getColumnIndexOrThrow("sha");
            final int _cursorIndexOfPublicKey = _cursor.getColumnIndexOrThrow("public_key");
            final int _cursorIndexOfPkeySha = _cursor.getColumnIndexOrThrow("pkey_sha");
            final int _cursorIndexOfSource = _cursor.getColumnIndexOrThrow("source");
            final int _cursorIndexOfLabel = _cursor.getColumnIndexOrThrow("label");
            // Apart from the WHERE clause, the row mapping is the same as in getAll; the two must
            // change together if a column is added.
            final List<UserPackage> _result = new ArrayList<UserPackage>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final UserPackage _item;
                final int _tmpApkId;
                _tmpApkId = _cursor.getInt(_cursorIndexOfApkId);
                final String _tmpApkName;
                _tmpApkName = _cursor.getString(_cursorIndexOfApkName);
                final short _tmpWhitelist;
                _tmpWhitelist = _cursor.getShort(_cursorIndexOfWhitelist);
                final long _tmpApkVersion;
                _tmpApkVersion = _cursor.getLong(_cursorIndexOfApkVersion);
                final String _tmpSha;
                _tmpSha = _cursor.getString(_cursorIndexOfSha);
                final byte[] _tmpPublicKey;
                _tmpPublicKey = _cursor.getBlob(_cursorIndexOfPublicKey);
                final String _tmpPkeySha;
                _tmpPkeySha = _cursor.getString(_cursorIndexOfPkeySha);
                final String _tmpSource;
                _tmpSource = _cursor.getString(_cursorIndexOfSource);
                final String _tmpLabel;
                _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
                _item = new UserPackage(_tmpApkId,_tmpApkName,_tmpApkVersion,_tmpSha,_tmpPublicKey,_tmpPkeySha,_tmpWhitelist,_tmpSource,_tmpLabel);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public UserPackage getByName(String name) {
        final String _sql = "select * from user_package where apk_name= ?";
        // One argument slot for the single placeholder, filled before the query runs.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null name binds NULL, which matches no row through =, so the method then returns null.
        if (name == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, name);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfApkId = _cursor.getColumnIndexOrThrow("apk_id");
            final int _cursorIndexOfApkName = _cursor.getColumnIndexOrThrow("apk_name");
            final int _cursorIndexOfWhitelist = _cursor.getColumnIndexOrThrow("whitelist");
            final int _cursorIndexOfApkVersion = _cursor.getColumnIndexOrThrow("apk_version");
            final int _cursorIndexOfSha = _cursor.getColumnIndexOrThrow("sha");
            final int _cursorIndexOfPublicKey = _cursor.getColumnIndexOrThrow("public_key");
            final int _cursorIndexOfPkeySha = _cursor.getColumnIndexOrThrow("pkey_sha");
            final int _cursorIndexOfSource = _cursor.getColumnIndexOrThrow("source");
            final int _cursorIndexOfLabel = _cursor.getColumnIndexOrThrow("label");
            final UserPackage _result;
            // Only the first row is read; with several rows sharing a name, the query has no ORDER
            // BY, so which one is returned is not fixed. No match returns null.
            if(_cursor.moveToFirst()) {
                final int _tmpApkId;
                _tmpApkId = _cursor.getInt(_cursorIndexOfApkId);
                final String _tmpApkName;
                _tmpApkName = _cursor.getString(_cursorIndexOfApkName);
                final short _tmpWhitelist;
                _tmpWhitelist = _cursor.getShort(_cursorIndexOfWhitelist);
                final long _tmpApkVersion;
                _tmpApkVersion = _cursor.getLong(_cursorIndexOfApkVersion);
                final String _tmpSha;
                _tmpSha = _cursor.getString(_cursorIndexOfSha);
                final byte[] _tmpPublicKey;
                _tmpPublicKey = _cursor.getBlob(_cursorIndexOfPublicKey);
                final String _tmpPkeySha;
                _tmpPkeySha = _cursor.getString(_cursorIndexOfPkeySha);
                final String _tmpSource;
                _tmpSource = _cursor.getString(_cursorIndexOfSource);
                final String _tmpLabel;
                _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
                _result = new UserPackage(_tmpApkId,_tmpApkName,_tmpApkVersion,_tmpSha,_tmpPublicKey,_tmpPkeySha,_tmpWhitelist,_tmpSource,_tmpLabel);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
