/*
 * Tracks a load through four states and forwards each change to a callback that can be detached.
 * load starts a load or replays a finished result, succeed and fail record the outcome, and reset
 * or cancelLoading move the state back so the next load starts over. The state is stored whether
 * or not a callback is attached.
 */
package app.ui3;

import app.util.ValueHolder;

public class LoadStateMachine {
    enum LoadState {
        NOT_START,
        LOADING,
        LOADED,
        FAILED
    }

    public interface RetryListener {
        void onRetry();
    }

    public interface LoadCallback {
        void onLoading();
        void onLoaded();
        void onFailed();
        void onRefreshing(boolean doing);
    }

    private LoadCallback callback;
    private ValueHolder<LoadState> state = new ValueHolder<>(LoadState.NOT_START);

    public LoadStateMachine(LoadCallback callback) {
        this.callback = callback;
    }

    public void load() {
        dispatch(state.getValue(), callback);
    }

    void dispatch(LoadState currentState, LoadCallback callback) {
        // In LOADING nothing happens, so repeated load calls do not restart a load already under
        // way. LOADED and FAILED replay their result to the callback without changing state.
        switch (currentState) {
            case NOT_START:
                // With no callback attached the state stays NOT_START, so a later load after a new
                // attach can still start.
                if(callback != null) {
                    state.setValue(LoadState.LOADING);
                    callback.onLoading();
                }
                break;
            case LOADED:
                if(callback != null) callback.onLoaded();
                break;
            case FAILED:
                if(callback != null) callback.onFailed();
                break;
        }
    }

    public void succeed() {
        succeedWith(state, callback);
    }

    void succeedWith(ValueHolder<LoadState> state, LoadCallback callback) {
        // Once a load has failed, succeed is ignored until reset moves the state back to
        // NOT_START, so a late success cannot override the failure.
        if(state.getValue() != LoadState.FAILED) {
            if(hasCallback(callback)) {
                // onRefreshing(true) is sent before onLoaded.
                callback.onRefreshing(true);
                callback.onLoaded();
            }

            state.setValue(LoadState.LOADED);
        }
    }

    public void fail() {
        failWith(state, callback);
    }

    void failWith(ValueHolder<LoadState> state, LoadCallback callback) {
        if (hasCallback(callback)) {
            callback.onRefreshing(false);
            callback.onFailed();
        }

        // The state becomes FAILED on every call, even when no callback is attached.
        state.setValue(LoadState.FAILED);
    }

    boolean hasCallback(LoadCallback callback) {
        return callback != null;
    }

    public void reset() {
        resetState(state);
    }

    void resetState(ValueHolder<LoadState> state) {
        state.setValue(LoadState.NOT_START);
    }

    public void cancelLoading() {
        cancelLoadingState(state);
    }

    void cancelLoadingState(ValueHolder<LoadState> state) {
        // Only an in-progress load is undone. LOADED and FAILED are kept, so their results can
        // still be replayed.
        if(state.getValue() == LoadState.LOADING)
            state.setValue(LoadState.NOT_START);
    }

    public void detach() {
        // After this, every transition still updates the state but notifies no one.
        callback = null;
    }
}
