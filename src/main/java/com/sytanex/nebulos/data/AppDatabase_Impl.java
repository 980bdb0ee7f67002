/*
 * Concrete AppDatabase that answers the RoomDatabase overrides with fixed values and hands out the
 * two DAOs. Each DAO comes from an i13 built around a DaoProvider tagged with this database and an
 * index, and the accessors cast that i13's getValue() result to the DAO type. The remaining
 * overrides return fresh empty collections, an o61 over the three table names, an OpenHelperImpl
 * bound to this database, and a map keyed by the two DAO classes.
 */
package com.sytanex.nebulos.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import unnamed.ai0;
import unnamed.CollectionDao;
import unnamed.DaoProvider;
import unnamed.GameDao;
import unnamed.i13;
import unnamed.kf2;
import unnamed.o61;
import unnamed.OpenHelperImpl;
import unnamed.yg0;

public final class AppDatabase_Impl extends AppDatabase {
    public final i13 gameDaoLazy;

    public final i13 collectionDaoLazy;

    public AppDatabase_Impl() {
        // The index given to DaoProvider must stay matched to the cast in the accessors: gameDao()
        // casts the value built with index 0 to GameDao, and collectionDao() casts the one built
        // with index 1 to CollectionDao.
        this.gameDaoLazy = new i13(new DaoProvider(this, 0));
        this.collectionDaoLazy = new i13(new DaoProvider(this, 1));
    }

    @Override
    public final List a(LinkedHashMap autoMigrationSpecs) {
        return new ArrayList<>();
    }

    @Override
    public final o61 b() {
        LinkedHashMap shadowTablesMap = new LinkedHashMap<>();
        LinkedHashMap viewTables = new LinkedHashMap<>();
        // Hands o61 this database, two empty maps and the table names games, collections and
        // collection_games.
        return new o61(this, shadowTablesMap, viewTables, "games", "collections", "collection_games");
    }

    @Override
    public final yg0 c() {
        return new OpenHelperImpl(this);
    }

    @Override
    public final Set e() {
        return new LinkedHashSet<>();
    }

    @Override
    public final LinkedHashMap f() {
        // Both DAO classes, keyed through kf2.a, map to the same ai0.e value.
        LinkedHashMap hashMap = new LinkedHashMap<>();
        hashMap.put(kf2.a(GameDao.class), ai0.e);
        hashMap.put(kf2.a(CollectionDao.class), ai0.e);
        return hashMap;
    }

    @Override
    public final CollectionDao collectionDao() {
        return (CollectionDao) this.collectionDaoLazy.getValue();
    }

    @Override
    public final GameDao gameDao() {
        return (GameDao) this.gameDaoLazy.getValue();
    }
}
