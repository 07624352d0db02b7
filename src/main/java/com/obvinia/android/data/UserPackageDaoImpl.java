package com.obvinia.android.data;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public class UserPackageDaoImpl implements UserPackageDao {
    // All access goes through this database object; every write below opens a transaction with
    // b(), marks it with o() and closes it with f() in a finally block.
    private final a.a.b.b.f __db;

    private final a.a.b.b.c __insertionAdapterOfUserPackage;

    private final a.a.b.b.b_2 __deletionAdapterOfUserPackage;

    private final a.a.b.b.b_2 __updateAdapterOfUserPackage;

    private final a.a.b.b.j __preparedStmtOfDeleteByName;

    private final a.a.b.b.j __preparedStmtOfDeleteAll;

    public UserPackageDaoImpl(a.a.b.b.f __db) {
        this.__db = __db;
        this.__insertionAdapterOfUserPackage = new a.a.b.b.c<UserPackage>(__db) {
            @Override
            public String d() {
                // nullif(?, 0) turns an apk id of 0 into NULL, so a new package built with id 0
                // gets a fresh id; OR REPLACE overwrites any row that clashes on a unique key.
                return "INSERT OR REPLACE INTO `user_package`(`apk_id`,`apk_name`,`whitelist`,`apk_version`,`sha`,`public_key`,`pkey_sha`,`source`,`label`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
            }

            @Override
            public void g(a.a.b.a.f stmt, UserPackage value) {
                // Bind indexes follow the column order in the SQL string above; reordering either
                // one alone shifts every value into the wrong column.
                stmt.j(1, value.getApkId());
                // Each nullable object field is bound as SQL NULL when it is null, so a null name,
                // hash, key, source or label is stored rather than rejected.
                if (value.getApkName() == null) {
                    stmt.q(2);
                } else {
                    stmt.i(2, value.getApkName());
                }
                stmt.j(3, value.getWhitelist());
                stmt.j(4, value.getApkVersion());
                if (value.getSha() == null) {
                    stmt.q(5);
                } else {
                    stmt.i(5, value.getSha());
                }
                if (value.getPublicKey() == null) {
                    stmt.q(6);
                } else {
                    stmt.p(6, value.getPublicKey());
                }
                if (value.getPkeySha() == null) {
                    stmt.q(7);
                } else {
                    stmt.i(7, value.getPkeySha());
                }
                if (value.getSource() == null) {
                    stmt.q(8);
                } else {
                    stmt.i(8, value.getSource());
                }
                if (value.getLabel() == null) {
                    stmt.q(9);
                } else {
                    stmt.i(9, value.getLabel());
                }
            }
        };
        this.__deletionAdapterOfUserPackage = new a.a.b.b.b_2<UserPackage>(__db) {
            @Override
            public String d() {
                // Rows are matched only by apk_id, so a package whose id is still 0 matches no row
                // and the delete returns 0.
                return "DELETE FROM `user_package` WHERE `apk_id` = ?";
            }

            @Override
            public void g(a.a.b.a.f stmt, UserPackage value) {
                stmt.j(1, value.getApkId());
            }
        };
        this.__updateAdapterOfUserPackage = new a.a.b.b.b_2<UserPackage>(__db) {
            @Override
            public String d() {
                // OR ABORT makes a constraint clash fail the update instead of replacing another
                // row; the id is bound twice, as the new value and as the WHERE key.
                return "UPDATE OR ABORT `user_package` SET `apk_id` = ?,`apk_name` = ?,`whitelist` = ?,`apk_version` = ?,`sha` = ?,`public_key` = ?,`pkey_sha` = ?,`source` = ?,`label` = ? WHERE `apk_id` = ?";
            }

            @Override
            public void g(a.a.b.a.f stmt, UserPackage value) {
                stmt.j(1, value.getApkId());
                if (value.getApkName() == null) {
                    stmt.q(2);
                } else {
                    stmt.i(2, value.getApkName());
                }
                stmt.j(3, value.getWhitelist());
                stmt.j(4, value.getApkVersion());
                if (value.getSha() == null) {
                    stmt.q(5);
                } else {
                    stmt.i(5, value.getSha());
                }
                if (value.getPublicKey() == null) {
                    stmt.q(6);
                } else {
                    stmt.p(6, value.getPublicKey());
                }
                if (value.getPkeySha() == null) {
                    stmt.q(7);
                } else {
                    stmt.i(7, value.getPkeySha());
                }
                if (value.getSource() == null) {
                    stmt.q(8);
                } else {
                    stmt.i(8, value.getSource());
                }
                if (value.getLabel() == null) {
                    stmt.q(9);
                } else {
                    stmt.i(9, value.getLabel());
                }
                // Parameter 10 is the WHERE key, so the row located is the one whose id equals the
                // package's current id.
                stmt.j(10, value.getApkId());
            }
        };
        // This statement is reused across calls; deleteByName hands it back with f() after each
        // use.
        this.__preparedStmtOfDeleteByName = new a.a.b.b.j(__db) {
            @Override
            public String d() {
                final String _query = "delete from user_package where apk_name=?";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteAll = new a.a.b.b.j(__db) {
            @Override
            public String d() {
                final String _query = "delete from user_package";
                return _query;
            }
        };
    }

    @Override
    public void insert(UserPackage userPackage) {
        // A failure inside the adapter skips o(), so f() ends the transaction without it being
        // marked successful.
        __db.b();
        try {
            __insertionAdapterOfUserPackage.i(userPackage);
            __db.o();
        } finally {
            __db.f();
        }
    }

    @Override
    public int delete(UserPackage v) {
        int _total = 0;
        __db.b();
        try {
            int _result = 0;
            // The adapter returns the number of rows removed, 0 when no row has this id.
            _result += __deletionAdapterOfUserPackage.h(v);
            _total += _result;
            __db.o();
            return _total;
        } finally {
            __db.f();
        }
    }

    @Override
    public void deleteByName(String name) {
        final a.a.b.a.f _stmt = __preparedStmtOfDeleteByName.a();
        __db.b();
        try {
            // Binding NULL here makes apk_name=? never true in SQL, so a null name deletes
            // nothing.
            if (name == null) {
                _stmt.q(1);
            } else {
                _stmt.i(1, name);
            }
            _stmt.n();
            __db.o();
        } finally {
            __db.f();
            // The statement is released after the transaction ends, also when execution throws.
            __preparedStmtOfDeleteByName.f(_stmt);
        }
    }

    @Override
    public int update(UserPackage pkg) {
        int _total = 0;
        __db.b();
        try {
            int _result = 0;
            // Returns rows changed; 0 means no row had this id and nothing was written.
            _result += __updateAdapterOfUserPackage.h(pkg);
            _total += _result;
            __db.o();
            return _total;
        } finally {
            __db.f();
        }
    }

    @Override
    public List<UserPackage> getAll() {
        final String _sql = "select * from user_package";
        final a.a.b.b.i _statement = a.a.b.b.i.m(_sql, 0);
        final Cursor _cursor = __db.m(_statement);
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
            // getCount sizes the list up front; an empty table yields an empty list, never null.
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
            // Cursor and query are released in finally, also when a column is missing and
            // getColumnIndexOrThrow throws.
            _cursor.close();
            _statement.y();
        }
    }

    @Override
    public List<UserPackage> getOrphaned() {
        // A row whose sha is NULL never equals any pv.sha, so it is always counted as orphaned.
        final String _sql = "select * from user_package where not exists (select 1 from package_version pv where user_package.sha=pv.sha)";
        final a.a.b.b.i _statement = a.a.b.b.i.m(_sql, 0);
        final Cursor _cursor = __db.m(_statement);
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
            _statement.y();
        }
    }

    @Override
    public UserPackage getByName(String name) {
        // A null name binds NULL, which matches no row, so the method returns null.
        final String _sql = "select * from user_package where apk_name= ?";
        final a.a.b.b.i _statement = a.a.b.b.i.m(_sql, 1);
        int _argIndex = 1;
        if (name == null) {
            _statement.q(_argIndex);
        } else {
            _statement.i(_argIndex, name);
        }
        final Cursor _cursor = __db.m(_statement);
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
            // Only the first matching row is read; if several rows share the name, the rest are
            // ignored.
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
                // Returns null, not an exception, when no package has this name.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.y();
        }
    }
}
