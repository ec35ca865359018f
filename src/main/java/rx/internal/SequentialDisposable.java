package rx.internal;

import java.util.concurrent.atomic.AtomicReference;

import rx.disposables.Disposable;

/**
 * A Disposable container that allows updating/replacing a Disposable atomically and
 * with respect of disposing the container itself.
 */
public final class SequentialDisposable extends AtomicReference<Disposable> implements Disposable {

    /**
     * Atomically replace the underlying Disposable with a new Disposable
     * instance.
     *
     * @param next the next Disposable
     * @see DisposableHelper#replace(AtomicReference, Disposable)
     */
    public boolean replace(Disposable next) {
        // Extends AtomicReference so the held disposable is the whole state, and each change is
        // one atomic step on this object through DisposableHelper.
        return DisposableHelper.replace(this, next);
    }

    /**
     * Atomically update the underlying Disposable with a new Disposable
     * instance.
     *
     * @param next the next Disposable
     * @see DisposableHelper#update(AtomicReference, Disposable)
     */
    public boolean update(Disposable next) {
        return DisposableHelper.update(this, next);
    }

    @Override
    public void dispose() {
        DisposableHelper.dispose(this);
    }

    @Override
    public boolean isDisposed() {
        // Judges only the value currently held, as left by the last replace, update or dispose.
        return DisposableHelper.isDisposed(get());
    }

}
