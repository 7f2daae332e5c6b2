/*
 * Stores FileRecord rows in the Record table through Room. save and insert share one insertion
 * adapter whose INSERT OR REPLACE makes a row with an existing id overwrite the old one, delete
 * matches by id, and both read methods share query to turn cursor rows into FileRecord objects.
 * Each write runs in its own transaction, and every method asserts it is not inside a suspending
 * transaction, so these are blocking calls meant for a background thread.
 */
package dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.media.FileRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Written the way Room's annotation processor writes DAO implementations; every value is bound
 * as a parameter.
 */
public final class RecordDaoImpl implements RecordDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<FileRecord> __insertionAdapterOfRecord;

  private final EntityDeletionOrUpdateAdapter<FileRecord> __deletionAdapterOfRecord;

  public RecordDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // Columns are bound in the order of the VALUES placeholders, 1 through 6; a new FileRecord
    // column needs a change in both the query and bind.
    this.__insertionAdapterOfRecord = new EntityInsertionAdapter<FileRecord>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `Record` (`id`,`size`,`date`,`path`,`state`,`duration`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, FileRecord value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getSize());
        stmt.bindLong(3, value.getDate());
        stmt.bindString(4, value.getPath());
        stmt.bindLong(5, value.getState());
        stmt.bindLong(6, value.getDuration());
      }
    };
    // Only the id takes part in deletion; the other fields of the passed record are ignored.
    this.__deletionAdapterOfRecord = new EntityDeletionOrUpdateAdapter<FileRecord>(__db) {
      @Override
      protected String createQuery() {
        return "DELETE FROM `Record` WHERE `id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, FileRecord value) {
        stmt.bindLong(1, value.getId());
      }
    };
  }

  @Override
  public void save(Collection<FileRecord> records) {
    // Room throws here when called inside a suspending transaction, keeping these blocking calls
    // apart from coroutine transactions.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole collection is written in one transaction, so if one insert throws, none of the
      // records are kept.
      __insertionAdapterOfRecord.insert(records);
      __db.setTransactionSuccessful();
    } finally {
      // endTransaction without setTransactionSuccessful rolls back, which is what happens when the
      // insert throws.
      __db.endTransaction();
    }
  }

  @Override
  public void insert(FileRecord record) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfRecord.insert(record);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(FileRecord record) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfRecord.handle(record);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<FileRecord> allRecords() {
    return query(RoomSQLiteQuery.acquire("SELECT * FROM `Record`", 0));
  }

  @Override
  public List<FileRecord> findOneFile() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM `Record` WHERE `state` = ?", 1);
    // Binds 2 to the state placeholder, so only queued records come back.
    _statement.bindLong(1, 2);
    return query(_statement);
  }

  private List<FileRecord> query(RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      // The list is sized from the row count up front; an empty table gives an empty list, not
      // null.
      final List<FileRecord> _result = new ArrayList<FileRecord>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // Arguments must follow FileRecord's constructor order: id, size, date, path, state,
        // duration.
        _result.add(new FileRecord(_cursor.getLong(_cursorIndexOfId), _cursor.getLong(_cursorIndexOfSize),
            _cursor.getLong(_cursorIndexOfDate), _cursor.getString(_cursorIndexOfPath),
            _cursor.getInt(_cursorIndexOfState), _cursor.getLong(_cursorIndexOfDuration)));
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even when reading throws; a released
      // statement must not be used again.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Room asks each DAO for the type converters it depends on; this one has none.
   */
  public static List<Class<?>> getDependencies() {
    return Collections.emptyList();
  }
}
