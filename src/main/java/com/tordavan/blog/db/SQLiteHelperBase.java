package com.tordavan.blog.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's cache database, which holds HOME_TABLE: the article lists last loaded, by
 * column (BLOG_COLUMN) and, for the home feed, by the logged-in user (CURRENT_USERID).
 */
public abstract class SQLiteHelperBase extends SQLiteOpenHelper {

    private static final String DB_NAME = "blog.db";

    /**
     * Raising this number runs onUpgrade, which drops every cached row.
     */
    private static final int VERSION = 1;

    /**
     * The helper has one instance, so a value put for one row stays until it is cleared or
     * overwritten.
     */
    protected final ContentValues contentValues = new ContentValues();

    public SQLiteHelperBase(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is the only key, so nothing stops the same BLOG_ID from being stored twice for one
        // column and user.
        db.execSQL("CREATE TABLE HOME_TABLE (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " CURRENT_USERID INTEGER, BLOG_COLUMN INTEGER, BLOG_ID TEXT, USER_ID TEXT,"
                + " TOPIC TEXT, CREATE_AT TEXT, DESCRIPTION TEXT, TEXT TEXT, TYPE TEXT,"
                + " THUMBNAIL_PIC TEXT, SCREEN_NAME TEXT, PROFILE_IMAGE_URL TEXT,"
                + " READER_COUNT INTEGER, GOOD_COUNT INTEGER, COMMENT_COUNT INTEGER,"
                + " ISENCOMMENT INTEGER, ISSPECIAL INTEGER)");
    }

    /**
     * The table is only a cache, so an upgrade starts it afresh.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS HOME_TABLE");
        onCreate(db);
    }

    /**
     * Closes the cursor, when there is one, and then the database.
     */
    public void close(SQLiteDatabase db, Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
        // The database is closed even when cursor is null.
        db.close();
    }
}
