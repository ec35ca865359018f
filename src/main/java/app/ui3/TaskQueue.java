/*
 * Holds the HTTP requests that are under way. add starts a request only when it is new, and cancel
 * or clear release requests and drop them from the list.
 */
package app.ui3;

import api.HttpRequest;
import app.util.AppUtils;

import java.util.ArrayList;

public class TaskQueue {
    private ArrayList<HttpRequest> tasks = new ArrayList<>();

    public boolean isEmpty() {
        return listIsEmpty(tasks);
    }

    boolean listIsEmpty(ArrayList<HttpRequest> tasks) {
        return tasks.isEmpty();
    }

    public boolean add(HttpRequest task) {
        return addIfAbsent(task, tasks);
    }

    boolean addIfAbsent(HttpRequest task, ArrayList<HttpRequest> tasks) {
        // A null task, or one already in the list (compared with equals), is neither added nor
        // executed, and false is returned.
        if (canAdd(task, tasks)) {
            tasks.add(task);
            // The task is stored before execute runs, so it is already in the queue when it
            // starts.
            task.execute();
            return true;
        }

        return false;
    }

    boolean canAdd(HttpRequest task, ArrayList<HttpRequest> tasks) {
        return task != null && tasks != null && !tasks.contains(task);
    }

    public void clear() {
        clearList(tasks);
    }

    void clearList(ArrayList<HttpRequest> tasks) {
        // Every task is released before the list is emptied, because cancelAll walks that same
        // list.
        cancelAll(tasks);
        tasks.clear();
    }

    public void cancel(HttpRequest task) {
        cancelAndRemove(task, tasks);
    }

    void cancelAndRemove(HttpRequest task, ArrayList<HttpRequest> tasks) {
        // The task is released even if it is not in the list, and removing an absent task has no
        // effect.
        AppUtils.release(task);
        tasks.remove(task);
    }

    void cancelAll(ArrayList<HttpRequest> tasks) {
        for(HttpRequest task: tasks) AppUtils.release(task);
    }

    public interface CancelListener {
        void onCancel(HttpRequest task);
    }
}
