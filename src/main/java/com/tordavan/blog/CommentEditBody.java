/*
 * Edits a reply to a comment and lets the user mix in smiley codes from a grid. Tapping send
 * stores the text on dataRequest, shows a dialog the user can't cancel, and starts the request.
 * bindHandler then replies through MessageApiClient to the BlogSummary passed as COMMENT_KEY and
 * reports a what code. dispatchMessage closes the dialog, shows a toast and finishes on success.
 * The smiley panel and the soft keyboard take turns, and BACK closes the panel before it leaves
 * the screen.
 */
package com.tordavan.blog;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.tordavan.blog.api.BackgroundTask;
import com.tordavan.blog.api.MessageApiClient;
import com.tordavan.blog.cache.ContentFormatter;
import com.tordavan.blog.cache.FadeVisibility;
import com.tordavan.blog.listener.HandlerBinder;
import com.tordavan.blog.model.BlogSummary;
import com.tordavan.blog.model.KeyValue;
import com.tordavan.blog.util.MessageUtil;

import java.io.Serializable;
import java.util.LinkedList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class CommentEditBody extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, HandlerBinder {

	private EditText inputEdit;
	private InputMethodManager inputMethodManager;
	/**
	 * These fields are not private, so classes in this package that are given this activity, such
	 * as SmileysTouchListener and SmileysLoadTask, can reach them.
	 */
	FadeVisibility viewStateHelper;
	Button deleteButton;
	Button textSwitchButton;
	GridView smileysGrid;
	private Dialog loadingDialog;
	/**
	 * onStart posts SmileysLoadTask only while this list is empty.
	 */
	final LinkedList smileys = new LinkedList();
	private final BackgroundTask dataRequest = new BackgroundTask();

	/**
	 * Looks up the views and wires their listeners.
	 */
	private void initViews() {
		this.inputEdit = ((EditText) findViewById(R.id.comment_edit_input));

		this.textSwitchButton = ((Button) findViewById(R.id.comment_edit_smileys_text));

		this.deleteButton = ((Button) findViewById(R.id.comment_edit_delete_smileys));

		this.smileysGrid = ((GridView) findViewById(R.id.comment_edit_smileys_panel));

		this.smileysGrid.setOnItemClickListener(this);

		this.inputEdit.setOnTouchListener(new SmileysTouchListener(this));
	}

	/**
	 * Deletes the character before the cursor, or a whole known smiley code, then re-renders the
	 * text and puts the cursor where the cut began. Example: "hi[abc]" with the cursor at 7:
	 * charAt(6) is ']', the last '[' before 7 is at 2, and the run is "[abc]" (length 5). If
	 * smileyMap has that key, delIndex becomes 2, chars 2 to 7 are cut, and "hi" remains with the
	 * cursor at 2.
	 */
	private void deleteBeforeCursor() {
		StringBuilder sb = new StringBuilder(
				this.inputEdit.getEditableText());
		int cursorPos = this.inputEdit.getSelectionEnd();
		// At the start of the text, delIndex and cursorPos are both 0, so the delete below removes
		// nothing.
		int delIndex = cursorPos > 0 ? cursorPos - 1 : 0;
		if (sb.length() > 0) {
			// a whole smiley code right before the cursor is deleted at once
			if (sb.charAt(delIndex) == ']') {
				String substring;
				substring = sb.substring(0, cursorPos);
				int posStart = substring.lastIndexOf("[");
				if (posStart >= 0) {
					substring = substring.substring(posStart, cursorPos);
					// A bracketed run that is not a key in smileyMap falls back to deleting just
					// the ']'.
					if (MessageUtil.smileyMap.containsKey(substring)) {
						delIndex = cursorPos - substring.length();
					}
				}
			}
			sb.delete(delIndex, cursorPos);
		}
		// The text is formatted again after the cut so smiley codes still render, and the
		// selection is then set back to delIndex.
		inputEdit.setText(ContentFormatter.getInstance(this).formatContent(
				sb.toString()));
		inputEdit.setSelection(delIndex);
	}

	@Override
	public void bindHandler(Handler handler) {
		Message message = handler.obtainMessage();
		Bundle bundle = message.getData();
		MessageApiClient messageApi = new MessageApiClient(this);
		int what = 0;
		boolean sent = false;
		try {
			// The comment being replied to comes from the launching intent; without it, what is 1
			// and nothing is sent.
			final Serializable commentSerial = getIntent()
					.getSerializableExtra("COMMENT_KEY");
			if (commentSerial != null) {
				BlogSummary blogsummary = (BlogSummary) commentSerial;

				long id = blogsummary.getId();
				// The text that onClick stored before starting the request.
				String content = this.dataRequest.getData().toString();

				sent = messageApi.replyComment(id, content);
				if (sent) {
					bundle.putString("content", content);
					what = 0;
				} else {
					// 1 means the server refused the reply: dispatchMessage only closes the dialog
					// and leaves the text for another try.
					what = 1;
				}
			} else {
				what = 1;
			}
		} catch (JSONException e) {
			what = -2;
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			what = -1;
			bundle.putString("error_message", e.getMessage());
			e.printStackTrace();
		}finally {
			message.what = what;
			handler.sendMessage(message);
		}
	}

	@Override
	public void dispatchMessage(Message message) {
		// Only the send branch of onClick starts dataRequest, and it creates this dialog first, so
		// the dialog exists here.
		this.loadingDialog.dismiss();
		Bundle bundle = message.getData();
		switch (message.what) {
		case -2:
			// A reply that could not be parsed is reported with the same server_request_time text.
			MessageUtil.showToast(this, R.string.server_request_time);
			break;
		case -1:
			MessageUtil.showToast(this, bundle.getString("error_message"));
			break;
		case 0:
			MessageUtil.showToast(this, R.string.send_success);
			finish();
			break;
		case 1:
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.comment_edit_smileys_text:
			// The button swaps between smiley panel and keyboard; its background changes to show
			// what the next tap brings up.
			if (this.viewStateHelper.isVisible(this.smileysGrid)) {
				this.viewStateHelper.fadeOut(this.smileysGrid, false);
				this.viewStateHelper.fadeOut(this.deleteButton, false);

				this.inputMethodManager.showSoftInput(this.inputEdit, 0);
				this.textSwitchButton
						.setBackgroundResource(R.drawable.v1_0_smileys_button_bg);
			} else {
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				this.viewStateHelper.fadeIn(this.smileysGrid);
				this.viewStateHelper.fadeIn(this.deleteButton);
				this.textSwitchButton
						.setBackgroundResource(R.drawable.v1_0_text_button_bg);
			}
			break;
		case R.id.comment_edit_delete_smileys:
			deleteBeforeCursor();
			break;
		case R.id.comment_edit_send:
			String commentText = this.inputEdit.getText().toString();
			// Empty text is refused before any dialog or request; text of only spaces passes this
			// check.
			if (commentText.length() <= 0) {
				MessageUtil.showToast(this, R.string.not_comment_text);
				return;
			}
			// A tap during a running send does nothing, so only one dialog and one request exist
			// at a time.
			if (!this.dataRequest.isRunning()) {
				this.dataRequest.setData(commentText);

				this.loadingDialog = new Dialog(this, R.style.LoadingDialog);
				this.loadingDialog.setContentView(R.layout.send_dialog_layout);
				TextView contentView = (TextView) this.loadingDialog
						.findViewById(R.id.send_request_message);
				contentView.setText(R.string.send_comment_progress);
				this.loadingDialog.setCancelable(false);
				this.loadingDialog.show();

				this.dataRequest.start();
			}
			break;
		case R.id.comment_edit_goback:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_comment_edit_layout);
		initViews();
		this.viewStateHelper = new FadeVisibility(this);
		this.inputMethodManager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
		this.dataRequest.setCallback(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Object obj = parent.getItemAtPosition(position);
		if ((obj instanceof KeyValue)) {
			Editable editable = this.inputEdit.getEditableText();
			// The smiley's code is turned into formatted text by highlightMentions and inserted at
			// the cursor. The pattern matches either [emot] digits [/emot] or a bracketed run of
			// CJK ideographs, word characters or hyphens.
			String key = ((KeyValue) obj).name;
			int cursorPos = this.inputEdit.getSelectionEnd();
			CharSequence spannable = ContentFormatter.getInstance(
					this).highlightMentions(key,
					"(\\[emot]\\d+\\[/emot])|(\\[[\\u4e00-\\u9fa5\\w\\-]+\\])");
			editable.insert(cursorPos, spannable);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		switch (keyCode) {
		// If the smiley panel is open, BACK closes it and the key is consumed, instead of leaving
		// the screen.
		case KeyEvent.KEYCODE_BACK:
			if (this.viewStateHelper.isVisible(this.smileysGrid)) {
				this.viewStateHelper.fadeOut(this.smileysGrid, false);
				this.viewStateHelper.fadeOut(this.deleteButton, false);
				this.textSwitchButton
						.setBackgroundResource(R.drawable.v1_0_smileys_button_bg);
				handled = true;
			} else {
				handled = super.onKeyDown(keyCode, event);
			}
			break;

		default:
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// new Handler() here uses the main looper, so the load runs after onStart returns. Once
		// smileys holds entries, coming back to the screen does not load them again.
		if (this.smileys.isEmpty()) {
			new Handler().post(new SmileysLoadTask(this));
		}
	}
}
