/*
 * Stores and reads blog list rows in the SQLite table HOME_TABLE, keyed by a blog column number
 * and optionally by a current-user id. The insert methods copy a BlogItem's fields into the
 * inherited contentValues and write one row through a database the caller passes in, and
 * deleteByColumn clears a column the same way. The query methods open a readable database
 * themselves and turn each row back into a BlogItem through cursorToBlog.
 */
package com.tordavan.blog.db.home;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tordavan.blog.db.SQLiteHelperBase;
import com.tordavan.blog.model.BlogItem;

import java.util.LinkedList;

public class HomeBlogDao extends SQLiteHelperBase {
    public HomeBlogDao(Context context) {
        super(context);
    }

    /**
     * Builds a new BlogItem from the cursor's current row, finding each column by name, so the
     * column order in the table does not matter. BLOG_ID and USER_ID are read as text and then
     * parsed, so those columns must hold numeric values; a NULL there makes Long.parseLong throw.
     */
    private BlogItem cursorToBlog(Cursor cursor) {
        BlogItem item = new BlogItem();
        item.setId(cursor.getInt(cursor.getColumnIndex("id")));
        item.setBlogId(Long.parseLong(cursor.getString(cursor.getColumnIndex("BLOG_ID"))));
        item.setCommentCount(cursor.getInt(cursor.getColumnIndex("COMMENT_COUNT")));
        item.setCreateAt(cursor.getString(cursor.getColumnIndex("CREATE_AT")));
        item.setDescription(cursor.getString(cursor.getColumnIndex("DESCRIPTION")));
        item.setGoodCount(cursor.getInt(cursor.getColumnIndex("GOOD_COUNT")));
        item.setTopic(cursor.getString(cursor.getColumnIndex("TOPIC")));
        item.setReaderCount(cursor.getInt(cursor.getColumnIndex("READER_COUNT")));
        item.setText(cursor.getString(cursor.getColumnIndex("TEXT")));
        item.setThumbnailPic(cursor.getString(cursor.getColumnIndex("THUMBNAIL_PIC")));
        item.setType(cursor.getString(cursor.getColumnIndex("TYPE")));
        item.setUserId(Long.parseLong(cursor.getString(cursor.getColumnIndex("USER_ID"))));
        item.setScreenName(cursor.getString(cursor.getColumnIndex("SCREEN_NAME")));
        item.setProfileImageUrl(cursor.getString(cursor.getColumnIndex("PROFILE_IMAGE_URL")));
        item.setCommentEnabled(cursor.getInt(cursor.getColumnIndex("ISENCOMMENT")) == 1);
        item.setSpecial(cursor.getInt(cursor.getColumnIndex("ISSPECIAL")) == 1);
        return item;
    }

    /**
     * Returns the newest rows of the given column, whatever their CURRENT_USERID, as BlogItem
     * objects; the list is empty when nothing matches.
     */
    public LinkedList queryByColumn(int blogColumn) {
        SQLiteDatabase db = getReadableDatabase();
        LinkedList<BlogItem> results = new LinkedList<BlogItem>();
        // The limit "0, 20" skips no rows and returns at most 20, and CREATE_AT is compared as
        // text when sorting in descending order.
        Cursor cursor = db.query("HOME_TABLE", null,
                "BLOG_COLUMN=?", new String[]{Long.toString(blogColumn)},
                null, null, "CREATE_AT DESC ", "0, 20");
        // Every row is copied into the list before close is called, so the returned items do not
        // depend on the cursor.
        while (cursor.moveToNext()) {
            results.add(cursorToBlog(cursor));
        }
        close(db, cursor);
        return results;
    }

