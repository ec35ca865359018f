/*
 * Runs a primary request and a thumbnail request as one Request2 while acting as their
 * RequestCoordinator. Both children report back through onRequestSucceeded and onRequestFailed,
 * which update per-child states guarded by requestLock and forward primary outcomes to the
 * optional parent. The can* checks combine the parent's answer with the primary's state.
 * setRequests must be called before begin, clear, pause or isAnyResourceSet, each of which
 * dereferences both children; the coordinator's own running, complete and cleared status follows
 * the primary only.
 */
package request;

import androidx.annotation.GuardedBy;
import androidx.annotation.Nullable;

/** Coordinates a primary request with a thumbnail request that is loaded alongside it. */
public class PairedRequestCoordinator implements RequestCoordinator, Request2 {
    @Nullable
    private final RequestCoordinator parent;
    /**
     * Supplied by the caller, so state changes here are serialized with any other code that
     * synchronizes on the same object.
     */
    private final Object requestLock;
    /**
     * Volatile so that values set by setRequests outside the lock are visible to other threads.
     */
    private volatile Request2 primaryRequest;
    private volatile Request2 thumbnailRequest;

    @GuardedBy("requestLock")
    private RequestCoordinator.RequestState primaryState;
    @GuardedBy("requestLock")
    private RequestCoordinator.RequestState thumbnailState;
    @GuardedBy("requestLock")
    private boolean isStarting;

    public PairedRequestCoordinator(Object requestLock, @Nullable RequestCoordinator parent) {
        this.primaryState = RequestCoordinator.RequestState.CLEARED;
        this.thumbnailState = RequestCoordinator.RequestState.CLEARED;
        this.requestLock = requestLock;
        this.parent = parent;
    }

    public void setRequests(Request2 primaryRequest, Request2 thumbnailRequest) {
        this.primaryRequest = primaryRequest;
        this.thumbnailRequest = thumbnailRequest;
    }

    @Override
    public void begin() {
        synchronized(this.requestLock) {
            this.isStarting = true;

            try {
                // The thumbnail starts first, and not at all once the primary has already
                // succeeded, since its result would then be superseded.
                if (this.primaryState != RequestState.SUCCESS && this.thumbnailState != RequestState.RUNNING) {
                    this.thumbnailState = RequestState.RUNNING;
                    this.thumbnailRequest.begin();
                }

                // Because the monitor is reentrant, a callback on this thread during the
                // thumbnail's begin can reach clear, which resets isStarting and so stops the
                // primary from starting.
                if (this.isStarting && this.primaryState != RequestState.RUNNING) {
                    this.primaryState = RequestState.RUNNING;
                    this.primaryRequest.begin();
                }
            } finally {
                this.isStarting = false;
            }

        }
    }

    @Override
    public void clear() {
        synchronized(this.requestLock) {
            this.isStarting = false;
            this.primaryState = RequestState.CLEARED;
            this.thumbnailState = RequestState.CLEARED;
            this.thumbnailRequest.clear();
            this.primaryRequest.clear();
        }
    }

    @Override
    public void pause() {
        synchronized(this.requestLock) {
            // Only children whose state does not report complete are paused, so finished results
            // are left in place.
            if (!this.thumbnailState.isComplete()) {
                this.thumbnailState = RequestState.PAUSED;
                this.thumbnailRequest.pause();
            }

            if (!this.primaryState.isComplete()) {
                this.primaryState = RequestState.PAUSED;
                this.primaryRequest.pause();
            }

        }
    }

    @Override
    public boolean isRunning() {
        synchronized(this.requestLock) {
            return this.primaryState == RequestState.RUNNING;
        }
    }

    @Override
    public boolean isComplete() {
        synchronized(this.requestLock) {
            return this.primaryState == RequestState.SUCCESS;
        }
    }

    @Override
    public boolean isCleared() {
        synchronized(this.requestLock) {
            return this.primaryState == RequestState.CLEARED;
        }
    }

