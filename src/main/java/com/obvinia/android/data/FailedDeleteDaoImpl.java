package com.obvinia.android.data;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the failed_delete table, in PublicKeyDaoImpl's form.
 */
public class FailedDeleteDaoImpl implements FailedDeleteDao {
  private final RoomDatabase __db;

  /**
   * One compiled delete statement is reused across calls. Every acquire must be paired with a
   * release so that it can be reused.
   */
  private final SharedSQLiteStatement __deleteByFileNameStatement;

  public FailedDeleteDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__deleteByFileNameStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "delete from failed_delete where file_name=?";
      }
    };
  }

  @Override
  public List<FailedDeleteEntry> getAll() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from failed_delete", 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Throws if the result has no file_name column, rather than reading a wrong index.
      final int _cursorIndexOfFileName = _cursor.getColumnIndexOrThrow("file_name");
      final List<FailedDeleteEntry> _result = new ArrayList<FailedDeleteEntry>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(new FailedDeleteEntry(_cursor.getString(_cursorIndexOfFileName)));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteByFileName(final String fileName) {
    final SupportSQLiteStatement _stmt = __deleteByFileNameStatement.acquire();
    // The delete runs in its own transaction. If execution throws, endTransaction is reached
    // without setTransactionSuccessful and rolls it back.
    __db.beginTransaction();
    try {
      // A null name binds NULL, and file_name=NULL matches no row, so nothing is deleted.
      if (fileName == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, fileName);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released only after the transaction has ended, whether or not the delete
      // threw.
      __deleteByFileNameStatement.release(_stmt);
    }
  }
}
