/*
 * Lets the user write a titled message, with optional smileys, to the user passed in under
 * USERDATA_KEY. A smiley grid can be toggled in place of the soft keyboard. Its items are inserted
 * at the cursor, and a delete button removes either one character or a whole smiley token before
 * the cursor. Sending checks that the title and content are not empty, passes both through
 * submitter.setData to bindHandler for the network call, and dispatchMessage closes the progress
 * dialog and reports the result.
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
import com.tordavan.blog.model.BlogDetail;
import com.tordavan.blog.model.KeyValue;
import com.tordavan.blog.util.MessageUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * 编辑并发送留言
 */
public class DataLeaveMessageEditBody extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, HandlerBinder{

	private Dialog progressDialog;
	private InputMethodManager inputMethodManager;
	
	private EditText titleInput;
	private EditText contentInput;
	Button smileyToggleButton;
	Button deleteSmileyButton;
	GridView smileyPanel;
	
	/**
	 * Filled outside this class; onStart posts a load task only while it is still empty, so
	 * returning to the screen does not load again.
	 */
	final LinkedList smileys = new LinkedList();
	
	FadeVisibility smileyHelper;
	
	/**
	 * Carries the title and content map from onClick to bindHandler, and is guarded by isRunning
	 * against double sends.
	 */
	private final BackgroundTask submitter = new BackgroundTask();
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_data_edit_leavemessage_layout);
		this.initViews();
		smileyHelper = new FadeVisibility(this);
		inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		submitter.setCallback(this);
	}

	private void initViews() {
		titleInput = (EditText)findViewById(R.id.data_edit_leavemessage_title);
		contentInput = (EditText)findViewById(R.id.data_edit_leavemessage_input);
		smileyToggleButton = (Button)findViewById(R.id.data_edit_leavemessage_smileys_text);
		deleteSmileyButton = (Button)findViewById(R.id.data_edit_leavemessage_delete_smileys);
		smileyPanel = (GridView)findViewById(R.id.data_edit_leavemessage_smileys_panel);
		smileyPanel.setOnItemClickListener(this);
		// The touch listener receives this activity, so touches on the content field can act on
		// the smiley panel state kept here.
		contentInput.setOnTouchListener(new LeaveMessageTouchListener(this));
	}

	@Override
	protected void onStart() {
		super.onStart();
		if(smileys.isEmpty()){//加载张象表情图片
			// The Handler is created on the UI thread, so the loading runs there after onStart
			// returns.
			new Handler().post(new LeaveMessageSmileysLoadTask(this));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK: 
			// Back closes an open smiley panel first and consumes the key; only a second press
			// leaves the screen.
			if(smileyHelper.isVisible(smileyPanel)){
				smileyHelper.fadeOut(smileyPanel, false);
				smileyHelper.fadeOut(deleteSmileyButton, false);
				smileyToggleButton.setBackgroundResource(R.drawable.v1_0_smileys_button_bg);
				return true;
			}else{
				return super.onKeyDown(keyCode, event);
			}
		default: return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.data_edit_leavemessage_smileys_text:
			if(smileyHelper.isVisible(smileyPanel)){
				smileyHelper.fadeOut(smileyPanel, false);
				smileyHelper.fadeOut(deleteSmileyButton, false);
				// Closing the panel brings the keyboard back, so one of the two input modes is
				// always offered.
				inputMethodManager.showSoftInput(contentInput, 0);
				smileyToggleButton.setBackgroundResource(R.drawable.v1_0_smileys_button_bg);
			}else{
				//隐藏软键盘
	            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				//显示表情图
	            smileyHelper.fadeIn(smileyPanel);
				smileyHelper.fadeIn(deleteSmileyButton);
				smileyToggleButton.setBackgroundResource(R.drawable.v1_0_text_button_bg);
			}
			break;
			
		case R.id.data_edit_leavemessage_delete_smileys:
			this.deleteBeforeCursor();
			break;
			
		case R.id.data_edit_leavemessage_goback:
			finish();
			break;
			
		case R.id.data_edit_leavemessage_send:
			String title = titleInput.getText().toString();
			if(title.length() <= 0){
				MessageUtil.showToast(this, R.string.not_message_title);
				return;
			}
			
			String content = contentInput.getText().toString();
			if (content.length() <= 0) {
				MessageUtil.showToast(this, R.string.not_comment_text);
				return;
			}
			
			// A tap while a send is running does nothing, and the values typed then are not
			// queued.
			if(!submitter.isRunning()){
				HashMap data = new HashMap();
				data.put("title", title);
				data.put("content", content);
				submitter.setData(data);
				progressDialog = new Dialog(this, R.style.LoadingDialog);
				progressDialog.setContentView(R.layout.send_dialog_layout);
				TextView message = (TextView)progressDialog.findViewById(R.id.send_request_message);
				message.setText(R.string.send_leavemsg_progress);
				progressDialog.setCancelable(false);// 设置后不能用back键取消
				progressDialog.show();
				submitter.start();
			}
			break;
		}
	}

	/**
	 * 删除光标前的一个字符，光标前是完整表情时删除整个表情
	 */
	private void deleteBeforeCursor() {
		StringBuilder inputText = new StringBuilder(contentInput.getEditableText());
		int cursor = contentInput.getSelectionEnd();
		// Removes one character by default. For example, cursor 5 gives the range 4 to 5.
		int deleteStart = cursor > 0 ? cursor -1 : 0;
		if(inputText.length() > 0) {
			// When the cursor is at 0, deleteStart is also 0, so this looks at the first character even
			// though nothing lies before the cursor.
			if(']' == inputText.charAt(deleteStart)){
				String lastText = inputText.substring(0, cursor);
				int from = lastText.lastIndexOf("[");
				if(from >= 0) {
					lastText = lastText.substring(from, cursor);
					// Only a whole token found in the smiley map is removed at once; e.g. with
					// cursor 10 after a 4-char token, deleteStart becomes 6.
					if(MessageUtil.smileyMap.containsKey(lastText)) //判断最后内容是否存在于表情Map
						deleteStart = cursor - lastText.length();
				}
			}
			// When the text ends in ']' but the bracketed part is not a known smiley, only that
			// one character is removed.
			inputText.delete(deleteStart, cursor);
		}
		// The whole text is formatted again after the edit, so the remaining smiley tokens are
		// shown as before.
		contentInput.setText(ContentFormatter.getInstance(this).formatContent(inputText.toString()));
		// The cursor goes back to where the removed text started.
		contentInput.setSelection(deleteStart);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		Object item = parent.getItemAtPosition(position);
		if(item instanceof KeyValue){
			Editable inputText = contentInput.getEditableText();
			String value = ((KeyValue) item).name;
			// Matches either an [emot]digits[/emot] token or brackets around CJK, word or hyphen
			// characters.
			String patten = "(\\[emot]\\d+\\[/emot])|(\\[[\\u4e00-\\u9fa5\\w\\-]+\\])";
			ContentFormatter formatter = ContentFormatter.getInstance(this);
			CharSequence formatString = formatter.highlightMentions(value, patten);
			// The formatted smiley is inserted at the cursor end, or replaces nothing if there is
			// a selection.
			int start = contentInput.getSelectionEnd();
			inputText.insert(start, formatString);
		}
	}

	@Override
	public void bindHandler(Handler handler) {
		Message message = handler.obtainMessage();
		Bundle data = message.getData();
		MessageApiClient messageApiClient = new MessageApiClient(this);
		try {
			Serializable recipient = getIntent().getSerializableExtra("USERDATA_KEY");
			// Without a recipient no request is made, and the reply code is 1.
			if(recipient!=null){
				BlogDetail blogDetail = (BlogDetail)recipient;
				HashMap fields = (HashMap)submitter.getData();
				String title = (String)fields.get("title");
				String content = (String)fields.get("content");
				if(messageApiClient.sendMessage(blogDetail.getId(), title, content)) {
					data.putString("content", content);
					message.what = 0;
				}else {
					// Code 1 has no case in dispatchMessage, so only the dialog is dismissed and
					// the screen stays open.
					message.what = 1;
				}
			}else{
				message.what = 1;
			}
		} catch (JSONException e) {
			message.what = -2;
			e.printStackTrace();
		}catch (ClientProtocolException e) {
			message.what = -1;
			data.putString("error_message", e.getMessage());
			e.printStackTrace();
		} finally{
			// The finally block makes the message go out even after a caught exception has changed
			// what.
			handler.sendMessage(message);
		}
	}

	@Override
	public void dispatchMessage(Message message) {
		// Dismissed first for every code, since the dialog was shown just before submitter.start.
		progressDialog.dismiss();
		Bundle data = message.getData();
		switch (message.what) {
		case 0:
			MessageUtil.showToast(this, R.string.leavemsg_success);
			// Leaving the screen happens only when the server confirmed the send.
			finish();
			break;
		case -1:
			MessageUtil.showToast(this, data.getString("error_message"));
			break;
		case -2:
			MessageUtil.showToast(this, R.string.server_request_time);
			break;
		}	
	}
	
}
