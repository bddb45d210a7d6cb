/*
 * Builds the about screen in code: one centred TextView that shows the app name and then the
 * installed version name.
 */
package com.tordavan.blog;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 关于: the app's name and version, opened from the settings screen.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version is left empty so the screen still opens and
            // shows the app name.
            version = "";
        }
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText(getString(R.string.app_name) + " " + version);
        setContentView(text);
    }
}
