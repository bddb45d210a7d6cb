package com.tordavan.blog.adapter.item;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches a comment row's child views in the row tag.
 */
final class CommentViewHolder {

	final CommentListAdapter owner;

	ImageView avatar;
	/** The avatar placeholder's size, read when the row was inflated. */
	int[] avatarSize;

	TextView screenName;

	TextView createdAt;

	TextView text;

	TextView source;

	TextView sourceBlog;

	CommentViewHolder(CommentListAdapter owner) {
		this.owner = owner;
	}

}
