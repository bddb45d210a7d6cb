package com.tordavan.blog.model;

import java.io.Serializable;

/**
 * Full blog detail; Serializable so it can be passed between components. Counters start at 0 and
 * strings at null until set.
 */
public class BlogDetail implements Serializable {

    private long id;
    private String title; //标题
    private boolean pinned; //是否置顶
    private String coverUrl; //封面
    private String subtitle; //子标题
    private String tag; //标签
    private String location;
    private String author;
    private String avatarUrl;
    private char gender;
    private String content;
    /**
     * sourceName, sourceUrl, tag, replyCount and the setters paired with them have no getter in
     * this class.
     */
    private String sourceName;
    private String extra;
    private String sourceUrl;

    /**
     * Engagement counters; plain ints with no range checks, so negatives are accepted.
     */
    private int viewCount;
    private int likeCount;
    private int replyCount;
    private int shareCount;
    private int favoriteCount;


    public long getId() {
        return id;
    }

    public void setGender(char gender) {
        this.gender = gender;
    }

    public void setFavoriteCount(int favoriteCount) {
        this.favoriteCount = favoriteCount;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public int getFavoriteCount() {
        return favoriteCount;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getTitle() {
        return title;
    }

    public void setShareCount(int shareCount) {
        this.shareCount = shareCount;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public int getViewCount() {
        return viewCount;
    }

    public void setReplyCount(int replyCount) {
        this.replyCount = replyCount;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public int getShareCount() {
        return shareCount;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getLocation() {
        return location;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public char getGender() {
        return gender;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getContent() {
        return content;
    }

    public boolean isPinned() {
        return pinned;
    }

    public String getExtra() {
        return extra;
    }
}
