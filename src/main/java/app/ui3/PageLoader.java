/*
 * Links a task queue to a load state machine: cancelling one task marks the load as succeeded once
 * no tasks remain, while cancelling everything empties the queue and marks it as failed.
 */
package app.ui3;

import api.HttpRequest;

public class PageLoader {
    public interface Listener {
        void onCancelled(HttpRequest task);

        void onCleared();
    }

    private TaskQueue queue;
    private LoadStateMachine state;

    public PageLoader(TaskQueue queue, LoadStateMachine state) {
        this.queue = queue;
        this.state = state;
    }

    public void cancel(HttpRequest task) {
        cancelAndUpdate(queue, state, task);
    }

    void cancelAndUpdate(TaskQueue queue, LoadStateMachine state, HttpRequest task) {
        queue.cancel(task);

        // The state only moves once the last pending task is gone. If other tasks remain, nothing
        // is reported.
        if (queue.isEmpty())
            state.succeed();
    }

    public void cancelAll() {
        clearAndUpdate(queue, state);
    }

    void clearAndUpdate(TaskQueue queue, LoadStateMachine state) {
        // The queue is cleared first, so the failure is reported only after every task has been
        // released.
        queue.clear();
        state.fail();
    }
}
