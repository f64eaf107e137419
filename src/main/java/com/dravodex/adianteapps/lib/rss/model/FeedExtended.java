package com.dravodex.adianteapps.lib.rss.model;

import java.util.Date;

/*
 * Stored state of one feed: whether it is being updated and when it was last updated.
 */
public class FeedExtended {
    /**
     * A feed updated less than 30 minutes ago does not need an update.
     */
    private static final long UPDATE_INTERVAL = 1000 * 60 * 30;

    private boolean updating;
    private Date lastUpdatedAt;

    public FeedExtended(boolean updating, Date lastUpdatedAt) {
        this.updating = updating;
        this.lastUpdatedAt = lastUpdatedAt;
    }

    public boolean isUpdating() {
        return updating;
    }

    public boolean needsUpdate() {
        return lastUpdatedAt == null || new Date().getTime() - lastUpdatedAt.getTime() > UPDATE_INTERVAL;
    }
}
