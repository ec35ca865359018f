package rx.internal;

import rx.internal.fuseable.QueueDisposable;
import rx.observers.CompletableObserver;
import rx.observers.MaybeObserver;
import rx.observers.Observer;
import rx.observers.SingleObserver;

/**
 * Represents the terminal complete and error state without any associated value.
 */
public enum EmptyDisposable implements QueueDisposable<Object> {
    /**
     * The static helpers pass INSTANCE, which reports disposed; NEVER reports not disposed.
     */
    INSTANCE,
    NEVER;

    /**
     * Queue drain is impossible as there is nothing in the queue.
     */
    @Override
    public boolean isEmpty() {
        return true;
    }

    /**
     * Does nothing.
     */
    @Override
    public void clear() {
    }

    /**
     * Unsupported operation.
     * @throws UnsupportedOperationException always
     */
    @Override
    public boolean offer(Object v) {
        throw new UnsupportedOperationException("Should not be called!");
    }

    @Override
    public Object poll() throws Exception {
        // Always return null to indicate no element
        return null;
    }

    /**
     * Does nothing.
     */
    @Override
    public void dispose() {
        // deliberately ignored
    }

    /**
     * Returns true only for INSTANCE.
     */
    @Override
    public boolean isDisposed() {
        return this == INSTANCE;
    }

    @Override
    public int requestFusion(int mode) {
        // Grants only the bit valued 2 of the requested mode, e.g. 3 gives 2 and 1 gives 0 (no
        // fusion).
        return mode & 2;
    }

    /**
     * onSubscribe must come before the terminal event. The observer gets an already disposed
     * handle, so cancelling does nothing.
     */
    public static void complete(Observer<?> observer) {
        observer.onSubscribe(INSTANCE);
        observer.onComplete();
    }

    public static void error(Throwable e, Observer<?> observer) {
        observer.onSubscribe(INSTANCE);
        observer.onError(e);
    }

    public static void complete(MaybeObserver<?> observer) {
        observer.onSubscribe(INSTANCE);
        observer.onComplete();
    }

    public static void error(Throwable e, MaybeObserver<?> observer) {
        observer.onSubscribe(INSTANCE);
        observer.onError(e);
    }

    public static void complete(CompletableObserver observer) {
        observer.onSubscribe(INSTANCE);
        observer.onComplete();
    }

    public static void error(Throwable e, CompletableObserver observer) {
        observer.onSubscribe(INSTANCE);
        observer.onError(e);
    }

    public static void error(Throwable e, SingleObserver<?> observer) {
        observer.onSubscribe(INSTANCE);
        observer.onError(e);
    }

}
