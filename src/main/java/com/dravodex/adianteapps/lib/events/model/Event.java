/*
 * Serializable value object for one event, set once by the constructor and without setters. The
 * location fields are boxed so that an event without a location can hold null.
 */
package com.dravodex.adianteapps.lib.events.model;

import java.io.Serializable;
import java.util.Date;

/**
 * An event of an events module. Latitude and longitude are null for an event without a location.
 */
public class Event implements Serializable {
	private static final long serialVersionUID = 1L;

	private String title;
	private Date eventDatetime;
	private Double latitude;
	private Double longitude;
	private String address;
	private String description;

	public Event(String title, Date eventDatetime, Double latitude, Double longitude, String address, String description) {
		this.title = title;
		this.eventDatetime = eventDatetime;
		this.latitude = latitude;
		this.longitude = longitude;
		this.address = address;
		this.description = description;
	}

	public String getTitle() {
		return title;
	}

	public Date getEventDatetime() {
		return eventDatetime;
	}

	public boolean hasLocation() {
		return (latitude != null) && (longitude != null);
	}

	/**
	 * This unboxes the Double, so calling it when hasLocation is false throws
	 * NullPointerException; check hasLocation first. The same holds for getLongitude.
	 */
	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getAddress() {
		return address;
	}

	public String getDescription() {
		return description;
	}

}
