package com.tordavan.blog.adapter.item;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * List数据表项Item控件集合类，所有控件目前设置为包级私有。
 * 
 */
final class FriendsViewHolder {
	/**
	 * Caches one friends row's views as the row's tag, so findViewById runs only at inflation.
	 */
	final FriendsAdapter adapter;

	FriendsViewHolder(FriendsAdapter adapter) {
		this.adapter = adapter;
	}

	ImageView avatar;
	/** The avatar placeholder's size, read when the row was inflated. */
	int[] avatarSize;
	TextView screenName;
	TextView visitCount;
	Button relationButton;
}
