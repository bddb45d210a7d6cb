package com.tordavan.blog.model;

import java.io.Serializable;

/**
 * Comment entry; Serializable so it can be passed between components. The string fields start as
 * empty strings, so getters return "" rather than null until a setter stores null.
 */
public class BlogComment implements Serializable {

    private long id;
    private String title = "";
    private String url = "";
    private String author = "";
    private String source = "";
    private String remark = "";
    private String summary = "";
    /**
     * read, timestamp, url, pinned and remark have setters but no getters in this class.
     */
    private boolean read;
    private long timestamp;
    private int count;
    private boolean pinned;

    public long getId() {
        return id;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getTitle() {
        return title;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public String getSummary() {
        return summary;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getCount() {
        return count;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthor() {
        return author;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
