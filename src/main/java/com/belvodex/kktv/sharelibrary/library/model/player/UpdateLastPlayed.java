/*
 * Mutable record of a last-played update for a title, with setters that return this so calls can
 * be chained, as in new UpdateLastPlayed().setTitle(t).setOffset(o).
 */
package com.belvodex.kktv.sharelibrary.library.model.player;

import com.belvodex.kktv.sharelibrary.library.model.Title;

public class UpdateLastPlayed {

    public Title getTitle() {
        return title;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public long getOffset() {
        return offset;
    }

    public int getRetryMaxCount() {
        return retryMaxCount;
    }

    public boolean isComplete() {
        return isComplete;
    }

    public UpdateLastPlayed setComplete(boolean complete) {
        isComplete = complete;
        return this;
    }

    public UpdateLastPlayed setTitle(Title title) {
        this.title = title;
        return this;
    }

    public UpdateLastPlayed setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
        return this;
    }

    public UpdateLastPlayed setOffset(long offset) {
        this.offset = offset;
        return this;
    }

    public UpdateLastPlayed setRetryMaxCount(int retryMaxCount) {
        this.retryMaxCount = retryMaxCount;
        return this;
    }

    /**
     * title stays null until setTitle is called; updatedAt and offset start at 0, and isComplete
     * starts at false.
     */
    private Title title = null;
    private long updatedAt;
    private long offset;
    /**
     * Defaults to 3 when setRetryMaxCount is never called.
     */
    private int retryMaxCount = 3;
    private boolean isComplete;

    public UpdateLastPlayed() {
    }

}
