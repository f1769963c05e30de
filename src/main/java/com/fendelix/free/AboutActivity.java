/*
 * Shows the app's about screen. onCreate passes the layout, the app-name title, an info icon and
 * the "FamilyName" extra to CustomActivity.onCreateCustom, and wires the views through init only
 * when that call returns true. init writes the installed version into the version label and makes
 * the share and rate images call the matching Utilities helpers. Each view is null-checked, so a
 * layout without one of them still loads.
 */
package com.fendelix.free;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class AboutActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean done = CustomActivity.onCreateCustom(this, R.layout.about,
				getResources().getString(R.string.app_name),
				R.drawable.ic_menu_info_details, getIntent().getStringExtra(
						"FamilyName"));
		if (done)
			init();
	}

	public void init() {
		// get the version name to set in the text view
		TextView tv = (TextView) findViewById(R.id.version_text);
		if (tv != null) {
			// Starts from the "unknown" string so the label still gets a value if the package
			// lookup throws NameNotFoundException; the exception is ignored and the fallback is
			// shown as "Version: " plus that string.
			String versionName = getString(R.string.unknown);
			try {
				versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
			tv.setText("Version: " + versionName);
		}

		// Events handlers
		// Share the app dialog
		ImageView ivShare = (ImageView) findViewById(R.id.share_app_image);
		if (ivShare != null) {
			ivShare.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Utilities.shareApp(AboutActivity.this);
				}
			});
		}
		// Rate the app dialog
		ImageView ivRate = (ImageView) findViewById(R.id.rate_app_image);
		if (ivRate != null) {
			ivRate.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Utilities.rateApp(AboutActivity.this);
				}
			});
		}
	}

}
