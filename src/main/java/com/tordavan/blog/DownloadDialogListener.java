/*
 * Reacts to a dialog button on the splash screen by closing the dialog and handing the
 * "downloadUrl" string from the given extras to whatever app handles ACTION_VIEW for that URI.
 */
package com.tordavan.blog;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

class DownloadDialogListener implements DialogInterface.OnClickListener {

	final SplashActivity activity;

	private final Bundle extras;

	DownloadDialogListener(SplashActivity activity, Bundle extras) {
		this.activity = activity;
		this.extras = extras;
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		String url = this.extras.getString("downloadUrl");
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		this.activity.startActivity(intent);
	}

}
