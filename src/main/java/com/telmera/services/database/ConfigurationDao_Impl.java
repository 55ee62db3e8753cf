/*
 * Implements the DAO over a RoomDatabase. The constructor builds three statement adapters once;
 * each binds a ConfigurationItem's fields to an INSERT, DELETE or UPDATE, and every write method
 * runs its adapter inside one transaction. The query methods take a pooled RoomSQLiteQuery, bind
 * arguments, run it through DBUtil.query and copy each cursor row into a new ConfigurationItem.
 * The cursor is closed and the statement released in finally. Null strings become SQL NULL, and
 * enabled is stored as 1 or 0 and read back as true for any nonzero value.
 */
package com.telmera.services.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class ConfigurationDao_Impl implements ConfigurationDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfConfigurationItem;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfConfigurationItem;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfConfigurationItem;

  /**
   * Parameter positions in each bind must follow the placeholder order in its createQuery string.
   * Reordering one without the other stores values in the wrong columns.
   */
  public ConfigurationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfConfigurationItem = new EntityInsertionAdapter<ConfigurationItem>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next AUTOINCREMENT key.
        // An item parsed from JSON keeps id 0 and gets key 1 in a fresh table, while a nonzero id
        // is inserted as given and aborts on a duplicate key.
        return "INSERT OR ABORT INTO `ConfigurationItem`(`id`,`section`,`country_code`,`value`,`enabled`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ConfigurationItem value) {
        stmt.bindLong(1, value.id);
        if (value.section == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.section);
        }
        if (value.countryCode == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.countryCode);
        }
        if (value.value == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.value);
        }
        // SQLite has no boolean type, so enabled goes into the NOT NULL INTEGER column as 1 or 0.
        final int _tmp;
        _tmp = value.enabled ? 1 : 0;
        stmt.bindLong(5, _tmp);
      }
    };
    this.__deletionAdapterOfConfigurationItem = new EntityDeletionOrUpdateAdapter<ConfigurationItem>(__db) {
      @Override
      public String createQuery() {
        // Rows are deleted by primary key only. The item's other fields are ignored, and an id
        // that matches no row deletes nothing.
        return "DELETE FROM `ConfigurationItem` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ConfigurationItem value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfConfigurationItem = new EntityDeletionOrUpdateAdapter<ConfigurationItem>(__db) {
      @Override
      public String createQuery() {
        // Every column, including id, is rewritten from the item, and the row is located by that
        // same id.
        return "UPDATE OR ABORT `ConfigurationItem` SET `id` = ?,`section` = ?,`country_code` = ?,`value` = ?,`enabled` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ConfigurationItem value) {
        stmt.bindLong(1, value.id);
        if (value.section == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.section);
        }
        if (value.countryCode == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.countryCode);
        }
        if (value.value == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.value);
        }
        final int _tmp;
        _tmp = value.enabled ? 1 : 0;
        stmt.bindLong(5, _tmp);
        // The WHERE id is bound from the same field as parameter 1, so an update never moves a row
        // to a different key.
        stmt.bindLong(6, value.id);
      }
    };
  }

  @Override
  public void insertAll(ConfigurationItem... items) {
    // Room check that this blocking call is not made from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfConfigurationItem.insert(items);
      // Reached only if every item was inserted. An exception before this makes endTransaction
      // roll back, so insertAll(a, b, c) with b breaking a constraint leaves a unstored too.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(ConfigurationItem item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfConfigurationItem.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateAll(ConfigurationItem... items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Updates each item in turn within the one transaction. An item whose id has no row changes
      // nothing and raises no error.
      __updateAdapterOfConfigurationItem.handleMultiple(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<ConfigurationItem> getAll() {
    final String _sql = "SELECT * FROM configurationitem";
    // Takes a zero-argument statement from Room's pool. The finally block releases it after the
    // cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Column positions are looked up once before the row loop. A missing column throws instead
      // of reading the wrong field.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfSection = CursorUtil.getColumnIndexOrThrow(_cursor, "section");
      final int _cursorIndexOfCountryCode = CursorUtil.getColumnIndexOrThrow(_cursor, "country_code");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final int _cursorIndexOfEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enabled");
      // Presized to the row count. An empty table yields an empty list, not null.
      final List<ConfigurationItem> _result = new ArrayList<ConfigurationItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ConfigurationItem _item;
        _item = new ConfigurationItem();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.section = _cursor.getString(_cursorIndexOfSection);
        _item.countryCode = _cursor.getString(_cursorIndexOfCountryCode);
        _item.value = _cursor.getString(_cursorIndexOfValue);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfEnabled);
        _item.enabled = _tmp != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ConfigurationItem> loadAllByIds(int[] ids) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM configurationitem WHERE id IN (");
    final int _inputSize = ids.length;
    // Writes one comma-separated ? per id. For example, ids {3, 7} give IN (?,?), with 3 bound at
    // position 1 and 7 at position 2.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int _item : ids) {
      _statement.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfSection = CursorUtil.getColumnIndexOrThrow(_cursor, "section");
      final int _cursorIndexOfCountryCode = CursorUtil.getColumnIndexOrThrow(_cursor, "country_code");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final int _cursorIndexOfEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enabled");
      final List<ConfigurationItem> _result = new ArrayList<ConfigurationItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ConfigurationItem _item_1;
        _item_1 = new ConfigurationItem();
        _item_1.id = _cursor.getInt(_cursorIndexOfId);
        _item_1.section = _cursor.getString(_cursorIndexOfSection);
        _item_1.countryCode = _cursor.getString(_cursorIndexOfCountryCode);
        _item_1.value = _cursor.getString(_cursorIndexOfValue);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfEnabled);
        _item_1.enabled = _tmp != 0;
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ConfigurationItem findModule(String section, String countryCode) {
    final String _sql = "SELECT * FROM configurationitem WHERE section = ? AND (country_code = ? OR country_code IS NULL) LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null section binds NULL, and section = NULL is never true in SQL, so findModule(null, x)
    // returns null.
    if (section == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, section);
    }
    _argIndex = 2;
    // A null country code likewise fails country_code = ?, which leaves only rows whose
    // country_code IS NULL.
    if (countryCode == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, countryCode);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfSection = CursorUtil.getColumnIndexOrThrow(_cursor, "section");
      final int _cursorIndexOfCountryCode = CursorUtil.getColumnIndexOrThrow(_cursor, "country_code");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final int _cursorIndexOfEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enabled");
      final ConfigurationItem _result;
      // Only the first row is read. With no matching row the method returns null rather than an
      // empty item.
      if(_cursor.moveToFirst()) {
        _result = new ConfigurationItem();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        _result.section = _cursor.getString(_cursorIndexOfSection);
        _result.countryCode = _cursor.getString(_cursorIndexOfCountryCode);
        _result.value = _cursor.getString(_cursorIndexOfValue);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfEnabled);
        _result.enabled = _tmp != 0;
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