    /**
     * Works like queryByColumn but keeps only rows stored for userId; rows written by insertBlog
     * carry CURRENT_USERID 0, so they match only when userId is 0.
     */
    public LinkedList queryByUserAndColumn(long userId, int blogColumn) {
        SQLiteDatabase db = getReadableDatabase();
        LinkedList<BlogItem> results = new LinkedList<BlogItem>();
        Cursor cursor = db.query("HOME_TABLE", null,
                "CURRENT_USERID=? AND BLOG_COLUMN=?",
                new String[]{Long.toString(userId), Integer.toString(blogColumn)},
                null, null, "CREATE_AT DESC ", "0, 20");
        while (cursor.moveToNext()) {
            results.add(cursorToBlog(cursor));
        }
        close(db, cursor);
        return results;
    }

    /**
     * Removes every row of the column, whatever its CURRENT_USERID; the caller owns db, and
     * neither this method nor the insert methods open or close it.
     */
    public void deleteByColumn(SQLiteDatabase db, int blogColumn) {
        db.delete("HOME_TABLE", "BLOG_COLUMN=?",
                new String[]{Integer.toString(blogColumn)});
    }

    /**
     * Writes one row for the column with CURRENT_USERID fixed at 0; the item's own id is not
     * copied.
     */
    public void insertBlog(SQLiteDatabase db, int blogColumn, BlogItem item) {
        // contentValues is an inherited field that every insert reuses, so it is cleared first to
        // keep the previous item's values out of this row.
        contentValues.clear();
        contentValues.put("CURRENT_USERID", 0);
        contentValues.put("BLOG_ID", item.getBlogId());
        contentValues.put("TOPIC", item.getTopic());
        contentValues.put("CREATE_AT", item.getCreateAt());
        contentValues.put("DESCRIPTION", item.getDescription());
        contentValues.put("TEXT", item.getText());
        contentValues.put("READER_COUNT", item.getReaderCount());
        contentValues.put("GOOD_COUNT", item.getGoodCount());
        contentValues.put("COMMENT_COUNT", item.getCommentCount());
        contentValues.put("TYPE", item.getType());
        contentValues.put("THUMBNAIL_PIC", item.getThumbnailPic());
        contentValues.put("USER_ID", item.getUserId());
        contentValues.put("SCREEN_NAME", item.getScreenName());
        contentValues.put("PROFILE_IMAGE_URL", item.getProfileImageUrl());
        // Booleans go in as 1 or 0 to match the == 1 test in cursorToBlog, which reads any other
        // number as false.
        contentValues.put("ISENCOMMENT", item.isCommentEnabled() ? 1 : 0);
        contentValues.put("ISSPECIAL", item.isSpecial() ? 1 : 0);
        contentValues.put("BLOG_COLUMN", blogColumn);
        db.insert("HOME_TABLE", null, contentValues);
    }

    /**
     * Same as insertBlog except that CURRENT_USERID is uid, the value queryByUserAndColumn filters
     * on.
     */
    public void insertBlogForUser(SQLiteDatabase db, long uid, int blogColumn, BlogItem item) {
        contentValues.clear();
        contentValues.put("CURRENT_USERID", uid);
        contentValues.put("BLOG_ID", item.getBlogId());
        contentValues.put("TOPIC", item.getTopic());
        contentValues.put("CREATE_AT", item.getCreateAt());
        contentValues.put("DESCRIPTION", item.getDescription());
        contentValues.put("TEXT", item.getText());
        contentValues.put("READER_COUNT", item.getReaderCount());
        contentValues.put("GOOD_COUNT", item.getGoodCount());
        contentValues.put("COMMENT_COUNT", item.getCommentCount());
        contentValues.put("TYPE", item.getType());
        contentValues.put("THUMBNAIL_PIC", item.getThumbnailPic());
        contentValues.put("USER_ID", item.getUserId());
        contentValues.put("SCREEN_NAME", item.getScreenName());
        contentValues.put("PROFILE_IMAGE_URL", item.getProfileImageUrl());
        contentValues.put("ISENCOMMENT", item.isCommentEnabled() ? 1 : 0);
        contentValues.put("ISSPECIAL", item.isSpecial() ? 1 : 0);
        contentValues.put("BLOG_COLUMN", blogColumn);
        db.insert("HOME_TABLE", null, contentValues);
    }
}