    @Override
    public void onRequestSucceeded(Request2 request) {
        synchronized(this.requestLock) {
            if (request.equals(this.thumbnailRequest)) {
                this.thumbnailState = RequestState.SUCCESS;
            } else {
                // Any request other than the thumbnail is treated as the primary.
                this.primaryState = RequestState.SUCCESS;
                if (this.parent != null) {
                    this.parent.onRequestSucceeded(this);
                }

                // Once the primary succeeds, an unfinished thumbnail is cleared, since its result
                // is superseded.
                if (!this.thumbnailState.isComplete()) {
                    this.thumbnailRequest.clear();
                }

            }
        }
    }

    @Override
    public void onRequestFailed(Request2 request) {
        synchronized(this.requestLock) {
            // This matching is the inverse of the success path: anything that is not the primary
            // counts as the thumbnail, and only a primary failure reaches the parent.
            if (!request.equals(this.primaryRequest)) {
                this.thumbnailState = RequestState.FAILED;
            } else {
                this.primaryState = RequestState.FAILED;
                if (this.parent != null) {
                    this.parent.onRequestFailed(this);
                }

            }
        }
    }

    /**
     * Each of these helpers defers to the parent's matching check and allows everything when there
     * is no parent.
     */
    @GuardedBy("requestLock")
    private boolean parentCanSetRequest() {
        return this.parent == null || this.parent.canSetRequest(this);
    }

    @GuardedBy("requestLock")
    private boolean parentCanNotifyRequest() {
        return this.parent == null || this.parent.canNotifyCleared(this);
    }

    @GuardedBy("requestLock")
    private boolean parentCanNotifyStatus() {
        return this.parent == null || this.parent.canNotifyStatusChanged(this);
    }

    @Override
    public boolean canSetRequest(Request2 request) {
        synchronized(this.requestLock) {
            // The primary may always set its resource. The thumbnail may set it only until the
            // primary succeeds.
            return this.parentCanSetRequest() && (request.equals(this.primaryRequest) || this.primaryState != RequestState.SUCCESS);
        }
    }

    @Override
    public boolean canNotifyStatusChanged(Request2 request) {
        synchronized(this.requestLock) {
            // Only the primary reports status changes, and only when neither child holds a resource.
            return this.parentCanNotifyStatus() && request.equals(this.primaryRequest) && !this.isAnyResourceSet();
        }
    }

    @Override
    public boolean canNotifyCleared(Request2 request) {
        synchronized(this.requestLock) {
            // A clear is reported only for the primary, and not while it is paused.
            return this.parentCanNotifyRequest() && request.equals(this.primaryRequest) && this.primaryState != RequestState.PAUSED;
        }
    }

    @Override
    public boolean isAnyResourceSet() {
        synchronized(this.requestLock) {
            return this.thumbnailRequest.isAnyResourceSet() || this.primaryRequest.isAnyResourceSet();
        }
    }

    @Override
    public RequestCoordinator getRoot() {
        synchronized(this.requestLock) {
            // Walks up through the parents to the topmost coordinator, or returns this coordinator
            // when it has no parent.
            return this.parent != null ? this.parent.getRoot() : this;
        }
    }

    @Override
    public boolean isEquivalentTo(Request2 o) {
        if (o instanceof PairedRequestCoordinator) {
            PairedRequestCoordinator that = (PairedRequestCoordinator)o;
            // Two coordinators are equivalent when their children pair up by isEquivalentTo; a
            // null child on this side matches only a null child on the other.
            return (this.primaryRequest == null ? that.primaryRequest == null : this.primaryRequest.isEquivalentTo(that.primaryRequest)) && (this.thumbnailRequest == null ? that.thumbnailRequest == null : this.thumbnailRequest.isEquivalentTo(that.thumbnailRequest));
        } else {
            return false;
        }
    }
}
