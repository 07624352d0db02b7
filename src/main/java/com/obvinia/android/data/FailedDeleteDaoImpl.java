package com.obvinia.android.data;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import a.a.b.b.f;
import a.a.b.b.i;
import a.a.b.b.j;

/**
 * Data access for the failed_delete table, in PublicKeyDaoImpl's form.
 */
public class FailedDeleteDaoImpl implements FailedDeleteDao {
  private final f __db;

  private final j __deleteByFileNameStatement;

  public FailedDeleteDaoImpl(f __db) {
    this.__db = __db;
    this.__deleteByFileNameStatement = new j(__db) {
      @Override
      public String d() {
        return "delete from failed_delete where file_name=?";
      }
    };
  }

  @Override
  public List<FailedDeleteEntry> getAll() {
    final i _statement = i.m("select * from failed_delete", 0);
    final Cursor _cursor = __db.m(_statement);
    try {
      final int _cursorIndexOfFileName = _cursor.getColumnIndexOrThrow("file_name");
      final List<FailedDeleteEntry> _result = new ArrayList<FailedDeleteEntry>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(new FailedDeleteEntry(_cursor.getString(_cursorIndexOfFileName)));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.y();
    }
  }

  @Override
  public void deleteByFileName(final String fileName) {
    final a.a.b.a.f _stmt = __deleteByFileNameStatement.a();
    __db.b();
    try {
      if (fileName == null) {
        _stmt.q(1);
      } else {
        _stmt.i(1, fileName);
      }
      _stmt.n();
      __db.o();
    } finally {
      __db.f();
      __deleteByFileNameStatement.f(_stmt);
    }
  }
}
