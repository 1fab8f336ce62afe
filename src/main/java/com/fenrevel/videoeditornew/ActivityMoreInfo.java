/*
 * Shows a fixed info layout and fills in the installed version name read from the package manager.
 */
package com.fenrevel.videoeditornew;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.bellatra.magicvfly.R;

/**
 * The app's name and version.
 */
public class ActivityMoreInfo extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_info);
        try {
            // Flag 0 asks for no extra package data. If the app's own package is not found, the
            // version text keeps its layout value.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.txtVersion)).setText("Version " + version);
        } catch (PackageManager.NameNotFoundException e) {
        }
    }
}
