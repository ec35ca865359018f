/*
 * Callback receiving non-null CallbackData through onNext and completion through onComplete.
 */
package app.callback;

import androidx.annotation.NonNull;

public interface Callback2 {
  void onNext(@NonNull CallbackData d);
  void onComplete();
}
