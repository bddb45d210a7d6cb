package com.tordavan.blog.model;

import java.io.Serializable;

/**
 * Short form of a blog for lists; Serializable so it can be passed between components. createdAt
 * is a long here, unlike the string in BlogItem.
 */
public class BlogSummary implements Serializable {

    private long id;
    private String text;
    /**
     * Has a setter but no getter in this class.
     */
    private long createdAt;
    private String topic;
    private String thumbnail;
    private String description;
    private String type;
    private int readerCount;
    /**
     * Has a setter but no getter in this class.
     */
    private boolean special;

    public long getId() {
        return id;
    }

    public void setReaderCount(int readerCount) {
        this.readerCount = readerCount;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setSpecial(boolean special) {
        this.special = special;
    }

    public String getText() {
        return text;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getTopic() {
        return topic;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public int getReaderCount() {
        return readerCount;
    }
}
