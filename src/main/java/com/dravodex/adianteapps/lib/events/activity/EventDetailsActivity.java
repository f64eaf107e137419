/*
 * Shows the details of one event inside an app module screen, with a share button on the
 * navigation bar. start stores the Event in the launch extras under "event". onPreCreateActivity
 * reads it back before onCreateActivity builds the UI, so event is set by the time buildUi and the
 * click handlers use it. The location view gets the title, date and description, and gets
 * coordinates and address only when the event has a location. Its map button opens a full map, and
 * its route button starts an external route from the user's last known location.
 */
package com.dravodex.adianteapps.lib.events.activity;

import android.app.Activity;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.activity.AppModuleBaseActivity;
import com.dravodex.adianteapps.lib.core.activity.FullMapActivity;
import com.dravodex.adianteapps.lib.core.helper.ActivityLauncherHelper;
import com.dravodex.adianteapps.lib.core.helper.DateUtil;
import com.dravodex.adianteapps.lib.core.helper.ShareHelper;
import com.dravodex.adianteapps.lib.core.helper.StringHelper;
import com.dravodex.adianteapps.lib.core.model.AppModule;
import com.dravodex.adianteapps.lib.core.theme.DynamicTheme;
import com.dravodex.adianteapps.lib.core.view.CustomButton;
import com.dravodex.adianteapps.lib.core.view.LocationEventDetailsView;
import com.dravodex.adianteapps.lib.events.model.Event;

/**
 * Class responsible to show an existing event details
 */
public class EventDetailsActivity extends AppModuleBaseActivity implements LocationEventDetailsView.LocationEventDetailsViewListener {

    /*
     VARS
    */

    private Event event;

    /*
     VIEWS
    */

    private LocationEventDetailsView locationEventDetailsView;

    /*
     CONSTRUCTORS
    */

    public static void start(Activity fromActivity, int appCode, int appModuleId, Event event, Bundle extras) {
        // A null bundle, or the shared Bundle.EMPTY instance itself, is replaced with a new Bundle
        // so the event is never written into the shared empty one.
        if (extras == null || Bundle.EMPTY.equals(extras))
            extras = new Bundle();

        extras.putSerializable("event", event); // == Required input params ==

        AppModuleBaseActivity.start(fromActivity, EventDetailsActivity.class, appCode, appModuleId, extras);
    }

    /*
     ON CREATE
    */

    @Override
    protected void onPreCreateActivity(Bundle savedInstanceState) {
        super.onPreCreateActivity(savedInstanceState);

        loadInputParams();
    }

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        buildUi();
    }

    /*
     LOAD INPUT PARAMS
    */

    private void loadInputParams() {
        Bundle extras = getIntent().getExtras();
        // Missing extras or a missing "event" key stop the activity with a RuntimeException,
        // because buildUi and every handler use event without a null check.
        if (extras != null && extras.containsKey("event"))
            event = (Event) extras.getSerializable("event");
        else
            throw new RuntimeException("event is MANDATORY");
    }

    /*
     BUILD UI
    */

    private void buildUi() {
        /*
        Navigation Bar
         */

        // Share
        CustomButton share = new CustomButton(this);
        DynamicTheme.configureImageNavBarButton(share, "navigation_bar.button1", 0, Color.WHITE, "navigation_bar.background", Color.BLACK, "share");

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });

        actionBar.addRightView(share);

        /*
        Content
         */

        locationEventDetailsView = new LocationEventDetailsView(this, this);
        locationEventDetailsView.setTitle(event.getTitle());
        locationEventDetailsView.setDatetime(event.getEventDatetime());
        if (event.hasLocation())
            locationEventDetailsView.setLocation(event.getLatitude(), event.getLongitude(), event.getAddress());
        locationEventDetailsView.setDescription(event.getDescription());

        // Nothing shows on screen until the finished view is added to the container that comes
        // from AppModuleBaseActivity.
        appModuleBaseActivityMainContainer.addView(locationEventDetailsView);
    }

    /*
     SHARE
    */

    private void share() {
        // The text is built in steps: first "Title (full date)", then " - address (maps link)"
        // when the event has a location, then ". description" when the description is not empty.
        // The result reads "Title (date) - Address (link). Description".
        String toShare = String.format("%s (%s)", event.getTitle(), DateUtil.fullDateTime(event.getEventDatetime()));

        if (event.hasLocation()) {
            String googleMapsWebLink = ShareHelper.buildGoogleMapsLink(event.getAddress(), event.getLatitude(), event.getLongitude());
            toShare += String.format(" - %s (%s)", event.getAddress(), googleMapsWebLink);
        }

        if (!StringHelper.isNullOrEmpty(event.getDescription()))
            toShare += ". " + event.getDescription();

        ActivityLauncherHelper.shareText(this, toShare);
    }

    /*
     LOCATION EVENT DETAILS VIEW LISTENER METHODS
    */

    @Override
    public void onChildAppModuleClicked(AppModule appModule) {

    }

    @Override
    public void onMapButtonClicked() {
        // Passes on this screen's appCode and appModuleId together with the event's coordinates,
        // title and address, and null for the extras.
        FullMapActivity.start(EventDetailsActivity.this, appCode, appModuleId, event.getLatitude(), event.getLongitude(),
                event.getTitle(), event.getAddress(), null);
    }

    @Override
    public void onTakeMeThereButtonClicked(Location latestUserLocation) {
        // The user's location may not be known yet; in that case a short toast is shown and no
        // route is launched.
        if (latestUserLocation != null) {
            ActivityLauncherHelper.showRouteOnExternalApp(EventDetailsActivity.this, latestUserLocation.getLatitude(), latestUserLocation.getLongitude(), event.getLatitude(), event.getLongitude());
        } else {
            Toast.makeText(EventDetailsActivity.this, R.string.no_user_location_yet, Toast.LENGTH_SHORT).show();
        }
    }

}
