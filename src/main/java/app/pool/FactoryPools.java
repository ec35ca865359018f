/*
 * Builds object pools on androidx SynchronizedPool that create objects from a Factory when empty
 * and run a Resetter on release. ResettingPool wraps the underlying pool: acquire takes a pooled
 * object or makes a new one, and release resets it and hands it back. Poolable objects also have
 * their recycled flag cleared on acquire and set on release. List pools clear each list on
 * release, while Poolable pools use a shared no-op resetter.
 */
package app.pool;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

public final class FactoryPools {

	private static final String TAG = "FactoryPools";

	/**
	 * A single stateless instance, cast to any T by noOpResetter; the unchecked cast holds because
	 * reset ignores its argument.
	 */
	private static final Resetter<Object> noOpResetter = new Resetter<Object>() {
		@Override
		public void reset(@NonNull Object object) {
			// Do nothing
		}
	};

	@NonNull
	private static <T extends Poolable> Pools.Pool<T> wrap(
			@NonNull Pools.Pool<T> pool,
			@NonNull Factory<T> factory) {
		return wrapWithResetter(pool, factory, FactoryPools.<T>noOpResetter());
	}

	@NonNull
	private static <T> Pools.Pool<T> wrapWithResetter(
			@NonNull Pools.Pool<T> pool,
			@NonNull Factory<T> factory,
			@NonNull Resetter<T> resetter) {
		return new ResettingPool<>(pool, factory, resetter);
	}

	@NonNull
	@SuppressWarnings("unchecked")
	private static <T> Resetter<T> noOpResetter() {
		return (Resetter<T>) noOpResetter;
	}

	@NonNull
	public static <T extends Poolable> Pools.Pool<T> createPool(int maxSize, @NonNull Factory<T> factory) {
		// maxSize caps how many released objects are kept, not how many can exist; once the pool
		// is full, release returns false and the object is dropped.
		return wrap(new Pools.SynchronizedPool<T>(maxSize), factory);
	}

	@NonNull
	public static <T> Pools.Pool<List<T>> createDefaultListPool() {
		// Default capacity of 20 lists.
		return createListPool(20);
	}

	@NonNull
	public static <T> Pools.Pool<List<T>> createListPool(int maxSize) {
		return wrapWithResetter(
				new Pools.SynchronizedPool<List<T>>(maxSize),
				new Factory<List<T>>() {
					@NonNull
					@Override
					public List<T> create() {
						return new ArrayList<>();
					}
				},
				new Resetter<List<T>>() {
					@Override
					public void reset(@NonNull List<T> object) {
						// Cleared on release so a later acquire gets an empty list.
						object.clear();
					}
				});
	}

	public interface Factory<T> {
		T create();
	}


	public interface Resetter<T> {
		void reset(@NonNull T object);
	}


	public interface Poolable {
		@NonNull StateVerifier getState();
	}


	private static final class ResettingPool<T> implements Pools.Pool<T> {
		private final Pools.Pool<T> pool;
		private final Factory<T> factory;
		private final Resetter<T> resetter;

		ResettingPool(@NonNull Pools.Pool<T> pool, @NonNull Factory<T> factory,
				@NonNull Resetter<T> resetter) {
			this.pool = pool;
			this.factory = factory;
			this.resetter = resetter;
		}

		@Override
		public T acquire() {
			T result = pool.acquire();
			// The pool is empty, so a fresh object comes from the factory; the verbose log is
			// written only when TAG is loggable.
			if (result == null) {
				result = factory.create();
				if (Log.isLoggable(TAG, Log.VERBOSE)) {
					Log.v(TAG, "Created new " + result.getClass());
				}
			}
			if (result instanceof Poolable) {
				((Poolable) result).getState().setRecycled(false /*isRecycled*/);
			}
			return result;
		}

		@Override
		public boolean release(@NonNull T instance) {
			// Marked recycled before the reset and return, so the flag is set even if the full
			// pool then drops the object.
			if (instance instanceof Poolable) {
				((Poolable) instance).getState().setRecycled(true /*isRecycled*/);
			}
			// Reset runs before the object goes back, so anything acquire hands out later is
			// already reset.
			resetter.reset(instance);
			return pool.release(instance);
		}
	}
}
