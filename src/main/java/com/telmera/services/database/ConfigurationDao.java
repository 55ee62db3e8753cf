/*
 * Declares the operations on the ConfigurationItem table. The queries name the table in lowercase,
 * which SQLite matches to ConfigurationItem case-insensitively.
 */
package com.telmera.services.database;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface ConfigurationDao {
    @Query("SELECT * FROM configurationitem")
    List<ConfigurationItem> getAll();

    @Query("SELECT * FROM configurationitem WHERE id IN (:ids)")
    List<ConfigurationItem> loadAllByIds(int[] ids);

    /**
     * Matches rows for the section whose country code equals the argument or is NULL, and returns
     * at most one of them.
     */
    @Query("SELECT * FROM configurationitem WHERE section = :section AND (country_code = :countryCode OR country_code IS NULL) LIMIT 1")
    ConfigurationItem findModule(String section, String countryCode);

    @Insert
    void insertAll(ConfigurationItem... items);

    @Delete
    void delete(ConfigurationItem item);

    @Update
    void updateAll(ConfigurationItem... items);
}
