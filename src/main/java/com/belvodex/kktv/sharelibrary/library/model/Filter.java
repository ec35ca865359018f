/*
 * Parses a filter's item array from JSON into Filter.Item values and carries them through a Parcel
 * as a typed list. Filter writes the list with writeTypedList and reads it back through
 * Item.CREATOR, so Item's write and read orders must match field for field.
 */
package com.belvodex.kktv.sharelibrary.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.JsonUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One filter of a collection page ({items: [{title, type, name}]}). Choosing an item adds the
 * query parameter type=name to the collection request.
 */
public class Filter implements Parcelable {
    /**
     * Starts empty, so a JSON with no items still yields a list rather than null.
     */
    private ArrayList<Item> items = new ArrayList<>();

    public Filter(JSONObject jsonObject) {
        JSONArray array = jsonObject.optJSONArray("items");
        // A missing items array skips the loop, and an entry that isn't an object is skipped.
        // Positions in items can therefore differ from those in the JSON; for example, [obj, 5,
        // obj] gives two items.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject itemJson = array.optJSONObject(i);
            if (itemJson != null) {
                items.add(new Item(JsonUtils.getString(itemJson, "title"),
                        JsonUtils.getString(itemJson, "type"), JsonUtils.getString(itemJson, "name")));
            }
        }
    }

    public ArrayList<Item> getItems() {
        return items;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the list size and then each Item through its writeToParcel; createTypedArrayList
        // in the Parcel constructor reads this same shape.
        dest.writeTypedList(this.items);
    }

    protected Filter(Parcel in) {
        // Replaces the initializer's list with the one the parcel holds.
        this.items = in.createTypedArrayList(Item.CREATOR);
    }

    public static final Parcelable.Creator<Filter> CREATOR = new Parcelable.Creator<Filter>() {
        @Override
        public Filter createFromParcel(Parcel source) {
            return new Filter(source);
        }

        @Override
        public Filter[] newArray(int size) {
            return new Filter[size];
        }
    };

    /**
     * A choice of a filter: title is what the user sees, type and name form the query parameter.
     */
    public static class Item implements Parcelable {
        private String title;
        private String type;
        private String name;

        public Item(String title, String type, String name) {
            this.title = title;
            this.type = type;
            this.name = name;
        }

        public String getTitle() {
            return title;
        }

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Order is title, type, name; the Parcel constructor reads them in that order, so
            // changing one side swaps values between fields.
            dest.writeString(this.title);
            dest.writeString(this.type);
            dest.writeString(this.name);
        }

        protected Item(Parcel in) {
            // readString may return null, and no default is applied here, unlike Collection and
            // Genre.
            this.title = in.readString();
            this.type = in.readString();
            this.name = in.readString();
        }

        /**
         * Filter's createTypedArrayList uses this to rebuild each item.
         */
        public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
            @Override
            public Item createFromParcel(Parcel source) {
                return new Item(source);
            }

            @Override
            public Item[] newArray(int size) {
                return new Item[size];
            }
        };
    }
}
