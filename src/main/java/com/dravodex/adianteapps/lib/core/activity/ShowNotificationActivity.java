/*
 * Shows a full-screen dialog with the host app's launcher icon, its app name and a text passed in
 * the "message" extra. onCreate reads the extra and looks up the icon and name by resource name in
 * the running package, then buildUi fills the show_notification layout from the three fields. The
 * OK button tries to open the package's StandaloneMainActivity through reflection and then closes
 * the dialog. Any failure while reading or building falls back to the generic error layout.
 */
package com.dravodex.adianteapps.lib.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.drawable.DrawableUtils;
import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.theme.StyleSheet;

public class ShowNotificationActivity extends Activity {

	/**
	 * Filled in by onCreate before it calls buildUi; the empty defaults only show if buildUi runs
	 * first.
	 */
	Drawable appIcon = null;
	String appTitle = "";
	String message = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// the configuration needs the application context before being used
		Configuration.setContext(getApplicationContext());
		try {
			// Without a message there is nothing to show, so the activity closes at once instead
			// of showing an empty dialog.
			if ((getIntent() == null) || (getIntent().getExtras() == null) || (getIntent().getExtras().getString("message") == null)) {
				finish();
				return;
			}
			message = getIntent().getExtras().getString("message");
			// Resources are looked up by name in the running package, so the host app must define
			// app_name and ic_launcher; a missing one makes the lookup throw and the catch shows
			// the error layout.
			appTitle = getResources().getText(getResources().getIdentifier("app_name", "string", getPackageName())).toString();
			appIcon = getResources().getDrawable(getResources().getIdentifier("ic_launcher", "drawable", getPackageName()));
			buildUi();
		}
		catch (Throwable e) {
			Log.e("AdianteApps", "Error creating module activity", e);
			setContentView(R.layout.error_generic);
		}
	}

	public void buildUi() {
		setContentView(R.layout.show_notification);

		LinearLayout mainContainer = (LinearLayout) findViewById(R.id.show_notification_main_container);
		// Alpha 200 of 255 darkens the screen behind the white message box while still letting it
		// show through.
		mainContainer.setBackgroundColor(Color.argb(200, 0, 0, 0));

		LinearLayout messageContainer = (LinearLayout) findViewById(R.id.show_notification_message_container);
		DrawableUtils.setViewBackgroundDrawable(messageContainer, StyleSheet.roundedCornersDrawable(Color.WHITE, 10));

		ImageView appIconImage = (ImageView) findViewById(R.id.show_notification_icon_image);
		appIconImage.setImageDrawable(appIcon);

		TextView appTitleView = (TextView) findViewById(R.id.show_notification_app_title);
		appTitleView.setTextColor(Color.argb(255, 40, 40, 40));
		appTitleView.setText(appTitle);

		TextView messageView = (TextView) findViewById(R.id.show_notification_message);
		messageView.setTextColor(Color.argb(255, 80, 80, 80));
		messageView.setText(message);

		Button okButton = (Button) findViewById(R.id.show_notification_ok_button);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// we avoid a static reference to a dependent class
				
				// get launcher activity (it may or may not exist)
				String launcherActivityClassName = getPackageName() + ".StandaloneMainActivity";
				Class<? extends StandaloneLaunchAppActivity> launcherActivityClass = null;
				try {
					// The class is resolved only when the button is clicked; if it is absent, the
					// failure is logged and the button just closes the dialog.
					launcherActivityClass = Class.forName(launcherActivityClassName).asSubclass(StandaloneLaunchAppActivity.class);
				}
				catch (ClassNotFoundException e) {
					Log.e("AdianteApps", "Could NOT find class with qualified name: " + launcherActivityClassName);
				}
				if (launcherActivityClass != null) {
					Intent intent = new Intent(ShowNotificationActivity.this, launcherActivityClass);
					startActivity(intent);
				}
				// Finishing happens whether or not a launcher activity was started, so the dialog
				// never stays behind it.
				finish();
			}
		});
		StyleSheet.configureRoundedCornersButton(okButton, Color.parseColor("#FF888888"), Color.BLACK);
		okButton.setTextColor(Color.WHITE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Finishing on pause means the dialog shows once: switching away, or starting the launcher
		// from the OK button, removes it for good.
		finish();
	}

}
