/*
 * Plain holder for a record with an id, a title, an integer level and a checked flag. checked can
 * be set but has no getter here, and no value is validated.
 */
package com.tordavan.blog.model;

public class BlogRecord {

    private long id;
    private String title;
    private int level;
    private boolean checked;

    public long getId() {
        return id;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getTitle() {
        return title;
    }

    public int getLevel() {
        return level;
    }
}
