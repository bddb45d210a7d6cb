/*
 * Builds a user's home list. Position 0 is a profile header drawn from the BlogDetail given to the
 * constructor, and every later position is one of that user's blog entries. Two view types keep
 * header rows and entry rows from being recycled into each other. Each row caches its views and
 * measured avatar size in a HomeViewHolder stored in its tag. Clicks on the header counts and on
 * avatars go to the listener set by setItemClickListener, which is passed the clicked view. That
 * view's tag carries the user or the blog entry.
 */
package com.tordavan.blog.adapter.item;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordavan.blog.R;
import com.tordavan.blog.adapter.ItemListAdapter;
import com.tordavan.blog.api.ImageLoader;
import com.tordavan.blog.cache.ContentFormatter;
import com.tordavan.blog.cache.FadeVisibility;
import com.tordavan.blog.listener.OnItemClickListener;
import com.tordavan.blog.model.BlogDetail;
import com.tordavan.blog.model.BlogItem;

import java.util.List;

public class HomeListAdapter extends ItemListAdapter implements View.OnClickListener {

	private BlogDetail user;

	private OnItemClickListener listener;

	private final Resources resources;

	private final ImageLoader imageLoader;

	private final ContentFormatter formatter;

	private final FadeVisibility visibilityHelper;

	public HomeListAdapter(Context context, BlogDetail user, List items) {
		this(context, items);
		this.user = user;
	}

	private HomeListAdapter(Context context, List items) {
		super(context, items);
		this.formatter = ContentFormatter.getInstance(context);
		this.resources = context.getResources();
		this.imageLoader = ImageLoader.getInstance(context);
		this.visibilityHelper = new FadeVisibility(context);
	}

