/*
 * Schedules file downloads across a fixed pool of background worker threads, with the manager's
 * own message queue serializing the bookkeeping. The enqueue, dispatch and cancel methods only
 * post messages; handleMessage then queues requests in a pending list, hands the oldest ones to
 * idle workers, or drops pending ones for a tag. Each worker reports back through a listener
 * installed at hand-off, which forwards to the registered TaskCallback and posts another dispatch,
 * so the queue keeps draining as workers free up. Nothing is handed out until dispatch is called
 * after enqueue.
 */
package download2;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import app.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;

import listener.ListenerHolder;

/**
 * Built with the no-argument Handler constructor, so its messages are handled on the looper of the
 * thread that constructs the manager.
 */
public class DownloadManager extends Handler {

    private ArrayList<DownloadWorker> workers = new ArrayList<>();
    private ArrayList<HandlerThread> threads = new ArrayList<>();
    /**
     * Requests waiting for a worker, oldest first; only read or changed inside handleMessage, so
     * only on the manager's looper.
     */
    private ArrayList<Message> pending = new ArrayList<>();
    private ListenerHolder<TaskCallback> listeners = new ListenerHolder<>();

    public interface TaskCallback {
        void onComplete(String url, String path);

        void onError(String url, String path, String error);
    }


    private enum Action2 {
        ADD,
        CONSUME,
        CANCEL
    }

    /**
     * Each of the maxThread threads gets its own DownloadWorker bound to its looper, so up to
     * maxThread downloads run at once; with maxThread 0 no request is ever handed out.
     */
    public DownloadManager(int maxThread) {
        for (int i = 0; i < maxThread; i++) {
            // Names come from the current time, so threads may share a name.
            HandlerThread handlerThread = new HandlerThread(String.valueOf(System.currentTimeMillis()), Process.THREAD_PRIORITY_BACKGROUND);
            handlerThread.start();
            this.threads.add(handlerThread);
            this.workers.add(new DownloadWorker(handlerThread.getLooper()));
        }
    }

    public synchronized void enqueue(String url, String path, String tag) {
        Message add = new Message();
        // The outer message carries the action; the inner one, kept in obj, is what a worker later
        // receives, with what set to the tag's hash code so cancel can match it.
        add.what = Action2.ADD.hashCode();
        Message message = new Message();
        message.what = tag.hashCode();
        Bundle data = new Bundle();
        data.putString("url", url);
        data.putString("path", path);
        message.setData(data);
        add.obj = message;
        sendMessage(add);
    }

    public synchronized void cancel(String tag) {
        // Tags are matched by hash code, so tags with equal hash codes are cancelled together.
        int what = tag.hashCode();
        Iterator it = this.workers.iterator();
        while (it.hasNext()) {
            DownloadWorker worker = (DownloadWorker) it.next();
            // Removes the request from a worker's queue if it was sent but not yet started, and
            // disconnects it if it is in progress; requests still pending are removed when the
            // CANCEL message is handled.
            worker.removeMessages(what);
            worker.cancel(what);
        }
        Message cancel = new Message();
        cancel.what = Action2.CANCEL.hashCode();
        cancel.arg1 = what;
        sendMessage(cancel);
        this.listeners.clearListener();
    }

    public synchronized void dispatch() {
        Message consume = new Message();
        consume.what = Action2.CONSUME.hashCode();
        sendMessage(consume);
    }

    public void addListener(TaskCallback l) {
        this.listeners.setListener(l);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Iterator it = this.threads.iterator();
        while (it.hasNext()) {
            HandlerThread thread = (HandlerThread) it.next();
            thread.interrupt();
            thread.quit();
        }
    }

    @Override
    public void handleMessage(final Message msg) {
        super.handleMessage(msg);
        if (msg.what == Action2.ADD.hashCode()) {
            // ADD only queues; the request waits until a CONSUME message arrives.
            this.pending.add((Message) msg.obj);
        } else if (msg.what == Action2.CONSUME.hashCode()) {
            // Gives each idle worker, in list order, the oldest pending request and stops once
            // pending is empty; with three idle workers and two requests, the first two workers
            // get one each and the loop returns.
            for (final DownloadWorker worker : this.workers) {
                if (!worker.isBusy()) {
                    if (!this.pending.isEmpty()) {
                        Message item = this.pending.get(0);
                        this.pending.remove(0);

                        // Reinstalled on each hand-off; its callbacks run on the worker's thread,
                        // and each posts a new dispatch so the freed worker picks up the next
                        // request.
                        worker.addListener(new DownloadWorker.DownloadListener() {
                            @Override
                            public void onComplete(String url, String path) {
                                if (DownloadManager.this.listeners.hasListener()) {
                                    DownloadManager.this.listeners.getListener().onComplete(url, path);
                                }
                                DownloadManager.this.dispatch();
                            }

                            @Override
                            public void onError(String url, String path, String error) {
                                if (DownloadManager.this.listeners.hasListener()) {
                                    DownloadManager.this.listeners.getListener().onError(url, path, error);
                                }
                                DownloadManager.this.dispatch();
                            }

                            @Override
                            public void onCancel(String url, String path) {
                                Logger.debug("socket cancelled with url:" + url);
                                DownloadManager.this.dispatch();
                            }
                        });
                        worker.sendMessage(item);
                    } else {
                        return;
                    }
                }
            }
        } else if (msg.what == Action2.CANCEL.hashCode()) {
            // Matches are collected first and removed afterwards, so the pending list is not
            // changed while being iterated.
            ArrayList<Message> forDelete = new ArrayList<>();
            Iterator it2 = this.pending.iterator();
            while (it2.hasNext()) {
                Message item2 = (Message) it2.next();
                if (item2.what == msg.arg1) {
                    forDelete.add(item2);
                }
            }
            this.pending.removeAll(forDelete);
        }
    }
}
