package com.tordavan.blog.model;

import java.io.Serializable;

public class BlogDetail implements Serializable {

    private long id;
    private String nickname;
    /**
     * Read through isFollowed rather than a get method.
     */
    private boolean followed;
    private String description;
    private String username;
    private String domain;
    private String headImageUrl;
    private String registerTime;
    private String site;
    /**
     * Held as a single char; the class does not limit which characters are allowed.
     */
    private char gender;
    /**
     * A second image URL, separate from headImageUrl; each has its own setter and getter, and
     * neither is derived from the other.
     */
    private String bigHeadImageUrl;
    /**
     * province, city, domain, messageCount and the setters paired with them have no getter in
     * this class.
     */
    private String province;
    private String address;
    private String city;

    /**
     * The counters are plain ints, so they default to 0, and negative or overflowing values pass
     * through unchanged.
     */
    private int friendCount;
    private int blogCount;
    private int messageCount;
    private int commentCount;
    private int visitCount;


    public long getId() {
        return id;
    }

    public void setGender(char gender) {
        this.gender = gender;
    }

    public void setVisitCount(int visitCount) {
        this.visitCount = visitCount;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }

    public int getVisitCount() {
        return visitCount;
    }

    public void setFriendCount(int friendCount) {
        this.friendCount = friendCount;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNickname() {
        return nickname;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public void setRegisterTime(String registerTime) {
        this.registerTime = registerTime;
    }

    public String getUsername() {
        return username;
    }

    public void setBlogCount(int blogCount) {
        this.blogCount = blogCount;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getFriendCount() {
        return friendCount;
    }

    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setHeadImageUrl(String headImageUrl) {
        this.headImageUrl = headImageUrl;
    }

    public int getBlogCount() {
        return blogCount;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getDescription() {
        return description;
    }

    public void setBigHeadImageUrl(String bigHeadImageUrl) {
        this.bigHeadImageUrl = bigHeadImageUrl;
    }

    public String getSite() {
        return site;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getHeadImageUrl() {
        return headImageUrl;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public char getGender() {
        return gender;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getBigHeadImageUrl() {
        return bigHeadImageUrl;
    }

    public boolean isFollowed() {
        return followed;
    }

    public String getAddress() {
        return address;
    }
}
