/*
 * Binds BlogComment entries to message rows showing an avatar, a user name, a relative time,
 * formatted content and a label naming the posting client. Rows are reused through a
 * LeaveMessageViewHolder kept in the row tag. The holder also stores the avatar placeholder size
 * measured at first inflation. Comment content goes through Html.fromHtml and is reduced to plain
 * text before the formatter builds the displayed text.
 */
package com.tordavan.blog.adapter.item;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordavan.blog.R;
import com.tordavan.blog.adapter.ItemListAdapter;
import com.tordavan.blog.model.BlogComment;
import com.tordavan.blog.api.ImageLoader;
import com.tordavan.blog.cache.ContentFormatter;
import com.tordavan.blog.cache.FadeVisibility;

import java.util.List;

/**
 * 
 * 留言数据加载Adapter类
 * 
 * 
 */
public class LeaveAdapter extends ItemListAdapter {
	private final ImageLoader imageLoader;
	private final ContentFormatter textFormatter;
	private final FadeVisibility visibilityHelper;
	private final Resources resources;

	public LeaveAdapter(Context context, List data) {
		super(context, data);
		imageLoader = ImageLoader.getInstance(context);
		textFormatter = ContentFormatter.getInstance(context);
		visibilityHelper = new FadeVisibility(context);
		resources = context.getResources();
	}

	@Override
	public View getItemView(Context context, View convertView, int position,
			List data) {
		LeaveMessageViewHolder holder;
		int[] wh = new int[2];

		if (convertView == null) {
			View rowView = LayoutInflater.from(context).inflate(
					R.layout.main_leavemessage_item_layout, null);
			holder = new LeaveMessageViewHolder(this);
			holder.avatar = (ImageView) rowView
					.findViewById(R.id.leavemessage_item_avatar);
			holder.screenName = (TextView) rowView
					.findViewById(R.id.leavemessage_item_screenname);
			holder.createAt = (TextView) rowView
					.findViewById(R.id.leavemessage_item_createat);
			holder.text = (TextView) rowView
					.findViewById(R.id.leavemessage_item_text);
			holder.source = (TextView) rowView
					.findViewById(R.id.leavemessage_item_source);
			// 获取头像宽高
			Drawable bg = holder.avatar.getBackground();
			int width = bg.getIntrinsicWidth();
			int height = bg.getIntrinsicHeight();
			wh[0] = width;
			wh[1] = height;
			holder.avatarSize = wh;
			rowView.setTag(holder);
			convertView = rowView;
		} else {
			holder = (LeaveMessageViewHolder) convertView.getTag();
			wh = holder.avatarSize;
		}

		// 数据绑定
		Object item = data.get(position);
		// Entries that are not BlogComment leave the recycled row unchanged.
		if (item instanceof BlogComment) {
			BlogComment comment = (BlogComment) item;
			// 绑定头像
			String avatarUrl = comment.getAvatarUrl();
			imageLoader.display(holder.avatar, avatarUrl, wh[0], wh[1]);

			// 绑定名称
			holder.screenName.setText(comment.getUsername());
			// 绑定创建留言时间
			String createAt = comment.getCreatedAt();
			holder.createAt.setText(textFormatter.formatTimeAgo(createAt));
			// 绑定留言内容
			String text = Html.fromHtml(comment.getContent()).toString();
			CharSequence formatedString = textFormatter.formatContent(text);
			holder.text.setText(formatedString);
			// 留言来源客户端
			int clientCode = comment.getClientType();
			// The default label, kept for any client code not matched below.
			String client = "Android客户端";
			// Code 0 fades the source view out, and codes 1 and 2 pick a label and fade the view
			// in. Any other code keeps the default label and leaves visibility as it was. The text
			// is set after the switch in every case, even when the view is hidden.
			switch (clientCode) {
			case 0:
				visibilityHelper.fadeOut(holder.source, false);
				break;
			case 1:
				client = "Android客户端";
				visibilityHelper.fadeIn(holder.source);
				break;
			case 2:
				client = "iPhone客户端";
				visibilityHelper.fadeIn(holder.source);
				break;
			}
			String format = resources.getString(R.string.source);
			String source = String.format(format, client);
			holder.source.setText(source);
		}
		return convertView;
	}
}
