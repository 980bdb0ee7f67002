package unnamed;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * The manual migrations of the library database. Version 1 is not migrated from: it is recreated.
 */
public final class DbSupport {
    private DbSupport() {}

    /** 2 to 3: games get the disc id read from the image. */
    public static final Migration FIRST_MIGRATION = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            db.execSQL("ALTER TABLE games ADD COLUMN gameId TEXT");
        }
    };

    /** 3 to 4: collections and their games. */
    public static final Migration SECOND_MIGRATION = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS `collections` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE IF NOT EXISTS `collection_games` (`collectionId` INTEGER NOT NULL, `gameId` INTEGER NOT NULL, PRIMARY KEY(`collectionId`, `gameId`))");
        }
    };
}
