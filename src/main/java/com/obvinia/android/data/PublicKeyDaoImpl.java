/*
 * Reads and writes rows of the public_key table through Room. insert() runs the INSERT OR REPLACE
 * adapter inside its own transaction. getPkeyIdBySha() turns a sha into the row's pkey_id, and
 * getByPkeyId() maps the full row back to a PublicKey. package_version rows point at these rows
 * through their own pkey_id column, which the package DAO's findSignature joins on.
 */
package com.obvinia.android.data;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

public class PublicKeyDaoImpl implements PublicKeyDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PublicKey> __insertionAdapterOfPublicKey;

  private final EntityDeletionOrUpdateAdapter<PublicKey> __updateAdapterOfPublicKey;

  private final SharedSQLiteStatement __deleteAllStatement;

  public PublicKeyDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPublicKey = new EntityInsertionAdapter<PublicKey>(__db) {
      @Override
      public String createQuery() {
        // nullif binds a pkey_id of 0 as NULL, so a key built with id 0 is inserted without an
        // explicit id; a row clashing on a unique key, such as an existing pkey_id, is replaced
        // whole.
        return "INSERT OR REPLACE INTO `public_key`(`pkey_id`,`sha`,`public_key`,`subject`,`issuer`,`serial_number`,`deleted`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PublicKey value) {
        // Parameters follow the column list: the key bytes go in as a BLOB at 3, nullable strings
        // get an explicit bindNull, and deleted is stored as 1 or 0.
        stmt.bindLong(1, value.getPkeyId());
        if (value.getSha() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSha());
        }
        if (value.getPublicKey() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindBlob(3, value.getPublicKey());
        }
        if (value.getSubject() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getSubject());
        }
        if (value.getIssuer() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getIssuer());
        }
        if (value.getSerialNumber() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getSerialNumber());
        }
        final int _tmp;
        _tmp = value.isDeleted() ? 1 : 0;
        stmt.bindLong(7, _tmp);
      }
    };
    this.__updateAdapterOfPublicKey = new EntityDeletionOrUpdateAdapter<PublicKey>(__db) {
      @Override
      public String createQuery() {
        // Parameter 8 repeats pkey_id as the WHERE key, so the row is found by its current id and
        // that id is written back unchanged.
        return "UPDATE OR ABORT `public_key` SET `pkey_id` = ?,`sha` = ?,`public_key` = ?,`subject` = ?,`issuer` = ?,`serial_number` = ?,`deleted` = ? WHERE `pkey_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PublicKey value) {
        stmt.bindLong(1, value.getPkeyId());
        if (value.getSha() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSha());
        }
        if (value.getPublicKey() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindBlob(3, value.getPublicKey());
        }
        if (value.getSubject() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getSubject());
        }
        if (value.getIssuer() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getIssuer());
        }
        if (value.getSerialNumber() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getSerialNumber());
        }
        final int _tmp;
        _tmp = value.isDeleted() ? 1 : 0;
        stmt.bindLong(7, _tmp);
        stmt.bindLong(8, value.getPkeyId());
      }
    };
    this.__deleteAllStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has no WHERE clause, so it removes every row of public_key at once.
        final String _query = "delete from public_key";
        return _query;
      }
    };
  }

  @Override
  public void insert(final PublicKey publicKey) {
    // The insert runs in its own transaction and is committed only when the adapter does not
    // throw.
    __db.beginTransaction();
    try {
      __insertionAdapterOfPublicKey.insert(publicKey);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Integer getPkeyIdBySha(final String sha) {
    // Only pkey_id is selected, so the value is read from column index 0; if several rows share
    // the sha, the first row returned wins.
    final String _sql = "select pkey_id from public_key where sha=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null sha binds NULL, which sha=? never matches, so the result is null.
    if (sha == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sha);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final Integer _result;
      // The method returns null both when no row matches and when the matching row's pkey_id is
      // NULL, so the result alone does not tell these cases apart.
      if(_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getInt(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public PublicKey getByPkeyId(final int pkeyId) {
    final String _sql = "select * from public_key where pkey_id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, pkeyId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfPkeyId = _cursor.getColumnIndexOrThrow("pkey_id");
      final int _cursorIndexOfSha = _cursor.getColumnIndexOrThrow("sha");
      final int _cursorIndexOfPublicKey = _cursor.getColumnIndexOrThrow("public_key");
      final int _cursorIndexOfSubject = _cursor.getColumnIndexOrThrow("subject");
      final int _cursorIndexOfIssuer = _cursor.getColumnIndexOrThrow("issuer");
      final int _cursorIndexOfSerialNumber = _cursor.getColumnIndexOrThrow("serial_number");
      final int _cursorIndexOfIsDeleted = _cursor.getColumnIndexOrThrow("deleted");
      final PublicKey _result;
      // With no matching row the method returns null.
      if(_cursor.moveToFirst()) {
        final int _tmpPkeyId;
        _tmpPkeyId = _cursor.getInt(_cursorIndexOfPkeyId);
        final String _tmpSha;
        _tmpSha = _cursor.getString(_cursorIndexOfSha);
        final byte[] _tmpPublicKey;
        // getBlob reads the public_key column as a byte array, which the PublicKey keeps and
        // returns by reference.
        _tmpPublicKey = _cursor.getBlob(_cursorIndexOfPublicKey);
        final String _tmpSubject;
        _tmpSubject = _cursor.getString(_cursorIndexOfSubject);
        final String _tmpIssuer;
        _tmpIssuer = _cursor.getString(_cursorIndexOfIssuer);
        final String _tmpSerialNumber;
        _tmpSerialNumber = _cursor.getString(_cursorIndexOfSerialNumber);
        final boolean _tmpIsDeleted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsDeleted);
        // Any non-zero deleted value is read as true.
        _tmpIsDeleted = _tmp != 0;
        // The constructor takes the key bytes before the sha, unlike the column order, and the int
        // pkeyId is boxed into its Integer parameter.
        _result = new PublicKey(_tmpPkeyId,_tmpPublicKey,_tmpSha,_tmpSubject,_tmpIssuer,_tmpSerialNumber,_tmpIsDeleted);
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
