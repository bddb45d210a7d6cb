package com.tordavan.blog;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tordavan.blog.api.AppApiClient;
import com.tordavan.blog.api.BackgroundTask;
import com.tordavan.blog.cache.AppUtils;
import com.tordavan.blog.listener.HandlerBinder;
import com.tordavan.blog.listener.LoadListener;
import com.tordavan.blog.util.MessageUtil;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

/*
 * App start load body
 */
public class SplashActivity extends BaseActivity
		implements LoadListener, HandlerBinder {
	private AppUtils refreshTimeStore;
	private final BackgroundTask refreshState = new BackgroundTask();
	
	// open the home or login view by login state
	private void openHomeOrLogin() {
		Intent intent = new Intent();
		AppApiClient start_apiClient = new AppApiClient(SplashActivity.this);
		if (start_apiClient.isLogin()) {
			intent.setClass(SplashActivity.this, OverallViewBody.class);
		} else {
			intent.setClass(SplashActivity.this, LoginActivity.class);
		}

		startActivity(intent);
		SplashActivity.this.finish();
	}
	
	@Override
	public void bindHandler(Handler uiHandler) {
		Message msg = uiHandler.obtainMessage();
		Bundle bundle = msg.getData();

		AppApiClient refresh_apiClient = new AppApiClient(SplashActivity.this);
		msg.what = 1; // login start view, also after an error that sets no code of its own
		try {
			// start,need Refresh params 
			if (!refresh_apiClient.isInstallStarted()) { // install not yet recorded
				String deviceInfo = refreshTimeStore.getDeviceInfo()
						.getString("DEVICEID");
				//设置回执
				refresh_apiClient.submitInstall(deviceInfo);
			} else { // checkout network is available
				refresh_apiClient.isNetworkAvailable();
			}

			// check has login
			boolean isLogin = refresh_apiClient.isLogin();
			// Put in before any later call can throw, so the error branches can still read it and
			// report an expired login.
			bundle.putBoolean("is_login", isLogin);
			if (isLogin) { // send login on load message only
				refresh_apiClient.refreshUnreadCounts(); // check unread count

				msg.what = 2; // lead to the home view
			} else {
				// The update check runs only when logged out, and passes this package's own
				// versionCode.
				String updateUrl = refresh_apiClient
						.getUpdateUrl(getPackageManager()
								.getPackageInfo(getPackageName(), 0).versionCode);
				if (updateUrl != null) {
					bundle.putString("downloadUrl", updateUrl);
					msg.what = 0;
				} else {
					msg.what = 1; // login start view
				}

			}

		} catch (ClientProtocolException e) {
			bundle.putString("error_message", e.getMessage());
			msg.what = -1;
			e.printStackTrace();
		} catch (JSONException e) {
			msg.what = -2;
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		// Always sends a message, so the screen moves on even after an error.
		uiHandler.sendMessage(msg);
	}

	@Override
	public void dispatchMessage(Message msg) {
		Bundle bundle = msg.getData();

		switch (msg.what) {
			case 0 : // check new Version
				new AlertDialog.Builder(SplashActivity.this)
						.setTitle(R.string.blog_new_version_title)
						.setMessage(R.string.blog_new_version_download)
						.setPositiveButton(R.string.download,
								new DownloadDialogListener(SplashActivity.this,
										bundle))
						.setNegativeButton(R.string.cancel,
								new LoginDialogListener(SplashActivity.this))
						.show();
				break;
			case 2 : // lead to the home fragment
				Intent intent = new Intent();
				intent.setClass(SplashActivity.this, OverallViewBody.class);
				startActivity(intent);
				SplashActivity.this.finish();
				break;
			// Data errors and host errors fall through to the login screen; the expired notice is
			// shown only if the login check had already passed.
			case -2 : // json parms error,must lead to the login view
			case -1 : // web api host error
			case 1 : // lead to the login body
				boolean login_state = bundle.getBoolean("is_login", false);
				if (login_state) {
					MessageUtil.showToast(SplashActivity.this,
							R.string.login_stauts_expired);
				}
				Intent login_intent = new Intent();
				login_intent.setClass(SplashActivity.this, LoginActivity.class);
				startActivity(login_intent);
				SplashActivity.this.finish();
				break;
		}
	}

	@Override
	public void onLoadStart() { // start the account work
		refreshState.setCallback(null); // the start task's answer is dropped once routed here
		openHomeOrLogin();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_layout);
		refreshState.setCallback(this);
		refreshTimeStore = new AppUtils(SplashActivity.this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Guards against starting the task twice when onStart runs again while the first load is
		// still running.
		if (!refreshState.isRunning()) {
			refreshState.start();
		}
	}

}
