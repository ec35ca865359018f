/*
 * Picks the last representation index of an adaptation set, ignoring the given times.
 */
package app.playlist;

import app.model.AdaptationSet;

public class LastIndexResolver {
  public int lastIndex(AdaptationSet adaptationSet, long playlistStartUnixTimeSec,
      long endOfVideoUnixTimeSec, long endOfTimeTickUnixTimeSec) {
    // An empty representation list gives -1.
    return adaptationSet.representations.size() - 1;
  }
}
