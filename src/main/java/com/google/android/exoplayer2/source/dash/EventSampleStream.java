/*
 * Exposes a DASH manifest event stream as a sample stream. The first read yields the format, and
 * each later read encodes the next event with EventMessageEncoder into one key-frame buffer
 * stamped with that event's time. eventIndex points at the next event and is moved by seeks and
 * skips through a binary search over the event times. While manifestPublished is true, the
 * manifest can still grow: running out of events then reads nothing instead of signalling end of
 * stream, and a seek past the last event is held in pendingSeekUs and reapplied by
 * updateEventStream.
 */
package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.metadata.emsg.EventMessageEncoder;
import com.google.android.exoplayer2.source.SampleStream;
import com.google.android.exoplayer2.source.dash.manifest.EventStream;
import com.google.android.exoplayer2.util.Util;

/* package */ final class EventSampleStream implements SampleStream {

  private final Format format;
  private final EventMessageEncoder eventMessageEncoder;

  /**
   * Searched with binarySearchCeil, so the times are taken to be in ascending order.
   */
  private long[] eventTimesUs;
  private EventStream eventStream;
  private boolean manifestPublished;

  /**
   * Index of the next event to read. It equals eventTimesUs.length when all events are consumed.
   */
  private int eventIndex;
  private long pendingSeekUs;
  private boolean formatSent;

  /** Creates a new event sample stream. */
  public EventSampleStream(EventStream eventStream, Format upstreamFormat, boolean manifestPublished) {
    format = upstreamFormat;
    this.eventStream = eventStream;
    eventMessageEncoder = new EventMessageEncoder();
    pendingSeekUs = C.TIME_UNSET;
    eventTimesUs = eventStream.presentationTimesUs;
    updateEventStream(eventStream, manifestPublished);
  }

  public String getEventStreamId() {
    return eventStream.id();
  }

  public void seekToUs(long positionUs) {
    // Finds the first event at or after positionUs. For times [0, 1000, 2000], 1500 gives 2 and
    // 2500 gives 3, which equals the length.
    eventIndex = Util.binarySearchCeil(eventTimesUs, positionUs, true, false);
    boolean isAfterManifestUpdate = manifestPublished && eventIndex == eventTimesUs.length;
    // Only a seek past the end of a still-published stream is kept, so it can be reapplied once
    // more events arrive.
    pendingSeekUs = isAfterManifestUpdate ? positionUs : C.TIME_UNSET;
  }

  /**
   * Updates the event sequence numbers and event stream.
   *
   * @param newEventStream The new {@link EventStream}.
   * @param newManifestPublished The new manifest publish state.
   */
  public void updateEventStream(EventStream newEventStream, boolean newManifestPublished) {
    // Time of the last event already read, or unset if none has been read yet.
    long lastEventTimeUs = eventIndex == 0 ? C.TIME_UNSET : eventTimesUs[eventIndex-1];
    this.manifestPublished = newManifestPublished;
    this.eventStream = newEventStream;
    this.eventTimesUs = eventStream.presentationTimesUs;
    if (pendingSeekUs != C.TIME_UNSET) {
      seekToUs(pendingSeekUs);
    } else if (lastEventTimeUs != C.TIME_UNSET) {
      // A strict search resumes after the last read event. For example, having read the event at
      // 1000, new times [1000, 2000, 3000] give index 1.
      eventIndex = Util.binarySearchCeil(eventTimesUs, lastEventTimeUs, false, false);
    }
  }

  // SampleStream implementation.

  @Override
  public boolean isReady() {
    return true;
  }

  @Override
  public void maybeThrowError() {}

  @Override
  public int readData(FormatHolder formatHolder, DecoderInputBuffer buffer, boolean formatRequired) {
    if (formatRequired || !formatSent) {
      formatHolder.format = format;
      formatSent = true;
      return C.RESULT_FORMAT_READ;
    }
    int sampleIndex = eventIndex;
    if (sampleIndex == eventTimesUs.length) {
      if (!manifestPublished) {
        buffer.setFlags(C.BUFFER_FLAG_END_OF_STREAM);
        return C.RESULT_BUFFER_READ;
      } else {
        return C.RESULT_NOTHING_READ;
      }
    }
    // The index advances before encoding, so an event that encodes to null is passed over with
    // RESULT_NOTHING_READ.
    eventIndex = sampleIndex + 1;

    byte[] serializedEvent = eventMessageEncoder.encode(eventStream.events[sampleIndex]);
    if (serializedEvent != null) {
      buffer.ensureSpaceForWrite(serializedEvent.length);
      buffer.data.put(serializedEvent);
      buffer.timeUs = eventTimesUs[sampleIndex];
      buffer.setFlags(C.BUFFER_FLAG_KEY_FRAME);
      return C.RESULT_BUFFER_READ;
    }

    return C.RESULT_NOTHING_READ;
  }

  @Override
  public int skipData(long positionUs) {
    // Taking the max keeps skips from moving backward. The return value is the number of events
    // skipped over.
    int newEventIndex = Math.max(eventIndex, Util.binarySearchCeil(
        eventTimesUs, positionUs, true, false));
    int skipped = newEventIndex - eventIndex;
    eventIndex = newEventIndex;
    return skipped;
  }
}