	public void setItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Binds the header only when a user is set; the friend and comment count views carry the user
	 * as their tag for the click listener.
	 */
	private void bindUserHeader(HomeViewHolder holder, int[] deminsions) {

		if (this.user != null) {

			holder.friendsCount.setTag(this.user);
			holder.friendsCount.setOnClickListener(this);

			holder.commentCount.setTag(this.user);
			holder.commentCount.setOnClickListener(this);

			String url = this.user.getBigHeadImageUrl();
			this.imageLoader.display(holder.avatar, url, deminsions[0], deminsions[1]);

			// Gender 'm' and 'f' pick the boy and girl icons; any other value clears the image
			// with resource id 0.
			switch (this.user.getGender()) {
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

			// 设置字体
			Typeface typeface = Typeface.createFromAsset(this.getContext().getAssets(), "fonts/Huakang_Shoujinti.TTF");

			String screenName = this.user.getNickname();
			holder.screenName.setText(screenName);// 用户名

			String address = this.user.getAddress();
			holder.address.setText(address);// 所在地

			// Each count is formatted into its template and styled by applySpan from index 2 to
			// the end of the text, e.g. a 7-character result gets the span over indices 2 to 7;
			// all three counts share the Honeydew color and size 15.
			String blogCountTemplate = String.format(this.resources.getString(R.string.blog_count), this.user.getBlogCount());
			int blogCountPos = blogCountTemplate.length();
			int blogCountColor = this.resources.getColor(R.color.Honeydew);
			holder.blogCount.setText(this.formatter.applySpan(blogCountTemplate, 2, blogCountPos, blogCountColor, 15, 0));
			holder.blogCount.setTypeface(typeface);// 日志数

			String friendsCountTemplate = String.format(this.resources.getString(R.string.friends_count), this.user.getFriendCount());
			int friendsCountPos = friendsCountTemplate.length();
			holder.friendsCount.setText(this.formatter.applySpan(friendsCountTemplate, 2, friendsCountPos, blogCountColor, 15, 0));
			holder.friendsCount.setTypeface(typeface); // 好友数

			String commentCountTemplate = String.format(this.resources.getString(R.string.comment_count), this.user.getCommentCount());
			int commentCountPos = commentCountTemplate.length();
			holder.commentCount.setText(this.formatter.applySpan(commentCountTemplate, 2, commentCountPos, blogCountColor, 15, 0));
			holder.commentCount.setTypeface(typeface); // 留言数

			String descriptionText = this.resources.getString(R.string.description);
			String userDescription = this.user.getDescription();

			String descriptionValue = String.format(descriptionText, this.user.getDescription());

			// A missing, blank or literal "null" description hides the view, but the formatted
			// template is still set on it below, with the span over its first two characters after
			// HTML tags are stripped.
			if (userDescription == null || userDescription.trim().equals("null") || userDescription.trim().length() == 0) {
				this.visibilityHelper.hideView(holder.description, false);
			} else {
				this.visibilityHelper.show(holder.description);
			}

			// 如果有此字段则显示
			holder.description.setText(this.formatter.applySpan(Html.fromHtml(descriptionValue).toString(), 0, 2, blogCountColor, 15, 1));

		}

	}

	@Override
	public View getItemView(Context context, View convertView, int position, List items) {

		// Header and entry rows use different layouts; getItemViewType keeps the ListView from
		// passing one kind as convertView for the other, so the holder read from the tag matches
		// the layout.
		int resource = position == 0 ? R.layout.main_data_header_layout : R.layout.home_item_layout;

		HomeViewHolder holder;

		int[] deminsions = new int[2];

		if (convertView == null) {

			convertView = LayoutInflater.from(context).inflate(resource, null);

			holder = new HomeViewHolder(this);

			if (position == 0) {

				holder.avatar = (ImageView) convertView.findViewById(R.id.data_useravatar);
				holder.gender = (ImageView) convertView.findViewById(R.id.data_usergender);
				holder.screenName = (TextView) convertView.findViewById(R.id.data_userscreenname);
				holder.address = (TextView) convertView.findViewById(R.id.data_useraddress);
				holder.blogCount = (TextView) convertView.findViewById(R.id.data_userblogcount);
				holder.friendsCount = (TextView) convertView.findViewById(R.id.data_userfriendscount);
				holder.commentCount = (TextView) convertView.findViewById(R.id.data_usercommentcount);
				holder.description = (TextView) convertView.findViewById(R.id.data_userdescription);

			} else {

				holder.avatar = (ImageView) convertView.findViewById(R.id.home_listitem_avatar);
				holder.author = (TextView) convertView.findViewById(R.id.home_listitem_author);
				holder.createdAt = (TextView) convertView.findViewById(R.id.home_listitem_createat);
				holder.createdYear = (TextView) convertView.findViewById(R.id.home_listitem_createat_year);
				holder.topic = (TextView) convertView.findViewById(R.id.home_listitem_topic);
				holder.description = (TextView) convertView.findViewById(R.id.home_listitem_description);

			}

			// The avatar size is measured on inflation; reused rows keep it in their holder.
			Drawable fallbackDrawable = holder.avatar.getBackground();
			// Both layouts need an avatar with a background drawable, since its intrinsic size
			// becomes the size requested from ImageLoader.
			deminsions[0] = fallbackDrawable.getIntrinsicWidth();
			deminsions[1] = fallbackDrawable.getIntrinsicHeight();
			holder.avatarSize = deminsions;

			convertView.setTag(holder);

		} else {
			holder = (HomeViewHolder) convertView.getTag();
			deminsions = holder.avatarSize;
		}

		holder.avatar.setOnClickListener(this);

		if (position == 0) {

			this.bindUserHeader(holder, deminsions);

		} else {

			// Entry rows read items at their own position, so the list item at index 0 belongs to
			// the header slot and is never read here.
			Object object = items.get(position);

			if (object != null && object instanceof BlogItem) {

				BlogItem blog = (BlogItem) object;
				
				int blackColor = this.resources.getColor(R.color.black);

				String userName = this.user.getNickname();

				if (userName != null) {
					// The span covers the first userName.length() characters of the formatted
					// message, e.g. indices 0 to 4 for a four-letter name, in black at size 13.
					String publishMessage = String.format(this.resources.getString(R.string.msg_publish_blog), userName);

					int messagePos = userName.length();

					holder.author.setText(this.formatter.applySpan(publishMessage, 0, messagePos, blackColor, 13, 0));
				}

				String createdAt = blog.getCreateAt();
				holder.createdAt.setText(this.formatter.formatTimeAgo(createdAt));// 处理成X时段前

				// A null result from formatYearIfPast hides the year line; any other value is
				// shown as given.
				String year = this.formatter.formatYearIfPast(createdAt);

				if (year == null) {
					this.visibilityHelper.hideView(holder.createdYear, false);
				} else {
					holder.createdYear.setText(year);
					this.visibilityHelper.show(holder.createdYear);
				}

				String topicTemplate = "[" + blog.getTopic() + "]" + blog.getDescription();
				// The style starts just past "[topic]"; e.g. "[a]bc" starts it at 3.
				int topicPos = String.valueOf(blog.getTopic()).length() + 2;
				int topicLength = topicTemplate.length();
				holder.topic.setText(this.formatter.applySpan(topicTemplate, topicPos, topicLength, blackColor, 16, 0));

				String raw = blog.getText();

				String html = this.formatter.wrapHtml(raw);

				// Unlike the comment list, the entry text keeps its HTML formatting as a Spanned
				// rather than being flattened to plain text.
				holder.description.setText(Html.fromHtml(html));// 处理内容

				holder.avatar.setTag(blog);

				String url = blog.getProfileImageUrl();
				this.imageLoader.display(holder.avatar, url, deminsions[0], deminsions[1]);

			}

		}

		return convertView;

	}

	@Override
	public int getItemViewType(int position) {
		// Header is type 1 and entries type 0; both must stay below the count of 2 returned by
		// getViewTypeCount.
		return position == 0 ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	public void onClick(View view) {
		// Without a listener clicks are dropped; the listener gets only the view and reads what it
		// needs from the tag.
		if (this.listener != null) {
			this.listener.onItemClick(view);
		}
	}

	// 忽略空的观察者
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// Observable.unregisterObserver throws IllegalArgumentException for null, so a null
		// observer returns quietly instead.
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}

}
