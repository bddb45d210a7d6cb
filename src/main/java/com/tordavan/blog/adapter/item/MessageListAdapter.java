/*
 * Fills the three fixed rows of a message center list: comments, leave messages and good, each
 * chosen by position rather than by data entries. Each row gets an icon and a title, plus an
 * unread count from AppApiClient. The count is shown highlighted only when it is above zero. Rows
 * are reused through a MessageCenterViewHolder kept in the row tag.
 */
package com.tordavan.blog.adapter.item;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.tordavan.blog.R;
import com.tordavan.blog.adapter.ItemListAdapter;
import com.tordavan.blog.api.AppApiClient;
import com.tordavan.blog.cache.ContentFormatter;

import java.util.List;

/**
 * 消息中心Item具体信息加载的Adapter类。<br>
 * 
 * 
 */
public class MessageListAdapter extends ItemListAdapter {
	private final AppApiClient messageCounter;
	private final ContentFormatter textFormatter;

	public MessageListAdapter(Context context, List data) {
		super(context, data);
		textFormatter = ContentFormatter.getInstance(context);
		// One AppApiClient per adapter answers all three unread-count queries.
		messageCounter = new AppApiClient(context);
	}

	@Override
	public View getItemView(Context context, View convertView, int position,
			List data) {
		MessageCenterViewHolder holder;
		if (convertView == null) {
			View rowView = LayoutInflater.from(context).inflate(
					R.layout.main_message_item_layout, null);
			holder = new MessageCenterViewHolder(this);
			holder.name = (TextView) rowView
					.findViewById(R.id.message_item_name);
			holder.unreadCount = (TextView) rowView
					.findViewById(R.id.message_item_unreadcount);
			rowView.setTag(holder);
			convertView = rowView;
		} else {
			holder = (MessageCenterViewHolder) convertView.getTag();
		}
		// 读取未读消息数目
		String format = getContext().getResources().getString(
				R.string.unread_count);
		// 加载消息中心相关标签数据
		// A recycled row may hold an earlier count, so the label starts empty on every bind.
		holder.unreadCount.setText(null);
		// Position alone picks the row content, and data is never read; only positions 0 to 2 are
		// filled, and any other position only gets its count cleared.
		switch (position) {
		case 0:
			holder.name.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.tordavan_v1_0_messagescenter_comments, 0, 0, 0);
			holder.name.setText(R.string.comment);
			int commentCount = messageCounter.getCommentUnreadCount();
			// A zero or negative count leaves the label empty because of the clear above.
			if (commentCount > 0) {
				// For a count of 3, the unread_count format is filled with 3 and the number is
				// highlighted at size 15.
				SpannableString span = textFormatter.highlightNumbers(
						String.format(format, commentCount), 15);
				holder.unreadCount.setText(span);
			}
			break;

		case 1:
			holder.name.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.tordavan_v1_0_messagescenter_messagebox, 0, 0, 0);
			holder.name.setText(R.string.leave_msg);
			int messageCount = messageCounter.getMessageUnreadCount();
			if (messageCount > 0) {
				SpannableString span = textFormatter.highlightNumbers(
						String.format(format, messageCount), 15);
				holder.unreadCount.setText(span);
			}
			break;
		case 2:
			holder.name.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.tordavan_v1_0_messagescenter_good, 0, 0, 0);
			holder.name.setText(R.string.good);
			int goodsCount = messageCounter.getRecommentUnreadCount();
			if (goodsCount > 0) {
				SpannableString span = textFormatter.highlightNumbers(
						String.format(format, goodsCount), 15);
				holder.unreadCount.setText(span);
			}
			break;
		}
		return convertView;
	}

}
