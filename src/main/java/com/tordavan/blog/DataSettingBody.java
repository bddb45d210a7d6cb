/*
 * Settings screen with navigation to the about and feedback screens, clearing of the cache, an
 * update check and logout. The update check starts updateTask with the installed versionCode.
 * bindHandler asks the server for a download URL, and dispatchMessage either opens that URL or
 * reports that no update exists or that there was an error. Logout asks for confirmation, then
 * logs out and finishes every activity kept in MessageUtil.activities.
 */
package com.tordavan.blog;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.tordavan.blog.api.AppApiClient;
import com.tordavan.blog.api.BackgroundTask;
import com.tordavan.blog.listener.HandlerBinder;
import com.tordavan.blog.util.MessageUtil;
import com.tordavan.blog.view.ConfirmDialog;

import java.io.File;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * 设置页面
 */
public class DataSettingBody extends BaseActivity implements View.OnClickListener,HandlerBinder {
	/**
	 * Its data slot holds the Integer versionCode that bindHandler reads back.
	 */
	private final BackgroundTask updateTask = new BackgroundTask();
	private ConfirmDialog exitDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_data_settings_layout);
		updateTask.setCallback(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.setting_goback: //返回
				finish();
				break;
				
			case R.id.setting_about:  //关于
				Intent about=new Intent(this, AboutActivity.class);
				this.startActivity(about);
				break;
				
			case R.id.setting_feedback: //意见反馈
				Intent intent=new Intent(this,DataFeedbackBody.class);
				this.startActivity(intent);
				break;
				
			case R.id.setting_clear_cache: //清除缓存
				File cacheDir = this.getCacheDir();
				File[] files =cacheDir.listFiles();
				// Only the direct entries of the cache directory are deleted; File.delete does not
				// remove a directory that still has contents.
				for (File file : files) {//循环删除目录文件
					file.delete();
				}
				// Also drops the WebView databases by these names.
				this.deleteDatabase("webview.db");
				this.deleteDatabase("webviewCache.db");
				break;
				
			case R.id.setting_check_update: //检查更新
				
				try {
					MessageUtil.showToast(this, R.string.blog_check_update_toast);
					PackageManager pm = this.getPackageManager();
					PackageInfo packageInfo = pm.getPackageInfo(this.getPackageName(), 0);
					int currentVersionCode =packageInfo.versionCode; //取得当前版本
					// The data is set even while a check is running, but a new check starts only
					// when none is.
					updateTask.setData(currentVersionCode); // 设置版本
					if (!updateTask.isRunning()) {
						updateTask.start();
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				break;
				
			case R.id.setting_exit_account: //退出该账号
				exitDialog = new ConfirmDialog(this, R.style.LoadingDialog);
				exitDialog.setOnDialogClickListener(this);
				exitDialog.show();
				break;
		}
	}
	
	@Override
	public void onDialogClick(View view) {
		switch (view.getId()) {
		case R.id.alert_checkok:
			if(exitDialog !=null) exitDialog.dismiss();
			AppApiClient appApiClient = new AppApiClient(this);
			appApiClient.logout(); //调用退出
			// Goes from the last entry to the first, so the newest screens finish first.
			for(int i = MessageUtil.activities.size()-1;i>=0;i--){
				Activity activity = MessageUtil.activities.get(i);
				activity.finish();
			}
			break;
			
		case R.id.alert_checkcancel:
			if(exitDialog !=null) exitDialog.dismiss();
			break;
		}
	}

	@Override
	public void bindHandler(Handler handler) {
		Message message = handler.obtainMessage();
		Bundle data = message.getData();
		AppApiClient appApiClient = new AppApiClient(this);
		try {
			// Unboxes the versionCode stored by onClick.
			int currentVersionCode = (Integer)updateTask.getData();
			// 用户检测服务器是否有更新
			String updateUrl = appApiClient.getUpdateUrl(currentVersionCode);
			// A null URL means the server reports no newer version.
			if (updateUrl != null) {
				message.what = 0;
				data.putString("downloadUrl", updateUrl);
			} else {
				message.what = 1; //没有更新版本
			}
		}catch (ClientProtocolException e) {
			message.what = -1;
			data.putString("error_message", e.getMessage());
			e.printStackTrace();
		}catch (JSONException e) {
			message.what = -2;
			e.printStackTrace();
		}
		handler.sendMessage(message);
	}

	@Override
	public void dispatchMessage(Message message) {
		Bundle data = message.getData();
		switch (message.what) {
		case 0:
			//发现更新
			MessageUtil.showToast(this, R.string.blog_new_version_title);
			String fileUrl = data.getString("downloadUrl");
			// ACTION_VIEW hands the URL to whichever app handles it, for example a browser that
			// downloads the package.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(fileUrl));
			startActivity(intent);
			break;
		case 1:
		// A reply that could not be parsed is reported the same way as no update.
		case -2:
			MessageUtil.showToast(this, R.string.blog_no_update_toast);
			break;
		case -1:
			MessageUtil.showToast(this, data.getString("error_message"));
			break;
		}
	}
}
