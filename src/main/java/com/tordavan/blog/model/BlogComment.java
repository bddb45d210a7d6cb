/*
 * Serializable holder for one blog comment: an id, the author's name and avatar URL, the content,
 * the creation time and a client type, plus guest, hidden, title, site and user-id values. The
 * string fields start as empty strings, so they stay non-null unless a setter passes null. id,
 * userId and clientType default to 0 and both flags to false.
 */
package com.tordavan.blog.model;

import java.io.Serializable;

public class BlogComment implements Serializable {

    private long id;
    private String username = "";
    private String title = "";
    private String content = "";
    private String createdAt = "";
    private String site = "";
    private String avatarUrl = "";
    /**
     * guest, userId, title, hidden and site have setters but no getters in this class.
     */
    private boolean guest;
    private long userId;
    /**
     * Stored as a plain int with no range check.
     */
    private int clientType;
    private boolean hidden;

    public long getId() {
        return id;
    }

    public void setClientType(int clientType) {
        this.clientType = clientType;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setGuest(boolean guest) {
        this.guest = guest;
    }

    public String getUsername() {
        return username;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getClientType() {
        return clientType;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setSite(String site) {
        this.site = site;
    }
}
