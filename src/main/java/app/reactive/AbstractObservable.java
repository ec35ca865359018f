package app.reactive;

import d8.f_2;

import g8.b_2;

import j8.d_2;

import x8.e_2;

/**
 * Observable whose {@link #subscribe()} returns the {@link b_2} handed to the collector
 * passed to {@link #subscribeActual(d_2)}.
 *
 * @param <T> The event type
 */
public abstract class AbstractObservable<T> extends f_2<T> {

  /**
   * Subscribes a collector and returns what it captured.
   *
   * @return the captured {@link b_2}
   */
  public final b_2 subscribe() {
    e_2 disposable = new e_2();
    subscribeActual(disposable);
    // Read right after subscribeActual returns, so only a value handed over during that call is
    // seen.
    return disposable.a;
  }

  /**
   * Hands the {@link b_2} to the given consumer.
   *
   * @param observer the consumer that receives the {@link b_2}
   */
  public abstract void subscribeActual(d_2<? super b_2> observer);
}
