package paging;

import java.util.ArrayList;

/**
 * Keeps the pages loaded so far: each setItems appends one page and moves the offset to the next
 * page (pages count from 1).
 */
public class PagingCache<T> {
    private final int limit;
    private int offset = 1;
    private final ArrayList<T> items = new ArrayList<>();

    public PagingCache(int limit) {
        this.limit = limit;
    }

    public int getOffset() {
        return offset;
    }

    public int getLimit() {
        return limit;
    }

    public void setItems(ArrayList<T> page) {
        items.addAll(page);
        offset++;
    }

    public ArrayList<T> getItems() {
        return items;
    }

    public void restore(ArrayList<T> cached, int nextPage) {
        items.clear();
        items.addAll(cached);
        offset = nextPage;
    }

    public void clear() {
        items.clear();
        offset = 1;
    }

    /**
     * A request that loads one page.
     */
    public interface PagingListener {
        void setPage(int page, int pageCount);

        boolean isLastPage();
    }
}
