/*
 * Serializable entry in a blog list: the blog's own fields (ids, creation time, text, description,
 * topic, counters, type, thumbnail) followed by the posting user's id, name, avatar URL and two
 * flags. HomeBlogDao fills it from HOME_TABLE column by column and writes it back through the same
 * columns. The exception is id, which has a setter but no getter, so the insert methods never copy
 * it.
 */
package com.tordavan.blog.model;

import java.io.Serializable;

public class BlogItem implements Serializable {

    /**
     * Set from the table's id column in cursorToBlog; nothing in this class reads it back out.
     */
    private int id; //数据库id
    /**
     * Kept as a long; HomeBlogDao stores it as a number and reads it back through getString and
     * Long.parseLong, so it survives the round trip only when the column holds digits.
     */
    private long blogId; //博客id
    /**
     * Kept as text; HomeBlogDao orders queries by this column in descending order, so rows are
     * ranked by string comparison, not by a parsed time.
     */
    private String createAt; //创建时间
    private String text; //内容
    private String description; //描述
    private String topic; //主题
    private int readerCount; //阅读数
    private int goodCount; //赞数
    private int commentCount; //评论数
    private String type; //类型
    private String thumbnailPic; //缩略图

    //用户信息
    private long userId; //用户ID
    private String screenName; //用户昵称
    private String profileImageUrl; //用户头像url
    /**
     * Both flags are saved as 1 or 0 (ISENCOMMENT, ISSPECIAL) and restored as true only for 1.
     */
    private boolean commentEnabled; //是否允许评论
    private boolean special; //是否特殊

    public long getBlogId() {
        return blogId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setBlogId(long blogId) {
        this.blogId = blogId;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setCommentEnabled(boolean commentEnabled) {
        this.commentEnabled = commentEnabled;
    }

    public String getTopic() {
        return topic;
    }

    public void setReaderCount(int readerCount) {
        this.readerCount = readerCount;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setCreateAt(String createAt) {
        this.createAt = createAt;
    }

    public void setSpecial(boolean special) {
        this.special = special;
    }

    public String getCreateAt() {
        return createAt;
    }

    public void setGoodCount(int goodCount) {
        this.goodCount = goodCount;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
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

    public int getReaderCount() {
        return readerCount;
    }

    public void setThumbnailPic(String thumbnailPic) {
        this.thumbnailPic = thumbnailPic;
    }

    public int getGoodCount() {
        return goodCount;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }

    public String getType() {
        return type;
    }

    public String getThumbnailPic() {
        return thumbnailPic;
    }

    public String getScreenName() {
        return screenName;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public boolean isCommentEnabled() {
        return commentEnabled;
    }

    public boolean isSpecial() {
        return special;
    }

    public long getUserId() {
        return userId;
    }
}
