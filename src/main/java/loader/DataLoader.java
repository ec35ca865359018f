/*
 * Loads a list of items through a request object that a provider creates, and routes the results
 * through a paging cache when the loader was built with a positive limit. Each load() call creates
 * a fresh source, gives it the cache's offset and limit if it supports paging, attaches a result
 * listener and then executes it. On success the shared items list is cleared and refilled, either
 * from the cache after handing it the parsed page or straight from the provider. setCachedItems
 * and clearCache let the caller seed or reset that cache between loads.
 */
package loader;

import java.util.ArrayList;

import api.ApiError;
import api.ApiStatus;
import api.HttpRequest;

import app.api.ApiRequest;
import paging.PagingCache;
import app.ui3.PageLoader;
import app.ui3.TaskQueue;

public class DataLoader<T, S extends HttpRequest> {

    private ArrayList<T> items = new ArrayList<>();
    private S source;

    private DataProvider<T, S> provider;
    private PagingCache<T> cache;

    public DataLoader(int limit, DataProvider<T, S> provider) {
        // A limit of zero or less leaves cache null, and every later cache use checks for null, so
        // items then come straight from the provider.
        if (limit > 0) {
            this.cache = new PagingCache<>(limit);
        }

        this.provider = provider;
    }

    public ArrayList<T> getItems() {
        return items;
    }

    public boolean isFromCache() {
        // True only for a paging source that reports its last page; before the first load() the
        // source is null, so this returns false.
        return source instanceof PagingCache.PagingListener && ((PagingCache.PagingListener)source).isLastPage();
    }

    public void load(TaskQueue.CancelListener onCanceled, PageLoader.Listener listener) {
        source = provider.createSource();

        // The page has to be set before execute() so the request asks for the slice the cache
        // expects next.
        if (cache != null && source instanceof PagingCache.PagingListener) {
            ((PagingCache.PagingListener) source).setPage(cache.getOffset(), cache.getLimit());
        }

        source.setListener(new HttpRequest.Listener() {
            @Override
            public void onSuccess() {
                // Clearing first makes a reload replace the contents instead of appending, and
                // callers holding the list from getItems() see the update in place.
                items.clear();

                if (cache != null) {
                    cache.setItems(provider.loadItems(source));
                    items.addAll(cache.getItems());
                } else {
                    items.addAll(provider.loadItems(source));
                }

                listener.onCancelled(source);
            }

            @Override
            public void onError(ApiError error) {
                // Only ApiRequest sources expose a response status, so any other source goes
                // straight to onCleared.
                if (source instanceof ApiRequest) {
                    ApiStatus status = ((ApiRequest) source).getResponse();

                    // A 404 that carries a subtype is still passed on as a result
                    if (error.getCode() == 404 && !status.getSubtype().isEmpty()) {
                        listener.onCancelled(source);
                    } else {
                        listener.onCleared();
                    }
                } else {
                    listener.onCleared();
                }
            }
        });

        source.execute();
    }

    /**
     * Shows pages loaded earlier (kept by the caller) and continues from nextPage.
     */
    public void setCachedItems(ArrayList<T> cached, int nextPage) {
        items.clear();
        // The caller's pages are shown at once, and restore() lets the next load() continue from
        // nextPage instead of restarting.
        items.addAll(cached);
        if (cache != null) {
            cache.restore(cached, nextPage);
        }
    }

    public void clearCache() {
        if (cache != null) {
            cache.clear();
        }
    }

    public interface DataProvider<T, S> {
        S createSource();
        ArrayList<T> loadItems(S source);
    }
}
