/*
 * Declares a callback with a single no-argument method, execute, that returns nothing.
 */
package billing;

public interface TaskCallback {
  void execute();
}
