/*
 * Holds an app code, its description and its update state: last update time, next version, status
 * and when the status changed. The constructor stores each value as given, with no checks, and
 * there are no setters.
 */
package com.dravodex.adianteapps.lib.core.model;

import java.util.Date;

/**
 * An app description together with its stored update state.
 */
public class AppDescriptionExtended {

	private int appCode;
	private AppDescription appDescription;
	private Date lastUpdatedAt;
	private int nextVersion;
	private String status;
	private Date statusUpdatedAt;

	/**
	 * appCode is stored on its own and is not read from appDescription.
	 */
	public AppDescriptionExtended(int appCode, AppDescription appDescription, Date lastUpdatedAt, int nextVersion, String status, Date statusUpdatedAt) {
		this.appCode = appCode;
		this.appDescription = appDescription;
		this.lastUpdatedAt = lastUpdatedAt;
		this.nextVersion = nextVersion;
		this.status = status;
		this.statusUpdatedAt = statusUpdatedAt;
	}

	public int getAppCode() {
		return appCode;
	}

	public AppDescription getAppDescription() {
		return appDescription;
	}

	public Date getLastUpdatedAt() {
		return lastUpdatedAt;
	}

	public int getNextVersion() {
		return nextVersion;
	}

	public String getStatus() {
		return status;
	}

	public Date getStatusUpdatedAt() {
		return statusUpdatedAt;
	}
}
