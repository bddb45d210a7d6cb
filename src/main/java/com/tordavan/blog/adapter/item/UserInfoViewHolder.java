/*
 * Holds the views for both row kinds of UserInfoAdapter. Header rows fill the fields from avatar
 * to description, and blog rows fill avatar, description and the fields from author on. Any field
 * that the row's layout does not assign stays null.
 */
package com.tordavan.blog.adapter.item;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * List数据表项Item控件集合类，所有控件目前设置为包级私有。
 * 
 */
final class UserInfoViewHolder {
	final UserInfoAdapter adapter;

	UserInfoViewHolder(UserInfoAdapter adapter) {
		this.adapter = adapter;
	}

	ImageView avatar;
	/** The avatar placeholder's size, read when the row was inflated. */
	int[] avatarSize;
	ImageView gender;
	TextView screenName;
	TextView address;
	LinearLayout container;
	Button leaveMessageButton;
	Button relationButton;
	TextView blogCount;
	TextView friendsCount;
	TextView commentCount;
	TextView description;

	/**
	 * Assigned only for blog rows; these stay null in a header holder.
	 */
	TextView author;
	TextView createAt;
	TextView createAtYear;
	TextView topic;
}
