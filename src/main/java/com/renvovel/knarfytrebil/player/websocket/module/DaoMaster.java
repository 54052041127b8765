/*
 * Ties the single MessageInfoDao to one database. The constructor registers the DAO's config, and
 * each session gets those configs. OpenHelper.onCreate creates the table the first time Android
 * opens the file. On a version change, DevOpenHelper drops and rebuilds it.
 */
package com.renvovel.knarfytrebil.player.websocket.module;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Entry point of the chat database (greenDAO 3 schema): registers MessageInfoDao and opens
 * DaoSessions. Schema version 1 holds the single MESSAGE_INFO table.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Used by both AbstractDaoMaster and the open helper. Raising it makes Android call onUpgrade
     * on databases that already exist.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates the tables of every DAO in this schema. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        MessageInfoDao.createTable(db, ifNotExists);
    }

    /** Drops the tables of every DAO in this schema. */
    public static void dropAllTables(Database db, boolean ifExists) {
        MessageInfoDao.dropTable(db, ifExists);
    }

    public DaoMaster(SQLiteDatabase db) {
        // Wraps the raw SQLiteDatabase in greenDAO's Database interface.
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // Registering fills daoConfigMap, which every new session is built from; without it,
        // sessions have no MessageInfoDao.
        registerDaoClass(MessageInfoDao.class);
    }

    /**
     * Session with a per-session identity scope, so one row loads as one object within it.
     */
    @Override
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Creates the schema in a new database; subclasses decide how to upgrade.
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            // Passes false because the database is new here, so the table is created without IF
            // NOT EXISTS.
            createAllTables(db, false);
        }
    }

    /**
     * Upgrades by dropping all tables and creating them again, so stored messages are lost on a
     * schema change.
     */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            dropAllTables(db, true);
            onCreate(db);
        }
    }
}
