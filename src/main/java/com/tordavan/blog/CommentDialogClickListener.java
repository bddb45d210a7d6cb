/*
 * Handles the two items of a comment's dialog. Item 0 copies the comment's text to the clipboard
 * and shows a toast. Item 1 opens CommentEditBody with the comment passed under "COMMENT_KEY". Any
 * other index, or a comment that is not a BlogSummary, does nothing.
 */
package com.tordavan.blog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.ClipboardManager;

import com.tordavan.blog.util.MessageUtil;
import com.tordavan.blog.model.BlogSummary;

class CommentDialogClickListener implements DialogInterface.OnClickListener {

    final HomeCommentBody body;

    private final Object comment;

    CommentDialogClickListener(HomeCommentBody body, Object comment) {
        this.body = body;
        this.comment = comment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            // 复制帖子
            case 0:
                if (comment != null && comment instanceof BlogSummary) {
                    BlogSummary item = (BlogSummary) comment;

                    // The clipboard service comes from the owning screen, while the toast uses the
                    // application context.
                    ClipboardManager clipboard = (ClipboardManager) body.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(item.getContent());

                    MessageUtil.showToast(body.getApplicationContext(), R.string.copy_commenttext_ok);
                }
                break;

            // 评论帖子
            case 1:
                if (comment != null && comment instanceof BlogSummary) {
                    BlogSummary item = (BlogSummary) comment;
                    Intent intent = new Intent(body, CommentEditBody.class);
                    // putExtra accepts the BlogSummary here, so it travels as a Serializable or
                    // Parcelable extra.
                    intent.putExtra("COMMENT_KEY", item);
                    body.startActivity(intent);
                }
                break;
        }
    }
}
