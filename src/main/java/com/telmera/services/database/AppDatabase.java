/*
 * Declares the Room database that holds ConfigurationItem rows at schema version 1 and exposes its
 * DAO.
 */
package com.telmera.services.database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {ConfigurationItem.class}, version = 1)
public abstract class AppDatabase extends RoomDatabase {
    public abstract ConfigurationDao configurationDao();
}
