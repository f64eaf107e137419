// Stand-in for the repackaged ROME feed model (the Android ROME feed reader is not served by any
// registry): one entry of a feed, with the fields FeedEntry reads.
package com.google.code.rome.android.repackaged.com.sun.syndication.feed.synd;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SyndEntry {

	private Date publishedDate;
	private Date updatedDate;
	private String author;
	private String title;
	private String link;
	private SyndContent description;
	private List contents = new ArrayList();

	public Date getPublishedDate() {
		return publishedDate;
	}

	public void setPublishedDate(Date publishedDate) {
		this.publishedDate = publishedDate;
	}

	public Date getUpdatedDate() {
		return updatedDate;
	}

	public void setUpdatedDate(Date updatedDate) {
		this.updatedDate = updatedDate;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public SyndContent getDescription() {
		return description;
	}

	public void setDescription(SyndContent description) {
		this.description = description;
	}

	public List getContents() {
		return contents;
	}

	public void setContents(List contents) {
		this.contents = contents;
	}
}
