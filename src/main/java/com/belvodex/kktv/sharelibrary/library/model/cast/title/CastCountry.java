/*
 * A country reduced to a single title string, empty by default.
 */
package com.belvodex.kktv.sharelibrary.library.model.cast.title;

public class CastCountry {
    public String title = "";

    public CastCountry() {
    }
}
