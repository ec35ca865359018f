/*
 * Holds a browse page: a list of Country entries under the "collections" key and a list of titles
 * under "expire_soon". It is built from a JSON object or restored from a Parcel, and the Parcel
 * constructor must read the two lists in the same order that writeToParcel writes them.
 */
package com.belvodex.kktv.sharelibrary.library.model.browse;

import android.os.Parcel;
import android.os.Parcelable;

import com.belvodex.kktv.sharelibrary.library.model.Collection;
import com.belvodex.kktv.sharelibrary.library.model.Title;

import app.util.JsonUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class Browse implements Parcelable {

    public ArrayList<Country> collections = new ArrayList<>();
    public ArrayList<Title> expireSoonList = new ArrayList<>();

    public Browse() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // collections goes first and expireSoonList second, and the Parcel constructor reads them
        // back in that order.
        dest.writeList(this.collections);
        dest.writeList(this.expireSoonList);
    }

    public Browse(JSONObject obj) {
        // Both fields are replaced by the lists JsonUtils.getList builds for each key, so the
        // empty defaults only remain after the no-argument constructor.
        this.collections = JsonUtils.getList(obj, "collections", Country.class);
        this.expireSoonList = JsonUtils.getList(obj, "expire_soon", Title.class);
    }

    protected Browse(Parcel in) {
        this.collections = new ArrayList<Country>();
        in.readList(this.collections, Collection.class.getClassLoader());
        this.expireSoonList = new ArrayList<Title>();
        in.readList(this.expireSoonList, Title.class.getClassLoader());
    }

    public static final Parcelable.Creator<Browse> CREATOR = new Parcelable.Creator<Browse>() {
        @Override
        public Browse createFromParcel(Parcel source) {
            return new Browse(source);
        }

        @Override
        public Browse[] newArray(int size) {
            return new Browse[size];
        }
    };
}
