package com.tordavan.blog.adapter.item;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * List数据表项Item控件集合类，所有控件目前设置为包级私有。
 * 
 */
final class BlogViewHolder {
	/**
	 * Caches the views of one home_item_layout row as its tag for BlogListAdapter.
	 */
	final BlogListAdapter adapter;

	BlogViewHolder(BlogListAdapter adapter) {
		this.adapter = adapter;
	}
	
	/**
	 * These fields are package-private so BlogListAdapter, in the same package, fills and reads
	 * them directly.
	 */
	ImageView avatar;
	/** The avatar placeholder's size, read when the row was inflated. */
	int[] avatarSize;
	TextView author;
	TextView createAt;
	TextView createAtYear;
	TextView topic; 
	TextView description;
}
