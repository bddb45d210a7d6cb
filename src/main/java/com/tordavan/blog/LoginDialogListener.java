/*
 * Closes the dialog, starts the login screen and then finishes the splash activity, so the back
 * button does not return to the splash.
 */
package com.tordavan.blog;

import android.content.DialogInterface;
import android.content.Intent;

class LoginDialogListener implements DialogInterface.OnClickListener {

	final SplashActivity activity;

	LoginDialogListener(SplashActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		Intent intent = new Intent();
		intent.setClass(this.activity, LoginActivity.class);
		this.activity.startActivity(intent);
		this.activity.finish();
	}

}
