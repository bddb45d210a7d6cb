/*
 * Builds a user's profile list: position 0 is a header for the BlogDetail passed to the
 * constructor, and each later position is one of that user's BlogItem entries. getItemViewType and
 * getViewTypeCount split rows into two types, so a recycled header only comes back for position 0
 * and a blog row only for later positions. getItemView relies on this when it casts the recycled
 * tag and reads the fields that its layout filled. Taps on the header buttons and counts, and on
 * blog avatars, all go to the OnItemClickListener as the tapped view. That view's tag is either
 * the profile's BlogDetail or the row's BlogItem.
 */
package com.tordavan.blog.adapter.item;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordavan.blog.R;
import com.tordavan.blog.adapter.ItemListAdapter;
import com.tordavan.blog.model.BlogDetail;
import com.tordavan.blog.model.BlogItem;
import com.tordavan.blog.listener.OnItemClickListener;
import com.tordavan.blog.api.ImageLoader;
import com.tordavan.blog.cache.ContentFormatter;
import com.tordavan.blog.cache.FadeVisibility;

import java.util.List;

/**
 * 个人主页用户具体信息和具体博客信息的Adapter
 * 
 */
public class UserInfoAdapter extends ItemListAdapter implements
		OnClickListener {
	private final ContentFormatter textFormatter;
	private final Resources resources;
	private final ImageLoader imageLoader;
	private final FadeVisibility visibilityHelper;
	/**
	 * Null until setOnItemClickListener is called; taps are dropped while it is null.
	 */
	private OnItemClickListener itemClickListener;
	private SharedPreferences preferences;
	/**
	 * Assigned by the public constructor after the private one runs. The header is left unbound
	 * while this is null, and every blog row takes its author name from here rather than from the
	 * BlogItem.
	 */
	private BlogDetail friend;

	public UserInfoAdapter(Context context, BlogDetail friend, List data) {
		// The private constructor sets up the shared helpers, then the profile is stored.
		this(context, data);
		this.friend = friend;
	}

	private UserInfoAdapter(Context context, List data) {
		super(context, data);
		textFormatter = ContentFormatter.getInstance(context);
		resources = context.getResources();
		imageLoader = ImageLoader.getInstance(context);
		visibilityHelper = new FadeVisibility(context);
		preferences = context.getSharedPreferences("LOCATION_INFO",
				Context.MODE_PRIVATE);
	}

	@Override
	public View getItemView(Context context, View convertView, int position,
			List data) {
		UserInfoViewHolder holder;
		// The layout chosen by position matches the view type that getItemViewType reports for it.
		int layoutId = R.layout.home_item_layout;
		if (position == 0) {
			layoutId = R.layout.main_userinfo_header_layout;
		}

		int[] wh = new int[2];
		// A recycled row already has the layout for its position's type, so only fresh rows choose
		// their fields by position.
		if (convertView == null) {
			View rowView = LayoutInflater.from(context).inflate(layoutId, null);
			holder = new UserInfoViewHolder(this);
			if (position == 0) {
				holder.avatar = (ImageView) rowView
						.findViewById(R.id.userinfo_useravatar);
				holder.gender = (ImageView) rowView
						.findViewById(R.id.userinfo_usergender);
				holder.screenName = (TextView) rowView
						.findViewById(R.id.userinfo_userscreenname);
				holder.address = (TextView) rowView
						.findViewById(R.id.userinfo_useraddress);
				holder.container = (LinearLayout) rowView
						.findViewById(R.id.m_linearlayout);
				holder.leaveMessageButton = (Button) rowView
						.findViewById(R.id.userinfo_leavemessage);
				holder.relationButton = (Button) rowView
						.findViewById(R.id.userinfo_relationship);
				holder.blogCount = (TextView) rowView
						.findViewById(R.id.userinfo_userblogcount);
				holder.friendsCount = (TextView) rowView
						.findViewById(R.id.userinfo_userfriendscount);
				holder.commentCount = (TextView) rowView
						.findViewById(R.id.userinfo_usercommentcount);
				holder.description = (TextView) rowView
						.findViewById(R.id.userinfo_userdescription);
			} else {
				holder.avatar = (ImageView) rowView
						.findViewById(R.id.home_listitem_avatar);
				holder.author = (TextView) rowView
						.findViewById(R.id.home_listitem_author);
				holder.createAt = (TextView) rowView
						.findViewById(R.id.home_listitem_createat);
				holder.createAtYear = (TextView) rowView
						.findViewById(R.id.home_listitem_createat_year);
				holder.topic = (TextView) rowView
						.findViewById(R.id.home_listitem_topic);
				holder.description = (TextView) rowView
						.findViewById(R.id.home_listitem_description);
			}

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
			holder = (UserInfoViewHolder) convertView.getTag();
			wh = holder.avatarSize;
		}

		// Position 0 is bound from the profile alone; data.get(0) is never read.
		if (position == 0) {
			bindUserInfo(holder, wh);
		} else {
			// 绑定头像点击事件
			holder.avatar.setOnClickListener(this);
			// 获取表项数据
			Object item = data.get(position);
			if (item != null && item instanceof BlogItem) {
				BlogItem blog = (BlogItem) item;
				int color = resources.getColor(R.color.black);
				// 绑定作者信息
				String name = friend.getNickname();
				// When the nickname is null, the author text keeps whatever the row showed before.
				if (name != null) {
					String author = String.format(
							resources.getString(R.string.msg_publish_blog),
							name);

					// 需要突出显示的内容<突出书信息为发布博客的人，颜色为默认统一颜色风格，字体大小为默认13>
					int start = 0;
					int end = name.length();
					SpannableString span = textFormatter.applySpan(author,
							start, end, color, 13, 0);
					holder.author.setText(span);
				}

				// 绑定time
				String createdAt = blog.getCreateAt();
				holder.createAt.setText(textFormatter.formatTimeAgo(createdAt));
				String yearValue = textFormatter.formatYearIfPast(createdAt);
				if (yearValue == null) {
					visibilityHelper.hideView(holder.createAtYear, false);

				} else {
					holder.createAtYear.setText(yearValue);
					visibilityHelper.show(holder.createAtYear);
				}
				// 绑定topic
				String content = "[" + blog.getTopic() + "]"
						+ blog.getDescription();

				// The span starts just past "[topic]", so only the description is styled.
				int start = String.valueOf(blog.getTopic()).length() + 2;
				int end = content.length();
				SpannableString span = textFormatter.applySpan(content, start,
						end, color, 16, 0);
				holder.topic.setText(span);

				// 绑定文本内容
				String text = blog.getText();
				String wrappedDescription = textFormatter.wrapHtml(text);
				holder.description.setText(Html.fromHtml(wrappedDescription));

				// 绑定头像
				holder.avatar.setTag(blog);
				String avatarUrl = blog.getProfileImageUrl();
				imageLoader.display(holder.avatar, avatarUrl, wh[0], wh[1]);
			}
		}
		return convertView;
	}

	private void bindUserInfo(UserInfoViewHolder holder, int[] wh) {
		if (friend != null) {
			// The saved id defaults to 0; when it equals the profile's id, the container is
			// hidden, otherwise it is shown.
			long userId = preferences.getLong("USERID", 0L);
			if (userId == friend.getId()) {
				visibilityHelper.hideView(holder.container, false);
			} else {
				visibilityHelper.show(holder.container);
			}
			// Each clickable header view carries the profile as its tag, so the forwarded view
			// identifies the user.
			holder.leaveMessageButton.setTag(friend);
			holder.leaveMessageButton.setOnClickListener(this);
			holder.relationButton.setTag(friend);
			holder.relationButton.setOnClickListener(this);

			holder.friendsCount.setTag(friend);
			holder.friendsCount.setOnClickListener(this);
			holder.commentCount.setTag(friend);
			holder.commentCount.setOnClickListener(this);

			// 绑定头像
			String avatarUrl = friend.getBigHeadImageUrl();
			imageLoader.display(holder.avatar, avatarUrl, wh[0], wh[1]);

			// 绑定性别
			char gender = friend.getGender();
			// 'm' and 'f' select an icon; any other value clears the image with resource 0.
			switch (gender) {
			case 'm':
				holder.gender.setImageResource(R.drawable.tordavan_v1_0_ic_boy);
				break;
			case 'f':
				holder.gender.setImageResource(R.drawable.tordavan_v1_0_ic_girl);
				break;
			default:
				holder.gender.setImageResource(0);
				break;
			}

			// 设置关注按钮
			boolean hasFollow = friend.isFollowed();
			if (hasFollow) {
				holder.relationButton.setText(R.string.cancel_friends);
			} else {
				holder.relationButton.setText(R.string.add_friends);
			}

			int color = resources.getColor(R.color.Honeydew);
			int style = 0;
			// 自定义字体
			Typeface face = Typeface.createFromAsset(getContext().getAssets(),
					"fonts/Huakang_Shoujinti.TTF");
			holder.screenName.setText(friend.getNickname());
			holder.address.setText(friend.getAddress());
			// 博客数
			String blogCount = String.format(
					resources.getString(R.string.blog_count),
					friend.getBlogCount());
			// Styling starts at index 2, so the first two characters stay plain; a 6-character
			// result gets color Honeydew, size 15 and style 0 over range 2..6.
			int onset = 2;
			int end = blogCount.length();
			SpannableString span = textFormatter.applySpan(blogCount, onset,
					end, color, 15, style);
			holder.blogCount.setText(span);
			holder.blogCount.setTypeface(face);

			// 好友数
			String friendsCount = String.format(
					resources.getString(R.string.friends_count),
					friend.getFriendCount());
			onset = 2;
			end = friendsCount.length();
			span = textFormatter.applySpan(friendsCount, onset, end, color, 15,
					style);
			holder.friendsCount.setText(span);
			holder.friendsCount.setTypeface(face);
			// 评论数
			String commentCount = String.format(
					resources.getString(R.string.comment_count),
					friend.getCommentCount());
			onset = 2;
			end = commentCount.length();
			span = textFormatter.applySpan(commentCount, onset, end, color, 15,
					style);
			holder.commentCount.setText(span);
			holder.commentCount.setTypeface(face);

			String description_format = resources
					.getString(R.string.description);
			String userDescription = friend.getDescription();
			// The description is formatted even when null, and String.format writes null as the
			// text "null".
			String description = String.format(description_format,
					friend.getDescription());
			// A missing description, the literal text "null" and blank text all hide the view; the
			// text is still set below.
			if (userDescription == null || userDescription.trim().equals("null")
					|| userDescription.trim().length() == 0) {
				visibilityHelper.hideView(holder.description, false);
			} else {
				visibilityHelper.show(holder.description);
			}
			String wrappedDescription = Html.fromHtml(description).toString();
			onset = 0;
			// Here only the first two characters are styled, using style 1 instead of 0.
			end = 2;
			span = textFormatter.applySpan(wrappedDescription, onset, end,
					color, 15, 1);
			holder.description.setText(span);
		}
	}

	public void setOnItemClickListener(OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	@Override
	public int getItemViewType(int position) {
		// 位置为第一个时，为个人具体信息
		if (position == 0) {
			// Type 1 is the header and 0 is a blog row; both must stay below the count of 2 from
			// getViewTypeCount.
			return 1;
		}
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		// 定义item视图项为2
		return 2;
	}

	@Override
	public void onClick(View v) {
		if (itemClickListener != null) {
			// The clicked view is passed through unchanged; its tag carries either the BlogDetail
			// or the BlogItem.
			itemClickListener.onItemClick(v);
		}

	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// A null observer is ignored instead of being passed to the superclass.
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}
}
