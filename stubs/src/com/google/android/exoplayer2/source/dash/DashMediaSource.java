// Stand-in for ExoPlayer 2.11's DashMediaSource: loads the MPD and gives the player its duration, tracks and WebVTT text.
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import androidx.annotation.Nullable;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.text.webvtt.WebvttCue;
import com.google.android.exoplayer2.text.webvtt.WebvttCueParser;
import com.google.android.exoplayer2.text.webvtt.WebvttCssStyle;
import com.google.android.exoplayer2.text.webvtt.WebvttParserUtil;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.util.ParsableByteArray;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The MPD is loaded and parsed on a loader thread; each AdaptationSet is a TrackGroup. Text tracks that are single WebVTT files
 * are loaded and parsed when the player selects them.
 */
public final class DashMediaSource implements MediaSource {

  private final Uri manifestUri;
  private final DataSource.Factory manifestDataSourceFactory;
  private final DataSource.Factory chunkDataSourceFactory;
  private final ParsingLoadable.Parser<? extends DashManifest> manifestParser;
  @Nullable private final DrmSessionManager<?> drmSessionManager;
  @Nullable private DashManifest manifest;
  private TrackGroupArray trackGroups = TrackGroupArray.EMPTY;
  private volatile boolean released;

  private DashMediaSource(Uri manifestUri, DataSource.Factory manifestDataSourceFactory,
      DataSource.Factory chunkDataSourceFactory, ParsingLoadable.Parser<? extends DashManifest> manifestParser,
      @Nullable DrmSessionManager<?> drmSessionManager) {
    this.manifestUri = manifestUri;
    this.manifestDataSourceFactory = manifestDataSourceFactory;
    this.chunkDataSourceFactory = chunkDataSourceFactory;
    this.manifestParser = manifestParser;
    this.drmSessionManager = drmSessionManager;
  }

  @Override
  public void prepareSource(Handler handler, SourceListener listener) {
    if (drmSessionManager != null) {
      drmSessionManager.prepare();
    }
    // The manifest is fetched once with no retry and never reloaded; the library's source loads it
    // through its Loader with retries and refreshes the manifests of live streams.
    new Thread(() -> {
      try {
        byte[] data = manifestDataSourceFactory.createDataSource().read(manifestUri);
        DashManifest loaded = manifestParser.parse(manifestUri, new ByteArrayInputStream(data));
        handler.post(() -> {
          if (!released) {
            onManifestLoaded(loaded);
            listener.onSourcePrepared();
          }
        });
      } catch (IOException e) {
        handler.post(() -> {
          if (!released) {
            listener.onSourceError(e);
          }
        });
      }
    }, "DashManifestLoader").start();
  }

  private void onManifestLoaded(DashManifest manifest) {
    this.manifest = manifest;
    TrackGroup[] groups = new TrackGroup[manifest.adaptationSets.size()];
    for (int i = 0; i < groups.length; i++) {
      List<DashManifest.Representation> representations = manifest.adaptationSets.get(i).representations;
      Format[] formats = new Format[representations.size()];
      for (int j = 0; j < formats.length; j++) {
        formats[j] = representations.get(j).format;
      }
      groups[i] = new TrackGroup(formats);
    }
    trackGroups = new TrackGroupArray(groups);
  }

  @Override
  public void releaseSource() {
    if (!released && drmSessionManager != null) {
      drmSessionManager.release();
    }
    released = true;
  }

  @Override
  public long getDurationMs() {
    return manifest == null ? C.TIME_UNSET : manifest.durationMs;
  }

  @Override
  public TrackGroupArray getTrackGroups() {
    return trackGroups;
  }

  @Nullable
  @Override
  public DrmSessionManager<?> getDrmSessionManager() {
    return drmSessionManager;
  }

  /** The Representation must be one WebVTT file (mimeType text/vtt). */
  @Override
  public List<WebvttCue> loadCues(Format textFormat) throws IOException {
    DashManifest current = manifest;
    if (current != null && "text/vtt".equals(textFormat.containerMimeType)) {
      for (DashManifest.AdaptationSet set : current.adaptationSets) {
        for (DashManifest.Representation representation : set.representations) {
          if (representation.format == textFormat) {
            return parseWebvtt(chunkDataSourceFactory.createDataSource().read(Uri.parse(representation.baseUrl)));
          }
        }
      }
    }
    // Any other text track ends in this exception, including segmented or in-MP4 subtitles that
    // the library's source can load.
    throw new ParserException("Not a WebVTT track of this manifest: " + textFormat);
  }

  /** A whole WebVTT file: the header block, then cue blocks (other blocks are skipped by parseCue). */
  private static List<WebvttCue> parseWebvtt(byte[] data) throws ParserException {
    ParsableByteArray input = new ParsableByteArray();
    input.reset(data, data.length);
    WebvttParserUtil.validateWebvttHeaderLine(input);
    while (!TextUtils.isEmpty(input.readLine())) {}
    WebvttCueParser parser = new WebvttCueParser();
    WebvttCue.Builder builder = new WebvttCue.Builder();
    List<WebvttCssStyle> styles = Collections.emptyList();
    List<WebvttCue> cues = new ArrayList<>();
    while (input.getPosition() < data.length) {
      if (parser.parseCue(input, builder, styles)) {
        cues.add(builder.build());
        builder.reset();
      }
    }
    return cues;
  }

  public static final class Factory {
    private final DefaultDashChunkSource.Factory chunkSourceFactory;
    private final DataSource.Factory manifestDataSourceFactory;
    private ParsingLoadable.Parser<? extends DashManifest> manifestParser = new DashManifestParser();
    @Nullable private DrmSessionManager<?> drmSessionManager;

    public Factory(DataSource.Factory dataSourceFactory) {
      this(new DefaultDashChunkSource.Factory(dataSourceFactory), dataSourceFactory);
    }

    public Factory(DefaultDashChunkSource.Factory chunkSourceFactory, DataSource.Factory manifestDataSourceFactory) {
      this.chunkSourceFactory = chunkSourceFactory;
      this.manifestDataSourceFactory = manifestDataSourceFactory;
    }

    public Factory setDrmSessionManager(DrmSessionManager<?> drmSessionManager) {
      this.drmSessionManager = drmSessionManager;
      return this;
    }

    public Factory setManifestParser(ParsingLoadable.Parser<? extends DashManifest> manifestParser) {
      this.manifestParser = manifestParser;
      return this;
    }

    public DashMediaSource createMediaSource(Uri uri) {
      // Only the chunk factory's data source factory is kept here, whereas the library builds a
      // DefaultDashChunkSource from it to load the media segments of each period.
      return new DashMediaSource(uri, manifestDataSourceFactory, chunkSourceFactory.dataSourceFactory,
          manifestParser, drmSessionManager);
    }
  }
}
