/*
 * Binds BlogItem entries to list rows and reuses recycled rows through a BlogViewHolder stored as
 * the row's tag. Each bind fills the author line, the relative time and an optional year, a
 * "[topic]description" line, the HTML-rendered body text and the avatar image. The avatar is
 * loaded at the placeholder's intrinsic size, which is measured once when the row is inflated. The
 * avatar view carries the bound BlogItem as its tag, and onClick reads it back to open that
 * author's user information screen, but only when the saved login flag is set.
 */
package com.tordavan.blog.adapter.item;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordavan.blog.R;
import com.tordavan.blog.UserInformationBody;
import com.tordavan.blog.adapter.ItemListAdapter;
import com.tordavan.blog.model.BlogItem;
import com.tordavan.blog.api.ImageLoader;
import com.tordavan.blog.cache.ContentFormatter;
import com.tordavan.blog.cache.FadeVisibility;

import java.util.List;

/**
 * 博客数据加载Adapter类
 * 
 */
public class BlogListAdapter extends ItemListAdapter implements OnClickListener {
	private final ContentFormatter textFormatter;
	private final Resources resources;
	private final ImageLoader imageLoader;
	private final FadeVisibility visibilityHelper;

	/**
	 * The formatter, image loader and visibility helper are fetched once here and shared by every
	 * row bind.
	 */
	public BlogListAdapter(Context context, List data) {
		super(context, data);
		textFormatter = ContentFormatter.getInstance(context);
		resources = context.getResources();
		imageLoader = ImageLoader.getInstance(context);
		visibilityHelper = new FadeVisibility(context);
	}

	@Override
	public View getItemView(Context context, View convertView, int position,
			List data) {
		BlogViewHolder holder;
		int[] wh = new int[2];
		if (convertView == null) {
			holder = new BlogViewHolder(this);
			View rowView = LayoutInflater.from(context).inflate(
					R.layout.home_item_layout, null);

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
			rowView.setTag(holder);
			convertView = rowView;

			// The background's intrinsic size is read only for a freshly inflated row; recycled
			// rows reuse the stored array, so the loader always gets the same target size for a
			// given row.
			Drawable bg = holder.avatar.getBackground();
			int width = bg.getIntrinsicWidth();
			int height = bg.getIntrinsicHeight();
			wh[0] = width;
			wh[1] = height;
			holder.avatarSize = wh;
		} else {
			// UI空间已经加载,直接利用保存的对象
			holder = (BlogViewHolder) convertView.getTag();
			// The array is shared with the holder, so this row keeps the size measured at its
			// first inflation.
			wh = holder.avatarSize;
		}

		// 绑定表项数据
		Object item = data.get(position);
		// 只处理对象类型为BlogItem
		if (item != null && item instanceof BlogItem) {
			// Entries of any other type, and null entries, leave the recycled row's views as they
			// were, and the row is still returned.
			BlogItem blog = (BlogItem) item;
			// Tagging the avatar with this item lets the single shared onClick (this adapter) know
			// which blog's author was tapped.
			holder.avatar.setTag(blog);
			holder.avatar.setOnClickListener(this);

			String screenName = blog.getScreenName();
			String author = String.format(
					resources.getString(R.string.msg_publish_blog), screenName);

			// 需要突出显示的内容<突出书信息为发布博客的人，颜色为默认统一颜色风格，字体大小为默认13>
			int start = 0;
			// The styled span covers only the name. This lines up only if msg_publish_blog begins
			// with its placeholder. For example, the name "abc" styles the range 0..3.
			int end = screenName.length();
			int color = resources.getColor(R.color.black);
			SpannableString span = textFormatter.applySpan(author, start, end,
					color, 13, 0);
			holder.author.setText(span);

			// 绑定time
			String createdAt = blog.getCreateAt();
			holder.createAt.setText(textFormatter.formatTimeAgo(createdAt));
			// A null year hides the label, and a non-null year re-shows it, so a recycled row
			// never keeps the wrong visibility.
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
			// For example, "[java]intro" gives start 6 and end 11.
			start = String.valueOf(blog.getTopic()).length() + 2;
			end = content.length();
			span = textFormatter.applySpan(content, start, end, color, 16, 0);
			holder.topic.setText(span);

			// 绑定博客文本内容
			String text = blog.getText();
			String wrappedDescription = textFormatter.wrapHtml(text);
			// The wrapped text is parsed as HTML, so markup in the blog text is rendered rather
			// than shown literally.
			holder.description.setText(Html.fromHtml(wrappedDescription));
			// 绑定头像
			String avatarUrl = blog.getProfileImageUrl();
			imageLoader.display(holder.avatar, avatarUrl, wh[0], wh[1]);
		}
		return convertView;
	}

	@Override
	public void onClick(View v) {
		// Only views tagged with a BlogItem in getItemView can start navigation.
		Object tag = v.getTag();
		if (tag != null && tag instanceof BlogItem) {
			Context context = getContext();
			// 判断是否已经登陆，未登录时不打开用户信息页
			SharedPreferences preferences = context.getSharedPreferences(
					"LOCATION_INFO", Context.MODE_PRIVATE);
			// A missing "ISLOGIN" flag counts as logged out, so the tap does nothing.
			boolean isLoggedIn = preferences.getBoolean("ISLOGIN", false);
			if (isLoggedIn) {
				BlogItem blog = (BlogItem) tag;
				Intent intent = new Intent(context, UserInformationBody.class);
				// The target screen receives the author's user id under "USERID_KEY".
				intent.putExtra("USERID_KEY", blog.getUserId());
				context.startActivity(intent);
			}
		}
	}
}
