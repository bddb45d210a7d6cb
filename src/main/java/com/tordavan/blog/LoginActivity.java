/*
 * Signs a user in. onClick checks the two fields, and validateInput stores them in the
 * BackgroundTask. bindHandler then sends the username with an MD5 hash of the password to ssoLogin
 * and fetches the user's details on success. dispatchMessage closes the waiting dialog and either
 * shows the error for the returned code or opens the next screen and finishes this one.
 */
package com.tordavan.blog;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tordavan.blog.api.AppApiClient;
import com.tordavan.blog.api.BackgroundTask;
import com.tordavan.blog.cache.AppUtils;
import com.tordavan.blog.cache.FadeVisibility;
import com.tordavan.blog.listener.HandlerBinder;
import com.tordavan.blog.model.BlogDetail;
import com.tordavan.blog.util.MessageUtil;

import java.io.IOException;
import java.io.Serializable;

import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParserException;

public class LoginActivity extends BaseActivity implements View.OnClickListener,HandlerBinder {
    private EditText usernameEdit,passwordEdit ;
    private Dialog loadingDialog ; //登录执行等待
	private FadeVisibility fadeHelper;
	private TextView errorView ;
	private final BackgroundTask dataTask = new BackgroundTask();
	
	private void initViews(){
		//初始化各控件
		usernameEdit = (EditText) findViewById(R.id.login_username);
		passwordEdit = (EditText) findViewById(R.id.login_password);
		errorView = (TextView) findViewById(R.id.login_errormsg);		
	}
	
	/**
	 * Returns 0 when both fields have text, -1 for a blank username and -2 for a blank password.
	 * Whitespace-only counts as blank, and the username is checked first. The fields go to the
	 * task even when the check fails and are replaced on the next tap.
	 */
	private int validateInput(){
		int result = 0;
		String username = usernameEdit.getText().toString();
		String password = passwordEdit.getText().toString();
		String[] data={username, password};
		dataTask.setData(data);
		if(username.trim().equals("")) result = -1;
		else if(password.trim().equals("")) result = -2;
		return result;
	}
	
	@Override
	public void bindHandler(Handler handler) {
		Message localMessage = handler.obtainMessage();
		Bundle localBundle = localMessage.getData();
		String[] data=(String[]) dataTask.getData();
		AppApiClient forumApi = new AppApiClient(LoginActivity.this);
		try {   
			// The hash is lowercased for the login call but stored through setPassword as md5
			// returns it.
			String username = data[0],
			password = AppUtils.md5(data[1]);
			int loginResult = forumApi.ssoLogin(username,password.toLowerCase());
		    // A login_result of 1 means accepted. Only then are the credentials stored and the
		    // user fetched, and the login flag is set only if that fetch returns a user.
		    if(loginResult == 1){
		    	forumApi.setUsername(username);
		    	forumApi.setPassword(password);
		    	BlogDetail user = forumApi.fetchUser();
		    	if(user != null)forumApi.setLogin(true);
		    	localBundle.putSerializable("user_info",user);
		    }
		    localBundle.putInt("login_result",loginResult);
			// A what of 0 only says the call completed; the server's verdict is in login_result,
			// which dispatchMessage switches on.
			localMessage.what = 0;
		} catch (ClientProtocolException e) {
			if(e!=null){
			localBundle.putString("error_message", e.getMessage());
			localMessage.what = -1;
			e.printStackTrace();}
		} catch (IOException e) {
			if(e!=null){
			// IOException and XmlPullParserException both map to -2, which dispatchMessage shows
			// as a request-time toast.
			localMessage.what = -2;
			e.printStackTrace();}
		} catch (XmlPullParserException e) {
			if(e!=null){
			localMessage.what = -2;
			e.printStackTrace();}
		}
		handler.sendMessage(localMessage);
	}
	
	@Override
	public void dispatchMessage(Message msg) {
		loadingDialog.dismiss();
		Bundle data = msg.getData();
		switch(msg.what){
		case 0:
			int result = data.getInt("login_result");
			switch(result){
				case 0:
					errorView.setText(R.string.login_password_errormsg);
					// The error text stays visible for 9000 ms, nine seconds.
					fadeHelper.showFor(errorView, 9000L);
				break;
				case -1:
					errorView.setText(data.getString("error_message"));
					fadeHelper.showFor(errorView, 9000L);
				break;
				case -2:
					errorView.setText(R.string.login_username_errormsg);
					fadeHelper.showFor(errorView, 9000L);
				break;
				case 1:
					Serializable userInfo = data.getSerializable("user_info");
					// A login accepted without user details counts as a failure here.
					if(userInfo==null) MessageUtil.showToast(this, R.string.login_failure);
					else{
					MessageUtil.showToast(this, R.string.login_success);
					Intent intent = new Intent();
								
				    // isExecution, from the base activity, decides between the overview screen and
				    // the guide; finish then closes the login screen.
				    if(isExecution())intent.setClass(this,OverallViewBody.class);	
				    else intent.setClass(this,BaseGuideActivity.class);
				    startActivity(intent);
						finish();	
					}
				break;
			}
			break;
		case -1:
			errorView.setText(data.getString("error_message"));
			fadeHelper.showFor(errorView, 9000L);
		break;
		case -2:
			MessageUtil.showToast(this, R.string.server_request_time);
		break;
		default:
		break;
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.login://登录
			int result = validateInput();
			switch(result){
			case 0:
				// The dialog is shown before the task starts and is dismissed in dispatchMessage.
				loadingDialog.show();
				if(!dataTask.isRunning())dataTask.start();
				break;
			case -1:			
				MessageUtil.showToast(this, R.string.login_username_isnull);
				break;
			case -2:
				MessageUtil.showToast(this, R.string.login_password_isnull);
				break;
			}
			break;
		case R.id.login_newregister:////新用户注册
	    	Intent intent_register=new Intent(Intent.ACTION_VIEW);
			// Opens the registration page in whatever app handles the view intent.
			intent_register.setData(Uri.parse("http://portal.school-portal.example/activate/selectUserType.action"));
			startActivity(intent_register);
			break;
		case R.id.login_link_look://随便看看
			Intent intent_look=new Intent(LoginActivity.this,BaseLinklookaroundBody.class);
			startActivity(intent_look);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
		initViews();
		// The dialog is built once here and reused for each attempt. The user cannot cancel it, so
		// only dispatchMessage closes it.
		loadingDialog = new Dialog(LoginActivity.this, R.style.LoadingDialog);
		loadingDialog.setContentView(R.layout.login_dialog_layout);
		loadingDialog.setCancelable(false);
		dataTask.setCallback(this);
		fadeHelper= new FadeVisibility(this);
	}
}
