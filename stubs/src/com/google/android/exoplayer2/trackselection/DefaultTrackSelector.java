// Stand-in for ExoPlayer 2.11's DefaultTrackSelector: maps track groups to renderers of their kind and chooses by parameters.
package com.google.android.exoplayer2.trackselection;

import androidx.annotation.Nullable;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each renderer gets every track group of its kind. A renderer's override wins; otherwise video adapts within the size limits,
 * audio plays its highest-bitrate track and text stays off.
 */
public class DefaultTrackSelector extends TrackSelector {

  private final TrackSelection.Factory adaptiveTrackSelectionFactory;
  private Parameters parameters = new ParametersBuilder().build();
  @Nullable private MappedTrackInfo currentMappedTrackInfo;

  public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    this.adaptiveTrackSelectionFactory = adaptiveTrackSelectionFactory;
  }

  public Parameters getParameters() {
    return parameters;
  }

  /**
   * Invalidates on every call, even for equal parameters; the library's selector invalidates only
   * when the new parameters differ, and these Parameters define no equals.
   */
  public void setParameters(Parameters parameters) {
    this.parameters = parameters;
    invalidate();
  }

  public ParametersBuilder buildUponParameters() {
    return parameters.buildUpon();
  }

  /** The mapping of the last selection, or null before the player selected tracks. */
  @Nullable
  public MappedTrackInfo getCurrentMappedTrackInfo() {
    return currentMappedTrackInfo;
  }

  @Override
  public TrackSelectionArray selectTracks(Renderer[] renderers, TrackGroupArray trackGroups) {
    int[] rendererTypes = new int[renderers.length];
    TrackGroupArray[] rendererTrackGroups = new TrackGroupArray[renderers.length];
    TrackSelection[] selections = new TrackSelection[renderers.length];
    // A group goes to every renderer of the type its MIME type or codecs give; the library offers
    // each group to the renderers by the format support they report and gives it to one renderer
    // only.
    for (int i = 0; i < renderers.length; i++) {
      rendererTypes[i] = renderers[i].getTrackType();
      List<TrackGroup> groups = new ArrayList<>();
      for (int g = 0; g < trackGroups.length; g++) {
        if (trackGroups.get(g).length > 0 && trackType(trackGroups.get(g).getFormat(0)) == rendererTypes[i]) {
          groups.add(trackGroups.get(g));
        }
      }
      rendererTrackGroups[i] = new TrackGroupArray(groups.toArray(new TrackGroup[0]));
      selections[i] = select(i, rendererTypes[i], rendererTrackGroups[i]);
    }
    currentMappedTrackInfo = new MappedTrackInfo(rendererTypes, rendererTrackGroups);
    return new TrackSelectionArray(selections);
  }

  @Nullable
  private TrackSelection select(int rendererIndex, int type, TrackGroupArray groups) {
    if (parameters.disabledRenderers.contains(rendererIndex) || groups.length == 0) {
      return null;
    }
    Map<TrackGroupArray, SelectionOverride> overrides = parameters.selectionOverrides.get(rendererIndex);
    if (overrides != null && overrides.containsKey(groups)) {
      SelectionOverride override = overrides.get(groups);
      if (override == null) {
        return null;
      }
      TrackGroup group = groups.get(override.groupIndex);
      return override.length == 1 ? new FixedTrackSelection(group, override.tracks[0])
          : adaptiveTrackSelectionFactory.createTrackSelection(group, override.tracks);
    }
    // With no override, text stays off here; the library selects a text track flagged as default
    // or forced, or one in the preferred language.
    TrackGroup group = groups.get(0);
    if (type == C.TRACK_TYPE_VIDEO) {
      List<Integer> allowed = new ArrayList<>();
      for (int t = 0; t < group.length; t++) {
        Format format = group.getFormat(t);
        if (format.width <= parameters.maxVideoWidth && format.height <= parameters.maxVideoHeight) {
          allowed.add(t);
        }
      }
      if (allowed.isEmpty()) {
        allowed.add(lowestBitrateTrack(group));
      }
      return adaptiveTrackSelectionFactory.createTrackSelection(
          group, allowed.stream().mapToInt(Integer::intValue).toArray());
    } else if (type == C.TRACK_TYPE_AUDIO) {
      // Takes the highest bitrate only; the library's selector weighs preferred language, channel
      // count and sample rate before bitrate.
      int best = 0;
      for (int t = 1; t < group.length; t++) {
        if (group.getFormat(t).bitrate > group.getFormat(best).bitrate) {
          best = t;
        }
      }
      return new FixedTrackSelection(group, best);
    }
    // Text is shown only when an override chooses it.
    return null;
  }

  private static int lowestBitrateTrack(TrackGroup group) {
    int lowest = 0;
    for (int t = 1; t < group.length; t++) {
      if (group.getFormat(t).bitrate < group.getFormat(lowest).bitrate) {
        lowest = t;
      }
    }
    return lowest;
  }

  /** From the MIME type (and, for text in MP4, the codecs). */
  private static int trackType(Format format) {
    String mimeType = format.containerMimeType == null ? "" : format.containerMimeType;
    String codecs = format.codecs == null ? "" : format.codecs;
    if (mimeType.startsWith("video/")) {
      return C.TRACK_TYPE_VIDEO;
    } else if (mimeType.startsWith("audio/")) {
      return C.TRACK_TYPE_AUDIO;
    } else if (mimeType.startsWith("text/") || mimeType.equals("application/ttml+xml")
        || codecs.startsWith("wvtt") || codecs.startsWith("stpp")) {
      return C.TRACK_TYPE_TEXT;
    }
    return C.TRACK_TYPE_UNKNOWN;
  }

  /** Which track groups each renderer can play. */
  public static final class MappedTrackInfo {
    private final int[] rendererTypes;
    private final TrackGroupArray[] rendererTrackGroups;

    MappedTrackInfo(int[] rendererTypes, TrackGroupArray[] rendererTrackGroups) {
      this.rendererTypes = rendererTypes;
      this.rendererTrackGroups = rendererTrackGroups;
    }

    /** C.TRACK_TYPE_* of the renderer. */
    public int getRendererType(int rendererIndex) {
      return rendererTypes[rendererIndex];
    }

    public TrackGroupArray getTrackGroups(int rendererIndex) {
      return rendererTrackGroups[rendererIndex];
    }
  }

  /** Tracks chosen by hand for a renderer: a group of its TrackGroupArray and tracks in that group. */
  public static final class SelectionOverride {
    /**
     * Defines no equals or hashCode, so overrides compare by identity; the library's override
     * compares group index and tracks.
     */
    public final int groupIndex;
    public final int[] tracks;
    public final int length;

    public SelectionOverride(int groupIndex, int... tracks) {
      this.groupIndex = groupIndex;
      this.tracks = tracks.clone();
      this.length = tracks.length;
    }
  }

  public static final class Parameters {
    final int maxVideoWidth;
    final int maxVideoHeight;
    /**
     * Stored but never read when selecting; the library turns on tunneling with this session when
     * the renderers support it.
     */
    final int tunnelingAudioSessionId;
    /** renderer index to (its track groups to the override; a null override turns the renderer off for them) */
    final Map<Integer, Map<TrackGroupArray, SelectionOverride>> selectionOverrides;
    final Set<Integer> disabledRenderers;

    private Parameters(ParametersBuilder builder) {
      maxVideoWidth = builder.maxVideoWidth;
      maxVideoHeight = builder.maxVideoHeight;
      tunnelingAudioSessionId = builder.tunnelingAudioSessionId;
      selectionOverrides = copy(builder.selectionOverrides);
      disabledRenderers = new HashSet<>(builder.disabledRenderers);
    }

    public ParametersBuilder buildUpon() {
      return new ParametersBuilder(this);
    }
  }

  public static final class ParametersBuilder {
    private int maxVideoWidth = Integer.MAX_VALUE;
    private int maxVideoHeight = Integer.MAX_VALUE;
    private int tunnelingAudioSessionId = 0;
    private final Map<Integer, Map<TrackGroupArray, SelectionOverride>> selectionOverrides;
    private final Set<Integer> disabledRenderers;

    public ParametersBuilder() {
      selectionOverrides = new HashMap<>();
      disabledRenderers = new HashSet<>();
    }

    private ParametersBuilder(Parameters parameters) {
      maxVideoWidth = parameters.maxVideoWidth;
      maxVideoHeight = parameters.maxVideoHeight;
      tunnelingAudioSessionId = parameters.tunnelingAudioSessionId;
      selectionOverrides = copy(parameters.selectionOverrides);
      disabledRenderers = new HashSet<>(parameters.disabledRenderers);
    }

    public ParametersBuilder setMaxVideoSize(int maxVideoWidth, int maxVideoHeight) {
      this.maxVideoWidth = maxVideoWidth;
      this.maxVideoHeight = maxVideoHeight;
      return this;
    }

    public ParametersBuilder clearVideoSizeConstraints() {
      return setMaxVideoSize(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    /** Audio session for tunneled playback (the stand-in has no decoder to tunnel). */
    public ParametersBuilder setTunnelingAudioSessionId(int tunnelingAudioSessionId) {
      this.tunnelingAudioSessionId = tunnelingAudioSessionId;
      return this;
    }

    public ParametersBuilder setRendererDisabled(int rendererIndex, boolean disabled) {
      if (disabled) {
        disabledRenderers.add(rendererIndex);
      } else {
        disabledRenderers.remove(rendererIndex);
      }
      return this;
    }

    public ParametersBuilder setSelectionOverride(int rendererIndex, TrackGroupArray groups,
        @Nullable SelectionOverride override) {
      Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
      if (overrides == null) {
        overrides = new HashMap<>();
        selectionOverrides.put(rendererIndex, overrides);
      }
      overrides.put(groups, override);
      return this;
    }

    public ParametersBuilder clearSelectionOverride(int rendererIndex, TrackGroupArray groups) {
      Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
      if (overrides != null) {
        overrides.remove(groups);
      }
      return this;
    }

    public ParametersBuilder clearSelectionOverrides(int rendererIndex) {
      selectionOverrides.remove(rendererIndex);
      return this;
    }

    public ParametersBuilder clearSelectionOverrides() {
      selectionOverrides.clear();
      return this;
    }

    public Parameters build() {
      return new Parameters(this);
    }
  }

  private static Map<Integer, Map<TrackGroupArray, SelectionOverride>> copy(
      Map<Integer, Map<TrackGroupArray, SelectionOverride>> overrides) {
    Map<Integer, Map<TrackGroupArray, SelectionOverride>> copy = new HashMap<>();
    for (Map.Entry<Integer, Map<TrackGroupArray, SelectionOverride>> entry : overrides.entrySet()) {
      copy.put(entry.getKey(), new HashMap<>(entry.getValue()));
    }
    return copy;
  }
}
