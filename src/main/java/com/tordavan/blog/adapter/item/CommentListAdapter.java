/*
 * Builds comment rows for a list of comment summaries; each row shows the avatar, nickname, time
 * ago, plain-text comment body, source blog title and client label. Rows are recycled through a
 * CommentViewHolder kept in the row's tag, along with the avatar size measured once at inflation.
 * Clicking an avatar reads the comment stored in its tag and opens the user information screen for
 * that nickname. Formatting and image loading go through shared singletons fetched once in the
 * constructor.
 */
package com.tordavan.blog.adapter.item;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordavan.blog.R;
import com.tordavan.blog.UserInformationBody;
import com.tordavan.blog.adapter.ItemListAdapter;
import com.tordavan.blog.cache.ContentFormatter;
import com.tordavan.blog.cache.FadeVisibility;
import com.tordavan.blog.api.ImageLoader;
import com.tordavan.blog.model.BlogSummary;

import java.util.List;

public class CommentListAdapter extends ItemListAdapter implements View.OnClickListener {

	private final Resources resources;

	private final ImageLoader imageLoader;

	private final ContentFormatter formatter;

	private final FadeVisibility visibilityHelper;

	public CommentListAdapter(Context context, List items) {
		super(context, items);
		this.resources = context.getResources();
		this.imageLoader = ImageLoader.getInstance(context);
		this.formatter = ContentFormatter.getInstance(context);
		this.visibilityHelper = new FadeVisibility(context);
	}

	@Override
	public View getItemView(Context context, View convertView, int position, List items) {

		CommentViewHolder holder;

		// Avatar size comes from the placeholder background when a row is first inflated;
		// recycled rows keep it in their holder.
		int[] deminsions = new int[2];

		if (convertView == null) {

			convertView = LayoutInflater.from(context).inflate(R.layout.main_home_comment_item_layout, null);

			holder = new CommentViewHolder(this);

			holder.avatar = (ImageView) convertView.findViewById(R.id.comment_item_avatar);
			holder.screenName = (TextView) convertView.findViewById(R.id.comment_item_screenname);
			holder.createdAt = (TextView) convertView.findViewById(R.id.comment_item_createat);
			holder.text = (TextView) convertView.findViewById(R.id.comment_item_text);
			holder.sourceBlog = (TextView) convertView.findViewById(R.id.comment_item_sourceblog);
			holder.source = (TextView) convertView.findViewById(R.id.comment_item_source);

			Drawable fallbackDrawable = holder.avatar.getBackground();
			// The avatar placeholder's intrinsic size becomes the requested image size, e.g. a 48
			// by 48 background makes display() ask for 48 and 48.
			deminsions[0] = fallbackDrawable.getIntrinsicWidth();
			deminsions[1] = fallbackDrawable.getIntrinsicHeight();
			holder.avatarSize = deminsions;

			convertView.setTag(holder);

		} else {
			holder = (CommentViewHolder) convertView.getTag();
			deminsions = holder.avatarSize;
		}

		// The listener is set on every bind, while the tag is set only for BlogSummary items, so
		// onClick ignores avatars of other items.
		holder.avatar.setOnClickListener(this);

		Object object = items.get(position);

		if (object instanceof BlogSummary) {

			BlogSummary comment = (BlogSummary) object;

			holder.avatar.setTag(comment);

			String url = comment.getAvatarUrl();
			this.imageLoader.display(holder.avatar, url, deminsions[0], deminsions[1]);

			holder.screenName.setText(comment.getNickname());

			String createdAt = comment.getCreatedAt();
			holder.createdAt.setText(this.formatter.formatTimeAgo(createdAt));// 处理成前段时间

			String raw = comment.getContent();
			// 转为页面模板
			String html = this.formatter.wrapHtml(raw);
			// 获取文无标签文本
			String plainText = Html.fromHtml(html).toString();
			// The comment is wrapped as HTML and reduced to plain text by Html.fromHtml before
			// formatContent builds the displayed text, so markup tags in the content are not
			// shown.
			CharSequence content = this.formatter.formatContent(plainText);
			holder.text.setText(content);

			String sourceName = comment.getTitle();
			holder.sourceBlog.setText(sourceName);

			String sourceBrand = null;

			// getClientType() picks the client label: 0 hides it, 1 Android, 2 iPhone, anything
			// else keeps the current visibility and says Android.
			switch (comment.getClientType()) {
			case 0:
				// Type 0 hides the label view, though a label is still built and set on it below.
				this.visibilityHelper.hideView(holder.source, false);
				sourceBrand = "Android客户端";
				break;
			case 1:
				sourceBrand = "Android客户端";
				this.visibilityHelper.fadeIn(holder.source);
				break;
			case 2:
				sourceBrand = "iPhone客户端";
				this.visibilityHelper.fadeIn(holder.source);
				break;
			default:
				sourceBrand = "Android客户端";
				break;
			}

			// The client label is filled into the R.string.source template with String.format.
			String sourceText = String.format(this.resources.getString(R.string.source), sourceBrand);
			holder.source.setText(sourceText);

		}

		return convertView;

	}

	public void onClick(View view) {

		Object tag = view.getTag();

		// Only avatars tagged with a comment in getItemView lead anywhere; other clicks do
		// nothing.
		if (tag != null && tag instanceof BlogSummary) {

			BlogSummary comment = (BlogSummary) tag;

			Intent intent = new Intent(this.getContext(), UserInformationBody.class);
			intent.putExtra("SCREENNAME_KEY", comment.getNickname());

			this.getContext().startActivity(intent);

		}

	}

}
