/*
 * Builds a scrolling detail screen once in the constructor and fills it through setters. A
 * location section with address, distance and two buttons stays hidden until setLocation is
 * called, so an event without coordinates shows only title, date and description. The distance
 * text and the Take me there click both read the user's position through getLastKnownUserLocation,
 * each at its own moment. Clicks go to the listener passed to the constructor.
 */
package com.dravodex.adianteapps.lib.core.view;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.helper.DateUtil;
import com.dravodex.adianteapps.lib.core.helper.LocationUtil;
import com.dravodex.adianteapps.lib.core.model.AppModule;
import com.dravodex.adianteapps.lib.core.theme.DynamicTheme;

import java.util.Date;

/**
 * Details of an event: title, date, location (address, distance from the user, Map and Take me
 * there buttons) and description.
 */
public class LocationEventDetailsView extends ScrollView {

	public interface LocationEventDetailsViewListener {

		public void onChildAppModuleClicked(AppModule appModule);

		public void onMapButtonClicked();

		/**
		 * latestUserLocation is null when the user's location is not known.
		 */
		public void onTakeMeThereButtonClicked(Location latestUserLocation);
	}

	private LocationEventDetailsViewListener listener;
	private LinearLayout contentLayout;
	private TextView titleView;
	private TextView datetimeView;
	private LinearLayout locationLayout;
	private TextView addressView;
	private TextView distanceView;
	private TextView descriptionView;

	public LocationEventDetailsView(Context context, LocationEventDetailsViewListener listener) {
		super(context);
		this.listener = listener;
		buildUi();
	}

	private void buildUi() {
		// A ScrollView takes one direct child, so every row goes into this vertical layout.
		contentLayout = new LinearLayout(getContext());
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		int padding = Configuration.fromDipToPixels(10);
		contentLayout.setPadding(padding, padding, padding, padding);
		addView(contentLayout);

		titleView = addTextView(contentLayout, ".title", Color.BLACK, 20);
		datetimeView = addTextView(contentLayout, ".text", Color.GRAY, 14);

		locationLayout = new LinearLayout(getContext());
		locationLayout.setOrientation(LinearLayout.VERTICAL);
		// Hidden until setLocation; nothing else makes it visible.
		locationLayout.setVisibility(View.GONE);
		contentLayout.addView(locationLayout);
		addressView = addTextView(locationLayout, ".text", Color.GRAY, 14);
		distanceView = addTextView(locationLayout, ".text", Color.GRAY, 14);

		LinearLayout buttonsLayout = new LinearLayout(getContext());
		locationLayout.addView(buttonsLayout);

		Button mapButton = new Button(getContext());
		mapButton.setText(R.string.event_details_map);
		mapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onMapButtonClicked();
			}
		});
		buttonsLayout.addView(mapButton);

		Button takeMeThereButton = new Button(getContext());
		takeMeThereButton.setText(R.string.event_details_take_me_there);
		takeMeThereButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The location is looked up at click time, so it can be newer than the one used
				// for the distance text, or null.
				listener.onTakeMeThereButtonClicked(getLastKnownUserLocation());
			}
		});
		buttonsLayout.addView(takeMeThereButton);

		descriptionView = addTextView(contentLayout, ".text", Color.DKGRAY, 16);
	}

	private TextView addTextView(LinearLayout parent, String themeKey, int defaultColor, int textSizeDip) {
		TextView textView = new TextView(getContext());
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeDip);
		// Theme values come from the "colorset" group with the given key suffix, and the same
		// color is passed for both the normal and the highlighted state.
		DynamicTheme.configureTextView(textView, "colorset", themeKey, defaultColor, defaultColor);
		parent.addView(textView);
		return textView;
	}

	/**
	 * The newest last known location of the enabled providers, or null when none is known.
	 */
	private Location getLastKnownUserLocation() {
		Location result = null;
		try {
			LocationManager locationManager = Configuration.getLocationManager();
			// Only enabled providers are asked, and the newest fix by time wins: a gps fix at time
			// 1000 loses to a network fix at time 2000.
			for (String provider : locationManager.getProviders(true)) {
				Location location = locationManager.getLastKnownLocation(provider);
				if ((location != null) && ((result == null) || (location.getTime() > result.getTime()))) {
					result = location;
				}
			}
		}
		catch (Throwable e) {
			Log.e("AdianteApps", "Could not get the user location", e);
		}
		return result;
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setDatetime(Date datetime) {
		datetimeView.setText(DateUtil.fullDateTime(datetime));
	}

	public void setLocation(double latitude, double longitude, String address) {
		addressView.setText(address);
		// The distance is computed once here and is not refreshed when the user moves; the user
		// location passed may be null.
		distanceView.setText(LocationUtil.getReadableDistance(getLastKnownUserLocation(), latitude, longitude));
		locationLayout.setVisibility(View.VISIBLE);
	}

	public void setDescription(String description) {
		descriptionView.setText(description);
	}

}
