/*
 * Plain data for a cast episode: numbers default to -1, strings to empty and parentTitle to an
 * empty ParentTitle, so no field is null until it is assigned.
 */
package com.belvodex.kktv.sharelibrary.library.model.cast;

import com.belvodex.kktv.sharelibrary.library.model.cast.title.ParentTitle;

public class CastEpisode {
    public String id = "";
    public int seriesIdx = -1;
    public int episodeIdx = -1;
    public int releaseYear = -1;
    public String contentProvider = "";
    public String contentAgent = "";
    public String title = "";
    public String seriesTitle = "";
    public ParentTitle parentTitle = new ParentTitle();
}
