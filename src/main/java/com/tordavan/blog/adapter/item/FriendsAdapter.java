/*
 * Binds BlogDetail entries to rows that show an avatar, a nickname, a visit count and a follow or
 * unfollow button, reusing rows through a FriendsViewHolder kept in the row tag. The signed-in
 * user's id is read from the "LOCATION_INFO" preferences once, at construction. Each row's user is
 * compared with that id to decide whether the relation button appears. Button taps are not handled
 * here: onClick hands the tapped view, whose tag is that row's BlogDetail, to the listener set
 * through setOnItemClickListener.
 */
package com.tordavan.blog.adapter.item;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordavan.blog.R;
import com.tordavan.blog.adapter.ItemListAdapter;
import com.tordavan.blog.model.BlogDetail;
import com.tordavan.blog.listener.OnItemClickListener;
import com.tordavan.blog.api.ImageLoader;
import com.tordavan.blog.cache.ContentFormatter;
import com.tordavan.blog.cache.FadeVisibility;

import java.util.List;

public class FriendsAdapter extends ItemListAdapter implements OnClickListener {
	private final ImageLoader imageLoader;
	private final Resources resources;
	/**
	 * Read once; it is 0 when "USERID" is absent, and a change made after construction is not
	 * picked up by this adapter.
	 */
	private final long currentUserId;
	private final FadeVisibility visibilityHelper;
	/**
	 * Null until setOnItemClickListener is called; button taps are dropped while it is null.
	 */
	private OnItemClickListener itemClickListener;

	public FriendsAdapter(Context context, List data) {
		super(context, data);
		// 图片加载对象
		imageLoader = ImageLoader.getInstance(context);
		resources = context.getResources();
		SharedPreferences preference = context.getSharedPreferences(
				"LOCATION_INFO", Context.MODE_PRIVATE);
		currentUserId = preference
				.getLong("USERID", 0L);

		visibilityHelper = new FadeVisibility(context);
	}

	@Override
	public View getItemView(Context context, View convertView, int position,
			List data) {
		FriendsViewHolder holder;
		int[] wh = new int[2];
		if (convertView == null) {
			View rowView = LayoutInflater.from(context).inflate(
					R.layout.main_data_friends_item_layout, null);
			holder = new FriendsViewHolder(this);
			holder.avatar = (ImageView) rowView
					.findViewById(R.id.friends_item_avatar);
			// 获取头像宽高
			Drawable bg = holder.avatar.getBackground();
			int width = bg.getIntrinsicWidth();
			int height = bg.getIntrinsicHeight();
			wh[0] = width;
			wh[1] = height;
			holder.avatarSize = wh;

			holder.screenName = (TextView) rowView
					.findViewById(R.id.friends_item_screenname);
			holder.visitCount = (TextView) rowView
					.findViewById(R.id.friends_item_visitcount);
			holder.relationButton = (Button) rowView
					.findViewById(R.id.friends_item_relation);

			rowView.setTag(holder);
			convertView = rowView;
		} else {
			holder = (FriendsViewHolder) convertView.getTag();
			wh = holder.avatarSize;
		}

		// Set on every bind, recycled rows included; this adapter is the single listener for all
		// rows.
		holder.relationButton.setOnClickListener(this);

		Object item = data.get(position);
		// Any other entry type leaves the recycled row's content unchanged.
		if (item instanceof BlogDetail) {
			BlogDetail user = (BlogDetail) item;
			String avatarUrl = user.getHeadImageUrl();
			imageLoader.display(holder.avatar, avatarUrl, wh[0], wh[1]);
			holder.screenName.setText(user.getNickname());
			int visitCount = user.getVisitCount();

			String format = resources.getString(R.string.visitcount);
			String formatted = String.format(format, visitCount);
			// The number inside the formatted visit-count text is highlighted at text size 13.
			SpannableString span = ContentFormatter.getInstance(getContext())
					.highlightNumbers(formatted, 13);
			holder.visitCount.setText(span);

			boolean hasFollow = user.isFollowed();
			// The tag ties the button to this row's user, so the forwarded view tells the listener
			// who to follow or unfollow.
			holder.relationButton.setTag(user);
			// The signed-in user's own row hides the button. Other rows show either the unfollow
			// or the follow label and background, depending on isFollowed.
			if (user.getId() == currentUserId) {
				visibilityHelper.fadeOut(holder.relationButton, false);
			} else {
				visibilityHelper.fadeIn(holder.relationButton);
				if (hasFollow) {
					holder.relationButton.setText(R.string.cancel_friends);
					holder.relationButton
							.setBackgroundResource(R.drawable.v1_0_button_unattention_bg);
				} else {
					holder.relationButton.setText(R.string.add_friends);
					holder.relationButton
							.setBackgroundResource(R.drawable.v1_0_relation_button_bg);
				}
			}
		}
		return convertView;
	}

	public void setOnItemClickListener(OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	@Override
	public void onClick(View v) {
		if (itemClickListener != null) {
			// The clicked view itself is passed on; the receiver reads the user from its tag.
			itemClickListener.onItemClick(v);
		}

	}
}
