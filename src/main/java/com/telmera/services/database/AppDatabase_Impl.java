/*
 * Builds the concrete database. createOpenHelper wires a RoomOpenHelper whose delegate creates,
 * validates and opens the single ConfigurationItem table, then passes it to the configured SQLite
 * open-helper factory. Opening a connection stores it and starts the invalidation tracker from
 * createInvalidationTracker, which watches ConfigurationItem. clearAllTables empties that table
 * off the main thread, and configurationDao lazily creates one shared DAO.
 */
package com.telmera.services.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Written only under the lock in configurationDao. It is volatile so that a thread reading it
   * outside the lock sees either null or a fully built DAO.
   */
  private volatile ConfigurationDao _configurationDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The two strings passed after the delegate are checked against the identity hash stored in
    // room_master_table on open, so the value written in createAllTables must equal the first one.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ConfigurationItem` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `section` TEXT, `country_code` TEXT, `value` TEXT, `enabled` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'fbebbf3780ac628d6edc6928fa1bf253')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `ConfigurationItem`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The connection is stored and the tracker initialised before user callbacks run, so a
        // callback that queries or observes finds a working database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Each Column gives its name, SQL type, not-null flag and primary-key position. So id is
        // not-null at key position 1, enabled is not-null, and the three TEXT columns are nullable
        // and outside the key.
        final HashMap<String, TableInfo.Column> _columnsConfigurationItem = new HashMap<String, TableInfo.Column>(5);
        _columnsConfigurationItem.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsConfigurationItem.put("section", new TableInfo.Column("section", "TEXT", false, 0));
        _columnsConfigurationItem.put("country_code", new TableInfo.Column("country_code", "TEXT", false, 0));
        _columnsConfigurationItem.put("value", new TableInfo.Column("value", "TEXT", false, 0));
        _columnsConfigurationItem.put("enabled", new TableInfo.Column("enabled", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysConfigurationItem = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesConfigurationItem = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoConfigurationItem = new TableInfo("ConfigurationItem", _columnsConfigurationItem, _foreignKeysConfigurationItem, _indicesConfigurationItem);
        final TableInfo _existingConfigurationItem = TableInfo.read(_db, "ConfigurationItem");
        // Any difference from the table read back from the file fails here, with both schemas in
        // the message, before DAO code can run against it.
        if (! _infoConfigurationItem.equals(_existingConfigurationItem)) {
          throw new IllegalStateException("Migration didn't properly handle ConfigurationItem(com.telmera.services.database.ConfigurationItem).\n"
                  + " Expected:\n" + _infoConfigurationItem + "\n"
                  + " Found:\n" + _existingConfigurationItem);
        }
      }
    }, "fbebbf3780ac628d6edc6928fa1bf253", "d6eba6f4b9e88633c17c26d0037e9ea7");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "ConfigurationItem");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread, because the delete, checkpoint and VACUUM below do blocking disk
    // work.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `ConfigurationItem`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs even if the delete failed. A full WAL checkpoint moves logged pages into the main
      // file so that the following VACUUM can reclaim their space.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while an outer one is still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ConfigurationDao configurationDao() {
    // Fast path with no locking once the DAO exists. The second null check under the lock stops
    // two racing threads from each creating one.
    if (_configurationDao != null) {
      return _configurationDao;
    } else {
      synchronized(this) {
        if(_configurationDao == null) {
          _configurationDao = new ConfigurationDao_Impl(this);
        }
        return _configurationDao;
      }
    }
  }
}
