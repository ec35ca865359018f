/*
 * Runs queued HttpTask objects one at a time on its own thread and passes each one the shared
 * SpeedEstimator. Callers add work with enqueue. run takes tasks from the LinkedList under the
 * lock, sleeps 10 ms when the list is empty, and repeats each task until it succeeds, runs out of
 * retries or its generation no longer matches. shutdown raises the generation, empties the queue,
 * pushes a null marker that ends run, and then waits for the thread.
 */
package download;

import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.util2.AppEnv;

public class DownloadThread extends Thread {
    private final LinkedList<HttpTask> queue = new LinkedList<>();
    private final Lock lock = new ReentrantLock();
    /**
     * Counter stamped onto each task in enqueue; shutdown raises it so that older tasks no longer
     * match.
     */
    private int generation = 0;
    private final SpeedEstimator speedEstimator;

    public DownloadThread(SpeedEstimator estimator, String name) {
        super(name);
        // A null estimator is replaced by a new one owned only by this thread.
        this.speedEstimator = estimator == null ? new SpeedEstimator() : estimator;
    }

    public void enqueue(HttpTask task) {
        task.setGeneration(this.generation);
        this.lock.lock();
        this.queue.addLast(task);
        this.lock.unlock();
    }

    public void shutdown() {
        this.lock.lock();
        this.generation++;
        this.queue.clear();
        // The null entry is the stop marker: run leaves its loop when it polls null.
        this.queue.addLast(null);
        // The interrupt wakes the 10 ms sleep and makes a network read that is in progress end
        // with status -3.
        interrupt();
        this.lock.unlock();
        try {
            // Waits for run to return; if the calling thread is interrupted, the wait ends early.
            join();
        } catch (InterruptedException ignored) {
        }
    }

    @Override
    public void run() {
        AppEnv.logThreadInfo();
        boolean hasTask = true;
        while (hasTask) {
            HttpTask task = null;
            this.lock.lock();
            // On an empty queue, task stays null and hasTask stays true, so the loop sleeps and
            // polls again.
            if (!this.queue.isEmpty()) {
                task = this.queue.pollFirst();
                hasTask = (task != null);
            }
            this.lock.unlock();
            if (hasTask) {
                if (task == null) {
                    try {
                        sleep(10L);
                    } catch (InterruptedException ignored) {
                    }
                } else {
                    boolean keepGoing = true;
                    while (keepGoing) {
                        task.execute(this.speedEstimator);
                        // After shutdown the generations differ, so deliver is called but posts
                        // nothing and the task is dropped.
                        if (task.isDone() || this.generation != task
                                .getGeneration() || task.retriesExhausted()) {
                            task.deliver(this.generation);
                            keepGoing = false;
                        } else if (task.isBroken()) {
                            // A short body (-200) sends the URL to the handler, and then the loop
                            // tries again.
                            task.postUrl();
                        }
                    }
                }
            }
        }
    }
}
