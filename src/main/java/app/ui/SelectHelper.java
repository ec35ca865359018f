/*
 * Keeps the selected items in a LinkedHashMap keyed by id, so count, lookup and the id list all
 * come from the map in selection order. toggle and clear change the map first and then notify each
 * registered Select in registration order.
 */
package app.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The selected items of a list, by id, in the order they were selected.
 */
public class SelectHelper<T> {
    /**
     * What a list with selectable rows tells of its selection.
     */
    public interface Listener {
        ArrayList<String> getSelectedIds();

        int getSelectCount();
    }

    /**
     * Hears the selection change.
     */
    public interface Select {
        void onSelectionChanged();

        void onItemSelected(Object item);

        void onItemDeselected(Object item);
    }

    private final LinkedHashMap<String, T> selected = new LinkedHashMap<>();
    private final ArrayList<Select> listeners = new ArrayList<>();

    public void add(Select listener) {
        listeners.add(listener);
    }

    /**
     * The selected ids.
     */
    public ArrayList<String> getSelects() {
        // A copy, so callers may change it without touching the selection.
        return new ArrayList<>(selected.keySet());
    }

    public int count() {
        return selected.size();
    }

    public boolean isSelected(String id) {
        return selected.containsKey(id);
    }

    public void toggle(String id, T item) {
        // An id already present toggles off, and the item passed now is reported, not the stored
        // one.
        if (selected.remove(id) != null) {
            for (Select listener : listeners) {
                listener.onItemDeselected(item);
            }
        } else {
            selected.put(id, item);
            for (Select listener : listeners) {
                listener.onItemSelected(item);
            }
        }
        for (Select listener : listeners) {
            listener.onSelectionChanged();
        }
    }

    public void clear() {
        // No per-item deselect events are sent here, only the single change event, even when
        // nothing was selected.
        selected.clear();
        for (Select listener : listeners) {
            listener.onSelectionChanged();
        }
    }
}
