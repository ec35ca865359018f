/*
 * Describes the parent title of a cast episode, with every field initialised so none is null by
 * default. Its static helpers turn library Collection and Genre objects into the name-only
 * CastCountry and CastCollection forms, copying just each getName() value and dropping everything
 * else.
 */
package com.belvodex.kktv.sharelibrary.library.model.cast.title;

import com.belvodex.kktv.sharelibrary.library.model.Artist;
import com.belvodex.kktv.sharelibrary.library.model.Collection;
import com.belvodex.kktv.sharelibrary.library.model.Genre;

import java.util.ArrayList;

public class ParentTitle {
    public String id = "";
    public String title = "";
    public CastCountry country = new CastCountry();
    public ArrayList<Artist> directors = new ArrayList<>();
    public ArrayList<Artist> writers = new ArrayList<>();
    public ArrayList<Artist> casts = new ArrayList<>();
    public ArrayList<CastCollection> genres = new ArrayList<>();
    public ArrayList<CastCollection> themes = new ArrayList<>();
    public ArrayList<CastCollection> tags = new ArrayList<>();
    public String defaultSubtitle = "";
    public String embeddedSubtitle = "";

    public ParentTitle() {
    }

    /**
     * Only the collection's name is kept, and it becomes the country title.
     */
    public static CastCountry catalogToCountry(Collection collection) {
        CastCountry country = new CastCountry();
        country.title = collection.getName();
        return country;
    }

    /**
     * Builds a new list in the input's order, with one CastCollection per entry whose title is
     * that entry's name; an empty input gives an empty list.
     */
    public static ArrayList<CastCollection> catalogToCollection(ArrayList<Collection> collections) {
        ArrayList<CastCollection> castCollections = new ArrayList<>();
        for (Collection collection: collections) {
            CastCollection castCollection = new CastCollection();
            castCollection.title = collection.getName();
            castCollections.add(castCollection);
        }
        return castCollections;
    }

    /**
     * Does the same mapping as catalogToCollection; each Genre is iterated through a Collection
     * variable, which compiles only because Genre is a Collection subtype.
     */
    public static ArrayList<CastCollection> genreToCollection(ArrayList<Genre> collections) {
        ArrayList<CastCollection> castCollections = new ArrayList<>();
        for (Collection collection: collections) {
            CastCollection castCollection = new CastCollection();
            castCollection.title = collection.getName();
            castCollections.add(castCollection);
        }
        return castCollections;
    }
}
