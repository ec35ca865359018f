/*
 * Mutable box around one value, which stays null until set when built empty.
 */
package app.util;

public class ValueHolder<T> {
  private T value;

  public ValueHolder() {

  }

  public ValueHolder(T value) {
    this.value = value;
  }

  public T getValue() {
    return value;
  }

  public void setValue(T value) {
    this.value = value;
  }
}
