/*
 * Holds one listener in a single slot. Every setter alias writes the same field and replaces any
 * earlier listener, and every query alias reads it. add and addListener therefore never keep more
 * than one.
 */
package listener;

/**
 * Holds at most one listener. The other names of each member are the forms its callers use.
 */
public class ListenerHolder<T> {
    private T listener;

    public T getListener() {
        return listener;
    }

    public void setListener(T listener) {
        this.listener = listener;
    }

    /**
     * True only while a non-null listener is set; setting null empties the slot the same way
     * clearListener does.
     */
    public boolean hasListener() {
        return listener != null;
    }

    public void clearListener() {
        listener = null;
    }

    public void attach(T listener) {
        setListener(listener);
    }

    public void detach() {
        clearListener();
    }

    public void setCallback(T listener) {
        setListener(listener);
    }

    public void add(T listener) {
        setListener(listener);
    }

    public void addListener(T listener) {
        setListener(listener);
    }

    public void set(T listener) {
        setListener(listener);
    }

    /**
     * Plural only in name: it tells whether the one slot is filled.
     */
    public boolean hasListeners() {
        return hasListener();
    }

    public T get() {
        return listener;
    }

    public void setValue(T listener) {
        setListener(listener);
    }

    public T getValue() {
        return listener;
    }

    public boolean hasValue() {
        return hasListener();
    }

    public boolean isPresent() {
        return hasListener();
    }
}
