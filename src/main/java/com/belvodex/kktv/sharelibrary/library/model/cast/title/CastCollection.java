/*
 * A name-only entry holding one title string, empty by default.
 */
package com.belvodex.kktv.sharelibrary.library.model.cast.title;

public class CastCollection {
    public String title = "";

    public CastCollection() {
    }
}
