/*
 * Keeps a small SQLite table of counsellors opened from search, holding one row per counsellor id.
 * saveConsultantInfo deletes any old row and then inserts a fresh one, so that row gets the
 * highest AUTOINCREMENT id. getConsultants reads rows in descending id order, which puts the
 * latest save first, and clear empties the table.
 */
package com.renvovel.knarfytrebil.player.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renvovel.knarfytrebil.player.module.ConsultantInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The consultation search history: counsellors the user opened from search results, one row per
 * counsellor, newest first.
 */
public class DbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "search_history.db";
    private static final String TABLE = "consultant_history";

    public DbHelper(Context context) {
        // Schema version 1. onUpgrade is empty, so raising this number leaves an existing table's
        // columns unchanged.
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // COUNSELORID is UNIQUE, which enforces one row per counsellor. ID is AUTOINCREMENT, so
        // SQLite never reuses an id and a later insert always gets a larger one than any earlier
        // row.
        db.execSQL("CREATE TABLE " + TABLE + " (" + ConsultantInfo.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ConsultantInfo.COUNSELORID + " TEXT UNIQUE, " + ConsultantInfo.USERNAME + " TEXT, "
                + ConsultantInfo.AVATAR + " TEXT, " + ConsultantInfo.ONLINESTATUS + " TEXT, "
                + ConsultantInfo.RANK + " INTEGER, " + ConsultantInfo.RECORD + " INTEGER, "
                + ConsultantInfo.SEARCHTIME + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Saves a counsellor; one already saved is replaced and moves to the front. */
    public void saveConsultantInfo(ConsultantInfo info) {
        ContentValues values = new ContentValues();
        values.put(ConsultantInfo.COUNSELORID, info.getCounselor_id());
        values.put(ConsultantInfo.USERNAME, info.getUsername());
        values.put(ConsultantInfo.AVATAR, info.getAvatar());
        values.put(ConsultantInfo.ONLINESTATUS, info.getOnline_status());
        values.put(ConsultantInfo.RANK, info.getRank());
        values.put(ConsultantInfo.RECORD, info.getRecord());
        // SEARCHTIME stores the save time in milliseconds. getConsultants neither reads it nor
        // sorts by it; ordering comes from ID.
        values.put(ConsultantInfo.SEARCHTIME, System.currentTimeMillis());
        SQLiteDatabase db = getWritableDatabase();
        // The old row is deleted before the insert, not updated in place. Without the delete, the
        // UNIQUE counsellor id would make insert fail and return -1. An in-place update would also
        // keep the old id, so the counsellor would not move to the front.
        db.delete(TABLE, ConsultantInfo.COUNSELORID + "=?", new String[]{info.getCounselor_id()});
        db.insert(TABLE, null, values);
    }

    /** The saved counsellors, most recently saved first. */
    public List<ConsultantInfo> getConsultants() {
        List<ConsultantInfo> list = new ArrayList<>();
        // Passing null columns selects all columns. Ordering by ID DESC returns the most recent
        // save first: if rows have ids 1, 2 and 3, the list reads 3, 2, 1.
        Cursor c = getReadableDatabase().query(TABLE, null, null, null, null, null,
                ConsultantInfo.ID + " DESC");
        try {
            while (c.moveToNext()) {
                // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing, so
                // a schema without one of these columns fails loudly here.
                list.add(new ConsultantInfo(
                        c.getString(c.getColumnIndexOrThrow(ConsultantInfo.COUNSELORID)),
                        c.getString(c.getColumnIndexOrThrow(ConsultantInfo.USERNAME)),
                        c.getString(c.getColumnIndexOrThrow(ConsultantInfo.AVATAR)),
                        c.getString(c.getColumnIndexOrThrow(ConsultantInfo.ONLINESTATUS)),
                        c.getInt(c.getColumnIndexOrThrow(ConsultantInfo.RANK)),
                        c.getInt(c.getColumnIndexOrThrow(ConsultantInfo.RECORD))));
            }
        } finally {
            // The cursor is closed in finally, so it is released even if reading a row throws.
            c.close();
        }
        return list;
    }

    /** Removes the whole history. */
    public void clear() {
        // Deletes every row. SQLite keeps the AUTOINCREMENT counter, so later saves still get
        // larger ids than any removed row.
        getWritableDatabase().delete(TABLE, null, null);
    }
}
