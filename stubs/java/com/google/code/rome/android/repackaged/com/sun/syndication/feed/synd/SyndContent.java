// Stand-in for the repackaged ROME feed model (the Android ROME feed reader is not served by any
// registry): a content block of a feed entry.
package com.google.code.rome.android.repackaged.com.sun.syndication.feed.synd;

public class SyndContent {

	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
