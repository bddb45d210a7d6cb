/*
 * Plain getter and setter holder with no logic, storing every value exactly as given. Nickname,
 * avatar URL, content, creation time and client type describe the comment, while title and
 * articleId point to its blog. articleId and guest have setters but no getters.
 */
package com.tordavan.blog.model;

import java.io.Serializable;

/**
 * One comment on a blog, with the blog's title and id; Serializable so it can be passed between
 * components.
 */
public class BlogSummary implements Serializable {

    private long id;
    /**
     * Unlike in BlogComment, these string fields have no initial value, so their getters return
     * null until they are set.
     */
    private String title;
    private long articleId;
    private String nickname;
    private String createdAt;
    private String avatarUrl;
    private String content;
    /**
     * An int with no range check, defaulting to 0.
     */
    private int clientType;
    private boolean guest;

    public long getId() {
        return id;
    }

    public void setClientType(int clientType) {
        this.clientType = clientType;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setGuest(boolean guest) {
        this.guest = guest;
    }

    public String getTitle() {
        return title;
    }

    public void setArticleId(long articleId) {
        this.articleId = articleId;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getNickname() {
        return nickname;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public int getClientType() {
        return clientType;
    }
}
