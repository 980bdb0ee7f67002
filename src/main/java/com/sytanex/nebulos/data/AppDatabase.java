package com.sytanex.nebulos.data;

import unnamed.CollectionDao;
import unnamed.GameDao;
import unnamed.ji2;

/**
 * Declares the two DAO accessors that AppDatabase_Impl supplies.
 */
public abstract class AppDatabase extends ji2 {

    public abstract CollectionDao collectionDao();

    public abstract GameDao gameDao();
}
