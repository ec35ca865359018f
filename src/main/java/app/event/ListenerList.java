package app.event;

import java.util.ArrayList;

/**
 * Listeners in the order they were added.
 */
public class ListenerList<T> {
    private final ArrayList<T> listeners = new ArrayList<>();

    public void add(T listener) {
        listeners.add(listener);
    }

    /**
     * The list itself, so callers may clear it.
     */
    public ArrayList<T> getAll() {
        return listeners;
    }
}
