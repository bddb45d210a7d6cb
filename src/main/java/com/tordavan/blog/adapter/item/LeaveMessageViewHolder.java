package com.tordavan.blog.adapter.item;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * List数据表项Item控件集合类，所有控件目前设置为包级私有。
 * 
 */
final class LeaveMessageViewHolder {
	/**
	 * Caches the views of one leave-message row as its tag.
	 */
	final LeaveAdapter adapter;
	LeaveMessageViewHolder(LeaveAdapter adapter){
		this.adapter = adapter;
	}
	
	ImageView avatar;
	/** The avatar placeholder's size, read when the row was inflated. */
	int[] avatarSize;
	TextView screenName;
	TextView createAt;
	TextView text;
	TextView source;
}
