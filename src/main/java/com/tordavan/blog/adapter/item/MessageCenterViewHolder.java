/*
 * Holds the title and unread-count views for one message center row.
 */
package com.tordavan.blog.adapter.item;

import android.widget.TextView;

/**
 * List数据表项Item控件集合类，所有控件目前设置为包级私有。
 * 
 */
final class MessageCenterViewHolder {
	final MessageListAdapter adapter;
	MessageCenterViewHolder(MessageListAdapter adapter){
		this.adapter = adapter;
	}
	
	TextView name;
	TextView unreadCount;
}
