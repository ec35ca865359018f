/*
 * Builds an authorized GET request for a collection of titles and turns its JSON reply into
 * titles, filters, a heading and paging state. Callers choose the collection in the constructor,
 * add paging through setPage and filter queries through applyFilters, and read the getters once
 * parseData has run. The paging object set up in setPage and filled in parseData is what answers
 * isLastPage for the paging cache.
 */
package app.api2;

import android.net.Uri;

import com.belvodex.kktv.sharelibrary.library.model.Filter;
import com.belvodex.kktv.sharelibrary.library.model.Title;

import java.util.ArrayList;

import org.json.JSONObject;

import api.HttpMethod;
import app.api.ApiRequest;
import app.api.AuthorizedRequest;
import app.api.PaginationState;
import paging.PagingCache;
import app.util.JsonUtils;

public class ThemeCollectionRequest extends AuthorizedRequest implements PagingCache.PagingListener {
    private PaginationState pager = new PaginationState();
    private String collectionId;
    private ArrayList<Title> titles = new ArrayList<>();
    private String title = "";
    private ArrayList<Filter> filters = new ArrayList<>();

    public ThemeCollectionRequest() {
        // The no-argument form always targets one fixed theme collection whose name is
        // percent-encoded with Uri.encode, and it leaves collectionId null.
        super(HttpMethod.GET, ApiRequest.getBaseUrl() + "v3/collections/theme:" + Uri.encode("免費"));
    }

    public enum SortOrder {
        LATEST("0"),
        HOT("1"),
        RATING("2");

        private String property;

        SortOrder(String property) {
            this.property = property;
        }

        public String getProperty() {
            return property;
        }

        /**
         * Any string that matches no constant, including null, falls back to LATEST, since equals
         * on a non-null property never matches null.
         */
        public static SortOrder fromProperty(String property) {
            for(SortOrder value: values()) {
                if(value.property.equals(property)) return value;
            }

            return LATEST;
        }
    }

    public ThemeCollectionRequest(String collectionId) {
        super(HttpMethod.GET, ApiRequest.getBaseUrl() + "v3/collections/" + collectionId);

        this.collectionId = collectionId;
    }

    @Override
    protected void parseData(JSONObject json) {
        titles = JsonUtils.getListOf(json, "items", new JsonUtils.JsonObjectFactory<Title>() {
            @Override
            public Title create(JSONObject json) {
                return new Title(json);
            }
        });

        filters = JsonUtils.getListOf(json, "filter", new JsonUtils.JsonObjectFactory<Filter>() {
            @Override
            public Filter create(JSONObject json) {
                return new Filter(json);
            }
        });

        title = JsonUtils.getString(json, "title");
        pager.updateFromJson(json);
    }

    @Override
    public boolean isLastPage() {
        return pager.isLastPage();
    }

    @Override
    public void setPage(int page, int pageCount) {
        // Sends the page number and page size as query parameters and also records the size in the
        // pager, which it needs to decide isLastPage.
        addQuery("page", String.valueOf(page));
        addQuery("page_size", String.valueOf(pageCount));

        pager.setPageSize(pageCount);
    }

    /**
     * Items with an empty name add no query; each remaining item becomes a query whose key is its
     * type and whose value is its name. It returns this so calls can be chained.
     */
    public ThemeCollectionRequest applyFilters(ArrayList<Filter.Item> filters) {
        for(Filter.Item filter : filters)
            if (!filter.getName().isEmpty())
                addQuery(filter.getType(), filter.getName());

        return this;
    }

    public ArrayList<Filter> getFilters() {
        return filters;
    }

    public ArrayList<Title> getTitles() {
        return titles;
    }

    public String getTitle() {
        return title;
    }
}
