/*
 * Handles a choice from a two-entry dialog about one comment. Index 0 copies the comment's content
 * to the clipboard. Index 1 opens the comment edit screen with the comment attached.
 */
package com.tordavan.blog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.ClipboardManager;

import com.tordavan.blog.model.BlogSummary;

class CommentMenuListener implements DialogInterface.OnClickListener {

	final MessageCommentBody body;

	private final Object payload;

	CommentMenuListener(MessageCommentBody body, Object payload) {
		this.body = body;
		this.payload = payload;
	}

	public void onClick(DialogInterface dialog, int which) {

		// Any index other than 0 or 1 does nothing, and in both cases a payload that is not a
		// BlogSummary is ignored.
		switch (which) {

		case 0:// 复制文本
			if (this.payload != null && this.payload instanceof BlogSummary) {
				BlogSummary comment = (BlogSummary) this.payload;
				ClipboardManager clipboard = (ClipboardManager) this.body.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(comment.getContent());
			}
			break;

		case 1:// 打开评论编辑页
			if (this.payload != null && this.payload instanceof BlogSummary) {
				BlogSummary comment = (BlogSummary) this.payload;
				Intent intent = new Intent(this.body, CommentEditBody.class);
				intent.putExtra("COMMENT_KEY", comment);
				this.body.startActivity(intent);
			}
			break;

		}

	}

}
