/*
 * Collects a feedback form and sends it as one JSON string through UserApi.sendSuggestion. onClick
 * checks the content length and packs the contact, email, qq and content fields into a JSONObject.
 * It stores that object on dataRequest and starts the request behind a dialog the user can't
 * cancel. bindHandler reads the object back, sends it and sets a what code; dispatchMessage
 * dismisses the dialog, shows a toast and closes the screen on success.
 */
package com.tordavan.blog;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.tordavan.blog.api.BackgroundTask;
import com.tordavan.blog.api.UserApi;
import com.tordavan.blog.listener.HandlerBinder;
import com.tordavan.blog.util.MessageUtil;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class DataFeedbackBody extends BaseActivity implements View.OnClickListener,
		HandlerBinder {
	private EditText contactEdit;
	private EditText emailEdit;
	private EditText qqEdit;
	private EditText contentEdit;
	private Dialog loadingDialog;
	private final BackgroundTask dataRequest = new BackgroundTask();

	private void initViews() {
		this.contactEdit = ((EditText) findViewById(R.id.feedback_contact_input));
		this.emailEdit = ((EditText) findViewById(R.id.feedback_email_input));
		this.qqEdit = ((EditText) findViewById(R.id.feedback_qq_input));
		this.contentEdit = ((EditText) findViewById(R.id.feedback_contentedit_input));
	}

	@Override
	public void bindHandler(Handler handler) {
		// The object onClick stored on dataRequest just before start; bindHandler relies on that
		// order.
		JSONObject json = (JSONObject) this.dataRequest.getData();
		Message message = handler.obtainMessage();
		Bundle bundle = message.getData();
		UserApi userApi = new UserApi(this);
		int what = 0;
		boolean sent = false;
		try {
			sent = userApi.sendSuggestion(json.toString());
			if (sent) {
				bundle.putString("comment_text", json.toString());
				what = 0;
			} else {
				// 1 is a refused send: dispatchMessage only closes the dialog, so the form stays
				// filled for another try.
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
		this.loadingDialog.dismiss();
		Bundle bundle = message.getData();
		switch (message.what) {
		case -2:
			// -2, a reply that could not be parsed, is reported with the server_request_time text.
			MessageUtil.showToast(this, R.string.server_request_time);
			break;
		case -1:
			MessageUtil.showToast(this, bundle.getString("error_message"));
			break;
		case 0:
			MessageUtil.showToast(this, R.string.send_feedback_ok);
			finish();
			break;
		case 1:
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.feedback_edit_send:
			String contact = this.contactEdit.getText().toString();
			String email = this.emailEdit.getText().toString();
			String qq = this.qqEdit.getText().toString();
			String content = this.contentEdit.getText().toString();
			// The content needs at least 6 characters: an empty field and a 5-character one get
			// different toasts, while 6 passes. Contact, email and qq may stay empty.
			if (content.length() == 0) {
				MessageUtil.showToast(this, R.string.not_feedbackmsg);
			} else if (content.length() < 6) {
				MessageUtil.showToast(this, R.string.feedback_length_error);
			} else {
				try {
					JSONObject json = new JSONObject();
					json.put("contact", contact);
					json.put("email", email);
					json.put("qq", qq);
					json.put("content", content);
					// The running check sits inside the try, so a tap during a send builds the
					// object and then drops it without a toast.
					if (!this.dataRequest.isRunning()) {
						this.loadingDialog = new Dialog(this,
								R.style.LoadingDialog);
						this.loadingDialog
								.setContentView(R.layout.send_feedback_dialog_layout);
						this.loadingDialog.setCancelable(false);
						this.loadingDialog.show();

						this.dataRequest.setData(json);
						this.dataRequest.start();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		case R.id.feedback_edit_goback:
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_feedback_edit_layout);
		initViews();
		// The callback is set before any send can start the request.
		this.dataRequest.setCallback(this);
	}
}
