package rx.internal;

import io.reactivex.exceptions.CompositeException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import rx.disposables.Disposable;
import rx.errors.Exceptions;
import rx.exceptions.ExceptionUtil;
import rx.internal.util.ObjectHelper;

/**
 * A disposable container that can hold onto multiple other disposables.
 * <p>
 * Disposing the CompositeDisposable disposes all contained Disposables.
 */
public final class CompositeDisposable implements Disposable, DisposableContainer {

    /**
     * Guarded by this. It is null until the first add and again after dispose.
     */
    List<Disposable> disposables;
    /**
     * volatile so the unlocked fast paths see a dispose; every write is rechecked under the lock.
     */
    volatile boolean disposed;


    /**
     * Removes and disposes the given disposable if it is part of this
     * container.
     *
     * @param disposable the disposable to dispose and remove, not null
     * @return true if the operation was successful
     */
    @Override
    public boolean remove(Disposable disposable) {
        // Disposes only what was actually removed. An unknown item, or any item once the container
        // is disposed, is left untouched.
        if (delete(disposable)) {
            disposable.dispose();
            return true;
        }
        return false;
    }

    /**
     * Atomically adds the given disposable to this container.
     *
     * @param disposable the disposable to add, not null
     * @return true if the disposable was added, false otherwise
     */
    @Override
    public boolean add(Disposable disposable) {
        ObjectHelper.requireNonNull(disposable, "d is null");
        // The unlocked read skips the lock once disposed. The recheck under the lock catches a
        // dispose that raced in between.
        if (!disposed) {
            synchronized (this) {
                if (!disposed) {
                    List<Disposable> set = disposables;
                    if (set == null) {
                        // A list allows duplicates, so adding the same disposable twice stores it
                        // twice and delete removes one copy.
                        set = new LinkedList<Disposable>();
                        disposables = set;
                    }
                    set.add(disposable);
                    return true;
                }
            }
        }
        // Reached only after disposal, so a late addition is disposed at once rather than kept.
        disposable.dispose();
        return false;
    }

    /**
     * Removes (but does not dispose) the given disposable if it is part of this
     * container.
     *
     * @param disposable the disposable to remove, not null
     * @return true if the operation was successful
     */
    @Override
    public boolean delete(Disposable disposable) {
        ObjectHelper.requireNonNull(disposable, "Disposable item is null");
        if (disposed) {
            return false;
        }
        synchronized (this) {
            if (disposed) {
                return false;
            }

            List<Disposable> set = disposables;
            if (set == null || !set.remove(disposable)) {
                return false;
            }
        }
        return true;
    }

    void disposeAll(List<Disposable> disposables) {
        if (disposables == null) {
            return;
        }
        List<Throwable> errors = null;

        // Every member is disposed even if some throw. A fatal error is rethrown at once and stops
        // the loop.
        for (Disposable o : disposables) {
            try {
                o.dispose();
            } catch (Throwable ex) {
                Exceptions.throwIfFatal(ex);
                if (errors == null) {
                    errors = new ArrayList<Throwable>();
                }
                errors.add(ex);
            }
        }

        if (errors != null) {
            // One error is rethrown on its own, wrapped if checked; several are combined into a
            // CompositeException.
            if (errors.size() == 1) {
                throw ExceptionUtil.wrapOrThrow(errors.get(0));
            }
            throw new CompositeException(errors);
        }
    }

    /**
     * Dispose all Disposables contained by this CompositeDisposable and
     * release them.
     */
    @Override
    public void dispose() {
        if (disposed) {
            return;
        }
        List<Disposable> set;
        synchronized (this) {
            if (disposed) {
                return;
            }
            // The flag is set and the list detached under the lock, so a concurrent add disposes
            // its argument instead of storing it. Members are disposed outside the lock so other
            // threads are not blocked.
            disposed = true;
            set = disposables;
            disposables = null;
        }

        // Reached at most once, since only the first dispose detaches the list.
        disposeAll(set);
    }

    /**
     * Returns true if this container has been disposed.
     *
     * @return true if this container has been disposed
     */
    @Override
    public boolean isDisposed() {
        return disposed;
    }

}
