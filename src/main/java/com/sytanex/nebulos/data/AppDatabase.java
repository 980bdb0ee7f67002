/*
 * Declares the Room database of version 4 over the game, collection and game-to-collection link
 * entities, and exposes one DAO accessor for each; AppDatabase_Impl supplies the concrete class.
 */
package com.sytanex.nebulos.data;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import unnamed.CollectionDao;
import unnamed.CollectionRecord;
import unnamed.GameCollectionLink;
import unnamed.GameDao;
import unnamed.GameRecord;

@Database(entities = {GameRecord.class, CollectionRecord.class, GameCollectionLink.class}, version = 4, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    public abstract CollectionDao collectionDao();

    public abstract GameDao gameDao();
}
