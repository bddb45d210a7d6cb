package com.tordavan.blog.adapter.item;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * HomeListAdapter's row views: the profile header uses avatar to description, the blog rows use
 * avatar, description and the last four fields.
 */
final class HomeViewHolder {
	final HomeListAdapter adapter;

	HomeViewHolder(HomeListAdapter adapter) {
		this.adapter = adapter;
	}

	ImageView avatar;
	/** The avatar placeholder's size, read when the row was inflated. */
	int[] avatarSize;
	ImageView gender;
	TextView screenName;
	TextView address;
	TextView blogCount;
	TextView friendsCount;
	TextView commentCount;
	TextView description;

	/**
	 * Only the blog rows use these last four fields; the profile header row leaves them unused.
	 */
	TextView author;
	TextView createdAt;
	TextView createdYear;
	TextView topic;
}
