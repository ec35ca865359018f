// Stand-in for ExoPlayer 2.11's EventDispatcher: keeps listeners with their handlers and posts each event to every listener on its own handler.
package com.google.android.exoplayer2.util;

import android.os.Handler;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventDispatcher<T> {

  public interface Event<T> {
    void sendTo(T listener);
  }

  private static final class HandlerAndListener<T> {
    final Handler handler;
    final T listener;

    HandlerAndListener(Handler handler, T listener) {
      this.handler = handler;
      this.listener = listener;
    }
  }

  private final CopyOnWriteArrayList<HandlerAndListener<T>> listeners = new CopyOnWriteArrayList<>();

  public void addListener(Handler handler, T listener) {
    removeListener(listener);
    listeners.add(new HandlerAndListener<>(handler, listener));
  }

  public void removeListener(T listener) {
    for (HandlerAndListener<T> entry : listeners) {
      if (entry.listener == listener) {
        // ExoPlayer marks a removed entry released, so events already posted for it are dropped;
        // here those posted events still reach the listener.
        listeners.remove(entry);
      }
    }
  }

  public void dispatch(Event<T> event) {
    for (HandlerAndListener<T> entry : listeners) {
      entry.handler.post(() -> event.sendTo(entry.listener));
    }
  }
}
