/*
 * Schedules and shows video ads at cue points inside the host's content playback. After
 * startAutoRequestAd, a main-looper handler runs pollProgress every 500 ms. Each poll reads the
 * content position from the progress provider, builds the sorted cue-point map once a duration is
 * known, and lets checkCuePoints pick the cue point to prepare or request; loadAdBreak creates a
 * fresh DisplayAd for that break. DisplayAd reports back through displayListener, which updates
 * the AdBreakMgr counters and asks the InStreamAdListener to pause or resume content. The host
 * then calls play() to attach the ad view and stop() to remove it and resume polling; the
 * impression set, requested-cue-point set and breakMgr carry state from one poll to the next.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.support.os.handler.MainLooperHandler;
import com.torrobex.sdk.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Implements ActivityStatusListener so polling halts while the activity is paused and restarts on
 * resume.
 */
public class InStreamAd implements ActivityStatusListener {

  /**
   * Lead time before a cue point at which checkCuePoints starts loading that break, e.g. position
   * 95000 with a cue point at 120000 gives a gap of 25000, under this value, so the break is
   * loaded with offset 25000.
   */
  public static final int AD_PREPARE_ADVANCE_TIME = 30000;

  /**
   * The value -1 marks "not known"; AdBreakMgr.reset restores these, and onVideoProgress tests for
   * them to see that a counter has not been seeded yet.
   */
  public static final int CE_AD_REMAIN_TIME_INVALID = -1;
  public static final int CE_AD_BREAK_REMAIN_TIME_INVALID = -1;
  public static final int CE_TOTAL_AD_NUM_INVALID = -1;
  public static final int CE_CURRENT_AD_NUM_INVALID = -1;

  private Context context = null;
  private String placement = null;
  private DisplayAd displayAd = null;
  private ViewGroup container = null;

  /**
   * Created on the context's main looper, so pollTask and its 500 ms reposts run on that looper.
   */
  private Handler handler = null;

  private CEContentProgressProvider contentProgressProvider = null;
  private CEAdSize adSize = null;
  private InStreamAdListener adListener = null;
  private View dismissView = null;

  /**
   * Cue times taken from adBreakMap's ascending keys; pollProgress may drop the second-to-last
   * entry, so this list can be shorter than the map.
   */
  private List<Long> cuePoints = null;
  private List<CEAdBreak> adBreaks = null;

  /**
   * Set only once a positive content duration was read; until then pollProgress rebuilds and
   * merges the cue map on every poll.
   */
  private boolean cuePointsLoaded = false;
  private boolean testMode = false;

  /**
   * True between play() and releaseAd(); while set, pollProgress returns at once and
   * onActivityResume does not restart polling.
   */
  private boolean adPlaying = false;
  /**
   * Lets reportError send at most one tracking report until startAutoRequestAd clears it again.
   */
  private boolean errorReported = false;
  /**
   * Once set, pollProgress returns at once and onActivityResume does not restart polling; nothing
   * in this class clears it.
   */
  private boolean adFailed = false;

  private boolean autoRequestStarted = false;

  /**
   * Alias of this, used inside the anonymous listener and Runnable where this would name the inner
   * object.
   */
  private InStreamAd self = this;

  private AdBreakMgr breakMgr = null;

  /**
   * Cue times whose break produced an impression; a cue point in here is never requested again,
   * and pollProgress stops once it holds as many entries as cuePoints.
   */
  private HashSet<Long> impressionPositions = null;
  /**
   * Weak keys, so registering a view does not keep it alive; the values are unused empty strings.
   */
  private WeakHashMap<View, String> friendlyObstructions = null;
  /**
   * Cue points already requested while no ready ad was available, so the request is not repeated
   * on every 500 ms poll.
   */
  private HashSet<Long> requestedCuePoints = null;

  private Map<String, Object> adParams = null;
  /**
   * Cue time to ad break; the TreeMap keeps keys ascending, which the linear search in
   * addCuePointTargeting(long, List) relies on.
   */
  private TreeMap<Long, CEAdBreak> adBreakMap = null;

  /**
   * Stays -1 until play() reads the content position.
   */
  private long contentPosition = -1L;
  /**
   * Stays -1 until the first poll while serving; it is 0 while the player is not ready.
   */
  private long contentDuration = -1L;
  /**
   * Read once at construction and passed to every requestAd and tracking report of this instance.
   */
  private long requestKey = -1L;

  private RequestInfo requestInfo = null;

  @Deprecated
  public InStreamAd(Context context,
      String placement, Map<String, Object> adParams, ViewGroup container) {
    // The placement reaches init only through this RequestInfo, because init takes it from
    // requestInfo.getPlacement().
    RequestInfo requestInfo = new RequestInfo();
    requestInfo.setPlacement(placement);

    init(context, adParams, container, requestInfo);
  }

  @Deprecated
  public InStreamAd(Context context,
      String placement, Map<String, Object> adParams,
      ViewGroup container, RequestInfo requestInfo) {

    // With a null requestInfo the placement argument is dropped; resetRequestInfo then builds a
    // RequestInfo with a null placement.
    if (requestInfo != null) {
      requestInfo.setPlacement(placement);
    }

    init(context, adParams, container, requestInfo);
  }

  public InStreamAd(Context context, Map<String, Object> adParams,
      ViewGroup container, RequestInfo requestInfo) {

    init(context, adParams, container, requestInfo);
  }

  /**
   * Context must be non-null, since getMainLooper is called on it. A null adParams becomes an
   * empty map so loadAdBreak can copy it with putAll.
   */
  private void init(Context context, Map<String, Object> adParams,
      ViewGroup container, RequestInfo requestInfo) {

    this.context = context;
    this.placement = requestInfo != null ? requestInfo.getPlacement() : null;
    this.adParams = (adParams == null) ? new HashMap<String, Object>() : adParams;
    this.container = container;

    handler = new MainLooperHandler(context.getMainLooper());

    impressionPositions = new HashSet<Long>();
    requestedCuePoints = new HashSet<Long>();
    breakMgr = new AdBreakMgr();
    adBreakMap = new TreeMap<Long, CEAdBreak>();
    testMode = I2WAPI.isTestMode(context);
    requestKey = I2WAPI.getRequestKey(context);
    friendlyObstructions = new WeakHashMap<View, String>();
    this.requestInfo = requestInfo;

    // Creates the RequestInfo when none was given and sets its placement and a zero timeout.
    resetRequestInfo();
  }

  /**
   * The view is added to the container beside the ad only for breaks of type 1, is handed to each
   * DisplayAd, and also makes loadAdBreak set HIDE_NON_SKIPPABLE_BUTTON for such breaks.
   */
  public void registerViewForDismiss(View view) {
    ErrorLogger.log("INSTREAM_AD", self + "registerViewForDismiss(" + view + ")");

    this.dismissView = view;
  }

  /**
   * Views accumulate across calls. They are pushed to the current DisplayAd at once if one exists;
   * otherwise loadAdBreak registers all of them on the next DisplayAd.
   */
  public void registerFriendlyObstruction(List<View> views) {
    ErrorLogger.log("INSTREAM_AD", self + "registerFriendlyObstruction(" + views + ")");
    if (views == null || views.size() <= 0) {
      return;
    }

    for (View view : views) {
      friendlyObstructions.put(view, "");
    }

    if (displayAd != null) {
      // Re-registers every stored view, including those from earlier calls.
      registerObstructions();
    }
  }

  public void setAdListener(InStreamAdListener adListener) {
    ErrorLogger.log("INSTREAM_AD", self + "setAdListener(" + adListener + ")");

    this.adListener = adListener;
  }

  public void setContentProgressProvider(CEContentProgressProvider provider) {
    ErrorLogger.log("INSTREAM_AD", self + "setContentProgressProvider(" + provider + ")");

    this.contentProgressProvider = provider;
  }

  /**
   * Applied to the current DisplayAd immediately and, through loadAdBreak, to each later one.
   */
  public void setAdSize(CEAdSize adSize) {
    String sizeString = null;
    if (adSize != null) {
      sizeString = "width: " + adSize.getWidth() + ", height: " + adSize.getHeight();
    } else {
      sizeString = "null";
    }

    ErrorLogger.log("INSTREAM_AD", self + "setAdSize(" + sizeString + ")");
    this.adSize = adSize;

    if (displayAd != null) {
      displayAd.resize(this.adSize);
    }
  }

  /**
   * Needs both a progress provider and a container; without them it reports code 110 once (the
   * total duration when a provider exists, else -1) and gives the listener a "Parameter error".
   */
  public void startAutoRequestAd() {
    if (contentProgressProvider == null || container == null) {
      ErrorLogger.log("INSTREAM_AD", self + "startAutoRequestAd() but content process provider is null or container is null");

      long currentPosition = -1L;
      if (contentProgressProvider != null) {
        currentPosition = contentProgressProvider.getContentTotalDuration();
      }
      reportError(currentPosition, 110);
      if (adListener != null) {
        adListener.onAdError(self, createError(placement, 110, testMode));
      }
      return;
    }

    ErrorLogger.log("INSTREAM_AD", self + "startAutoRequestAd()");
    errorReported = false;
    // The activity listener is registered only on the first successful call, so repeated calls do
    // not register it twice.
    if (autoRequestStarted == false) {
      autoRequestStarted = true;
      I2WAPI.registerActivityStatusListener(context, this);
    }

    // Removing pending polls first keeps a repeated call from running two poll chains side by
    // side.
    handler.removeCallbacks(pollTask);
    pollProgress();
  }

  /**
   * Ignored after destroy(), which clears the context.
   */
  public void contentComplete() {
    if (context == null) {
      ErrorLogger.log("INSTREAM_AD", self + "contentComplete(), context is null");

      return;
    }

    ErrorLogger.log("INSTREAM_AD", self + "contentComplete()");
    // Acts only when the last cue point equals the content duration, as buildCuePointMap places a
    // type-5 break there; checking at exactly that position makes the break due even if no poll
    // saw that position.
    if (cuePoints != null
        && cuePoints.size() > 0
        && contentDuration == cuePoints.get(cuePoints.size() - 1).longValue()) {
      checkCuePoints(contentDuration, cuePoints, impressionPositions, breakMgr.getCuePointTime());
    }
  }

  /**
   * Runs at most once per break, because breakMgr's started flag is cleared only by reset in
   * loadAdBreak or releaseAd.
   */
  public void play() {
    if (breakMgr.isStarted()) {
      ErrorLogger.log("INSTREAM_AD", self + "play(), ad played");
      return;
    }

    if (context == null) {
      ErrorLogger.log("INSTREAM_AD", self + "play(), context is null");
      return;
    }

    ErrorLogger.log("INSTREAM_AD", self + "play()");
    breakMgr.setStarted();
    // Polling pauses while the ad is on screen; stop() resumes it.
    handler.removeCallbacks(pollTask);
    // Needs the view stored by onAdLoaded; without it the listener gets render error 111 and is
    // asked to resume content.
    if (breakMgr.getView() != null && container != null) {
      if (displayAd != null) {
        if (contentProgressProvider != null) {
          contentPosition = contentProgressProvider.getContentCurrentPosition();
          if (breakMgr.getAdBreak() != null) {
            CECuePoint cuePoint = breakMgr.getAdBreak().getCuePoint();
            // post-roll: the cue point sits at the end of the content
            if (cuePoint != null && cuePoint.getType() == 5) {
              contentPosition = contentDuration;
            }
          }

          // Tells the DisplayAd which content position the break interrupts; for a post-roll that
          // is the content duration.
          displayAd.setCuePointProgressTime(contentPosition);
        }
        displayAd.play();
      }

      adPlaying = true;
      container.addView(breakMgr.getView());
      if (dismissView != null && breakMgr.getAdBreak() != null) {
        if (breakMgr.getAdBreak().getType() == 1) {
          container.addView(dismissView);
        }
      }
    } else {
      if (adListener != null) {
        adListener.onAdError(self, createError(placement, 111, testMode));
        adListener.onRequestContentResume(self, 0L);
      }
    }
  }

  /**
   * Does nothing unless a break was started. It removes the views, destroys the DisplayAd and
   * resets breakMgr, then posts a poll so the next cue point is found.
   */
  synchronized public void stop() {
    if (breakMgr.isStarted() == false) {
      ErrorLogger.log("INSTREAM_AD", self + "stop(), ad does not play");
      return;
    }

    handler.removeCallbacks(pollTask);

    releaseAd();
    // Checked after releaseAd, so a destroyed instance still frees its ad but does not resume
    // polling.
    if (context == null) {
      ErrorLogger.log("INSTREAM_AD", self + "stop(), context is null");
      return;
    }

    ErrorLogger.log("INSTREAM_AD", self + "stop()");
    handler.post(pollTask);
  }

  /**
   * Clearing context and listener makes pollProgress, play(), contentComplete and onActivityResume
   * do nothing afterwards.
   */
  public void destroy() {
    ErrorLogger.log("INSTREAM_AD", self + "destroy()");
    handler.removeCallbacks(pollTask);

    releaseAd();

    context = null;
    adListener = null;
  }

  /**
   * Returns a copy, so callers cannot change the internal list; before cue points load it is
   * empty.
   */
  public List<Long> getCuePoints() {
    ErrorLogger.log("INSTREAM_AD", self + "getCuePoints(): " + ((cuePoints != null) ? cuePoints.toString() : "empty"));
    if (cuePoints != null) {
      return new ArrayList<Long>(cuePoints);
    }

    return new ArrayList<Long>();
  }

  /**
   * Returns -1 until onVideoStart sets it; it restarts at 1 when the campaign changes.
   */
  public int getCurrentAdNum() {
    ErrorLogger.log("INSTREAM_AD", self + "getCurrentAdNum(): " + breakMgr.getAdNum());
    return breakMgr.getAdNum();
  }

  /**
   * Set in onVideoProgress from the break type; -1 when not known.
   */
  public int getTotalAdNum() {
    ErrorLogger.log("INSTREAM_AD", self + "getTotalAdNum(): " + breakMgr.getTotalAdNum());
    return breakMgr.getTotalAdNum();
  }

  /**
   * Returns -1 outside a break and for breaks of type 3.
   */
  public long getAdBreakRemainTime() {
    ErrorLogger.log("INSTREAM_AD", self + "getAdBreakRemainTime(): " + breakMgr.getBreakRemainTime());
    return breakMgr.getBreakRemainTime();
  }

  /**
   * Reset to -1 at each video end and after each break.
   */
  public long getAdRemainTime() {
    ErrorLogger.log("INSTREAM_AD", self + "getAdRemainTime(): " + breakMgr.getAdRemainTime());
    return breakMgr.getAdRemainTime();
  }

  /**
   * The argument must be non-null. The constructor's placement fills in a missing one, and
   * loadAdBreak later overwrites the placement through resetRequestInfo.
   */
  public void setRequestInfo(RequestInfo requestInfo) {
    this.requestInfo = requestInfo;
    if (this.requestInfo.getPlacement() == null) {
      this.requestInfo.setPlacement(placement);
    }
  }

  public RequestInfo getRequestInfo() {
    return this.requestInfo;
  }

  /**
   * Pending polls are removed first to avoid duplicates. Polling restarts only when no ad is
   * playing, the instance is not destroyed, a listener is set and no fatal error has occurred.
   */
  @Override
  public void onActivityResume() {
    ErrorLogger.log("INSTREAM_AD", self + "Activity Resume, Ad Playing: " + adPlaying);

    handler.removeCallbacks(pollTask);
    if (adPlaying == false && context != null && adListener != null && adFailed == false) {
      handler.post(pollTask);
    }
  }

  @Override
  public void onActivityPause() {
    ErrorLogger.log("INSTREAM_AD", self + "Activity Pause, Ad Playing: " + adPlaying);
    handler.removeCallbacks(pollTask);
  }

  /**
   * Prefix for every log line of this class: thread id, request key, content position and
   * duration, cue-points-loaded flag and context hash.
   */
  @Override
  public String toString() {
    return "tid[" + Thread.currentThread().getId() + "]" +
        "Key[" + requestKey + "]" +
        "CPPT[" + contentPosition + "]" +
        "CTD[" + contentDuration + "]" +
        "CCP[" + cuePointsLoaded + "]" +
        "CTX[" + ((context != null) ? context.hashCode() : "null") + "]=> ";
  }

  /**
   * Holds the state of the current ad break. loadAdBreak and releaseAd reset it, so nothing
   * carries over from one break to the next.
   */
  class AdBreakMgr {

    private CEAdBreak adBreak = null;
    private View view = null;
    private int adNum = CE_CURRENT_AD_NUM_INVALID;
    private int totalAdNum = CE_TOTAL_AD_NUM_INVALID;
    private long cuePointTime = -1L;
    private long breakRemainTime = CE_AD_BREAK_REMAIN_TIME_INVALID;
    private long adRemainTime = CE_AD_REMAIN_TIME_INVALID;
    private String campaignId = null;
    /**
     * Ensures the non-skippable button is shown and early resume is requested at most once per
     * break.
     */
    private boolean skipButtonShown = false;
    private boolean started = false;

    AdBreakMgr() {}

    CEAdBreak getAdBreak() {
      return adBreak;
    }

    void setAdBreak(CEAdBreak adBreak) {
      this.adBreak = adBreak;
    }

    long getCuePointTime() {
      return cuePointTime;
    }

    void setCuePointTime(long cuePointTime) {
      this.cuePointTime = cuePointTime;
    }

    int getAdNum() {
      return adNum;
    }

    void setAdNum(int adNum) {
      this.adNum = adNum;
    }

    int getTotalAdNum() {
      return totalAdNum;
    }

    void setTotalAdNum(int totalAdNum) {
      this.totalAdNum = totalAdNum;
    }

    long getBreakRemainTime() {
      return breakRemainTime;
    }

    void setBreakRemainTime(long breakRemainTime) {
      this.breakRemainTime = breakRemainTime;
    }

    long getAdRemainTime() {
      return adRemainTime;
    }

    void setAdRemainTime(long adRemainTime) {
      this.adRemainTime = adRemainTime;
    }

    String getCampaignId() {
      return campaignId;
    }

    void setCampaignId(String campaignId) {
      this.campaignId = campaignId;
    }

    boolean isSkipButtonShown() {
      return skipButtonShown;
    }

    void setSkipButtonShown() {
      this.skipButtonShown = true;
    }

    boolean isStarted() {
      return started;
    }

    void setStarted() {
      this.started = true;
    }

    View getView() {
      return view;
    }

    void setView(View view) {
      this.view = view;
    }

    void reset() {
      this.adBreak = null;
      this.view = null;

      this.cuePointTime = -1L;
      this.adNum = CE_CURRENT_AD_NUM_INVALID;
      this.totalAdNum = CE_TOTAL_AD_NUM_INVALID;
      this.breakRemainTime = CE_AD_BREAK_REMAIN_TIME_INVALID;
      this.adRemainTime = CE_AD_REMAIN_TIME_INVALID;
      this.campaignId = null;
      this.skipButtonShown = false;
      this.started = false;
    }
  }

  /**
   * Position to cue point, e.g. with cue points [0, 60000, 120000]: at 0 the pre-roll is due. At
   * 70000 the scan lands on 120000; if 60000 has no impression it is served first. If it has one,
   * at 95000 the 120000 break is prepared ahead.
   */
  private void checkCuePoints(long currentPosition, List<Long> cuePointList, HashSet<Long> impressionPositionList, long impressionCuePointTime) {
    // An initialized SDK that is not serving ends polling for good with error 107.
    if (I2WAPI.isInitialized(context) && !I2WAPI.isAdServing(context)) {
      ErrorLogger.log("INSTREAM_AD", self + "Ad not serving error");

      adFailed = true;
      if (adListener != null) {
        adListener.onAdError(self, createError(placement, 107, testMode));
      }
      return;
    }

    ErrorLogger.log("INSTREAM_AD", "Content current position: " + currentPosition);
    // pollProgress passes -1 when the player is not ready after an impression, and such polls are
    // skipped.
    if (currentPosition < 0) {
      return;
    }

    // Index of the first cue point at or after the position, the last index when past all of them,
    // or -1 when there are none.
    int movePosition = addCuePointTargeting(currentPosition, cuePointList);
    if (movePosition >= 0) {
      long nextCuePoint = cuePointList.get(movePosition).longValue();
      if (currentPosition >= nextCuePoint) {
        if (impressionPositionList.contains(Long.valueOf(nextCuePoint)) == false) {
          // The cue time is set on the request before loading, so the request carries the cue
          // point it belongs to.
          requestInfo.setCuePointTime(nextCuePoint);
          // When breakMgr already holds this cue point, the break is not reloaded, so the
          // DisplayAd in progress is not destroyed on every poll.
          if (impressionCuePointTime != nextCuePoint) {
            loadAdBreak(movePosition, 0);
          }

          // Requests only until onAdLoaded stores a view.
          if (breakMgr.getView() == null) {
            // With a ready ad, the request repeats on each poll until a view arrives; otherwise
            // each cue point is requested at most once.
            if (I2WAPI.hasReadyAd(context, requestInfo)) {
              displayAd.requestAd(false, requestKey, requestInfo, false);
            } else {
              if (requestedCuePoints.contains(Long.valueOf(nextCuePoint)) == false) {
                requestedCuePoints.add(Long.valueOf(nextCuePoint));
                displayAd.requestAd(false, requestKey, requestInfo, false);
              }
            }
          }
        }
      } else {
        // The position is still before nextCuePoint, but an earlier cue point was passed without
        // an impression, so that one is served first.
        if (movePosition != 0 && impressionPositionList.contains(cuePointList.get(movePosition - 1)) == false) {
          long firstCuePoint = cuePointList.get(movePosition - 1).longValue();
          requestInfo.setCuePointTime(firstCuePoint);
          if (impressionCuePointTime != firstCuePoint) {
            loadAdBreak(movePosition - 1, 0);
          }

          if (breakMgr.getView() == null) {
            if (I2WAPI.hasReadyAd(context, requestInfo)) {
              displayAd.requestAd(false, requestKey, requestInfo, false);
            } else {
              if (requestedCuePoints.contains(Long.valueOf(firstCuePoint)) == false) {
                requestedCuePoints.add(Long.valueOf(firstCuePoint));
                displayAd.requestAd(false, requestKey, requestInfo, false);
              }
            }
          }

          // Returning here keeps the upcoming break from replacing the one just loaded.
          return;
        }

        // prepare the upcoming ad break in advance
        long diff = nextCuePoint - currentPosition;
        // Prepares ahead only within the lead time, when the break is not already loaded and has
        // no impression.
        if (diff < AD_PREPARE_ADVANCE_TIME &&
            impressionCuePointTime != nextCuePoint &&
            impressionPositionList.contains(Long.valueOf(nextCuePoint)) == false) {
          loadAdBreak(movePosition, diff);
        }
      }
    }
  }

  /**
   * Replaces any previous DisplayAd with a new one for the cue point at cuePointIndex;
   * cuePointOffset is the remaining lead time and is 0 when the break is already due.
   */
  private void loadAdBreak(int cuePointIndex, long cuePointOffset) {
    if (cuePointIndex < 0 || cuePoints == null) {
      return;
    }

    if (adBreaks == null) {
      adBreaks = I2WAPI.getAdBreaks(context, placement);
    }

    // The break is read from adBreakMap, whose keys are the source of cuePoints, so the lookup
    // finds an entry.
    CEAdBreak adBreak = adBreakMap.get(cuePoints.get(cuePointIndex));

    breakMgr.reset();
    breakMgr.setAdBreak(adBreak);
    breakMgr.setCuePointTime(cuePoints.get(cuePointIndex).longValue());

    if (displayAd != null) {
      displayAd.destroy();
      displayAd = null;
    }
    Map<String, Object> realParams = new HashMap<String, Object>();

    realParams.putAll(adParams);
    // The host may set SILENT_START; the keys below are forced to these values whatever adParams
    // holds.
    if (realParams.containsKey("SILENT_START") == false) {
      realParams.put("SILENT_START", false);
    }

    realParams.put("HIDE_WIFITAG", true);
    realParams.put("AUTO_PLAY", true);
    realParams.put("VIDEO_AUTO_REPEAT", false);
    realParams.put("HIDE_AD_SPONSOR_ICON", true);
    realParams.put("IN_STREAM_AD", true);

    if (dismissView != null) {
      if (adBreak.getType() == 1) {
        realParams.put(AdProperty.HIDE_NON_SKIPPABLE_BUTTON, true);
      }
    }

    // Restores placement and zero timeout before the CE_CUE_POINT targeting is replaced for this
    // break.
    resetRequestInfo();
    if (adBreak.getCuePoint() != null) {
      addCuePointTargeting(adBreak.getCuePoint().getType());
    }

    displayAd = new DisplayAd(context, realParams, adBreak, cuePointOffset, true, requestInfo);
    displayAd.setInStreamListener(displayListener);
    displayAd.setAdSize(adSize);
    displayAd.setIsVideoAutoRepeat(false);
    displayAd.setDismissView(dismissView);

    registerObstructions();
  }

  /**
   * Needs a non-null displayAd; both callers check for one or create it first.
   */
  private void registerObstructions() {
    for (View view : friendlyObstructions.keySet()) {
      displayAd.registerViewObstruction(view);
    }
  }

  /**
   * Cue type 1 maps to PREROLL, 2 to 4 to MIDROLL and 5 to POSTROLL; any other type leaves no
   * CE_CUE_POINT targeting, because the old entry is removed first.
   */
  private void addCuePointTargeting(int cuePointType) {
    if (requestInfo.getTargeting() != null) {
      requestInfo.getTargeting().remove("CE_CUE_POINT");
    }

    CETargeting targetingValue = new CETargeting();
    switch(cuePointType) {
      case 1:
        targetingValue.equal("PREROLL");
        break;
      case 2:
      case 3:
      case 4:
        targetingValue.equal("MIDROLL");
        break;
      case 5:
        targetingValue.equal("POSTROLL");
        break;
      default:
        return;
    }

    requestInfo.addTargeting("CE_CUE_POINT", targetingValue);
  }

  /**
   * Each run calls pollProgress, which reposts this task after 500 ms unless it returns early.
   */
  private Runnable pollTask = new Runnable() {
    @Override
    public void run() {
      pollProgress();
    }
  };

  /**
   * An early return or an exception ends the poll chain, since the repost is skipped; stop(),
   * onActivityResume or startAutoRequestAd start it again.
   */
  private void pollProgress() {
    try {
      if (adPlaying || context == null || breakMgr.isStarted()) {
        return;
      }

      if (contentProgressProvider == null) {
        return;
      }

      if (adFailed) {
        return;
      }

      // a single pre-roll break that was already shown
      if (adBreaks != null) {
        // With that pre-roll shown there is nothing left to serve.
        if (adBreaks.size() == 1
            && adBreaks.get(0).getCuePoint() != null
            && adBreaks.get(0).getCuePoint().getType() == 1
            && impressionPositions.size() == 1) {
          return;
        }
      }

      if (cuePointsLoaded) {
        // Every cue point has an impression, so polling ends.
        if (cuePoints.size() == impressionPositions.size()) {
          return;
        }
      }

      // Before the player is ready the position counts as 0, so a pre-roll at 0 can fire; after
      // the first impression a not-ready player gives -1 instead, so the pre-roll is not served
      // again.
      long currentPosition = (contentProgressProvider.isContentPlayerReady()) ? contentProgressProvider.getContentCurrentPosition() : 0L;
      if (impressionPositions.isEmpty() == false && contentProgressProvider.isContentPlayerReady() == false) {
        currentPosition = -1L;
      }

      if (cuePointsLoaded == false) {
        if (I2WAPI.isInitialized(context) && I2WAPI.isAdServing(context)) {
          if (adBreaks == null) {
            adBreaks = I2WAPI.getAdBreaks(context, placement);
          }
          // Before the player is ready the duration is 0, so buildCuePointMap yields only the
          // type-1 entry at 0; the flag stays false and the map is merged again on later polls.
          contentDuration = (contentProgressProvider.isContentPlayerReady()) ? contentProgressProvider.getContentTotalDuration() : 0;
          adBreakMap.putAll(buildCuePointMap(contentDuration, adBreaks));
          cuePoints = new ArrayList<Long>(Arrays.asList(adBreakMap.keySet().toArray(new Long[adBreakMap.size()])));
          if (contentDuration > 0) {
            cuePointsLoaded = true;
            // An empty cue list reports code 102 and ends polling.
            if (cuePoints.size() <= 0) {
              ErrorLogger.log("INSTREAM_AD", self + "Cue point config not ready");

              reportError(contentProgressProvider.getContentTotalDuration(), 102);
              if (adListener != null) {
                adListener.onAdError(self, createError(placement, 102, testMode));
              }
              return;
            }

            // Because errorReported then blocks later calls, this is the only report sent until
            // startAutoRequestAd runs again.
            reportError(contentProgressProvider.getContentTotalDuration(), 1);
            // drop the second-to-last cue point when it is too close to the last one
            if (cuePoints.size() > 2 &&
                ((cuePoints.get(cuePoints.size() - 1) - cuePoints.get(cuePoints.size() - 2)) < 1000)) {
              cuePoints.remove(cuePoints.size() - 2);
            }
            if (adListener != null) {
              adListener.onCuePointsReady(self);
            }
          }
        }
      }

      // Also runs before cue points load, using the partial list or none.
      checkCuePoints(currentPosition, cuePoints, impressionPositions, breakMgr.getCuePointTime());

      handler.postDelayed(pollTask, 500);
    } catch (Exception e) {
      Log.e("INSTREAM_AD", e.getMessage(), e);
    }
  }

  /**
   * E.g. [0, 60000, 120000]: 50000 gives 1, 120000 gives 2, and 130000 passes all entries and also
   * gives 2. A null list gives -1, and an empty list gives -1 after the decrement.
   */
  private int addCuePointTargeting(long currentPosition, List<Long> cuePointArray) {
    int index = -1;
    if (cuePointArray != null) {
      for (index = 0; index < cuePointArray.size(); index++) {
        if (currentPosition <= cuePointArray.get(index).longValue()) {
          return index;
        }
      }

      // past every cue point: use the last one
      index -= 1;
    }

    return index;
  }

  /**
   * For types 2 to 4 an earlier break keeps a time it already holds, while types 1 and 5 overwrite
   * any entry at 0 or at the duration; types 2 to 5 need a positive duration.
   */
  private TreeMap<Long, CEAdBreak> buildCuePointMap(long contentDuration, List<CEAdBreak> adBreaksArray) {
    TreeMap<Long, CEAdBreak> cuePointMap = new TreeMap<Long, CEAdBreak>();

    if (adBreaksArray != null) {
      for (CEAdBreak adBreak : adBreaksArray) {
        CECuePoint cuePoint = adBreak.getCuePoint();
        if (cuePoint != null) {
          switch(cuePoint.getType()) {
            case 1:
              cuePointMap.put(Long.valueOf(0L), adBreak);
              break;
            case 2:
              if (cuePoint.getMidParams() != null && contentDuration > 0) {
                List<Long> tmpArray = cuePoint.getMidParams();
                // Only the first mid parameter is used, as the interval, e.g. duration 300000 and
                // interval 60000 give count 5 and offsets 60000, 120000, 180000, 240000 and
                // 300000.
                long interval = tmpArray.get(0).longValue();
                if (interval > 0 && interval <= contentDuration) {
                  long count = contentDuration / interval;
                  for (int index = 0; index < count; index++) {
                    long offset = (index * interval) + interval;
                    if (cuePointMap.containsKey(Long.valueOf(offset)) == false &&
                        offset <= contentDuration) {
                      cuePointMap.put(Long.valueOf(offset), adBreak);
                    }
                  }
                }
              }
              break;
            case 3:
              if (cuePoint.getMidParams() != null && contentDuration > 0) {
                List<Long> offsets = cuePoint.getMidParams();
                for (Long offsetLong : offsets) {
                  if (cuePointMap.containsKey(offsetLong) == false &&
                      offsetLong.longValue() <= contentDuration) {
                    cuePointMap.put(offsetLong, adBreak);
                  }
                }
              }
              break;
            case 4:
              if (cuePoint.getMidParams() != null && contentDuration > 0) {
                List<Long> params = cuePoint.getMidParams();
                for (Long offsetLong : params) {
                  // Parameters are percentages of the duration, e.g. 25 with duration 200000 gives
                  // offset 50000.
                  double percent = offsetLong.longValue();
                  percent /= (double)100;
                  long finalOffset = (long)(contentDuration * percent);
                  if (cuePointMap.containsKey(Long.valueOf(finalOffset)) == false &&
                      finalOffset <= contentDuration) {
                    cuePointMap.put(Long.valueOf(finalOffset), adBreak);
                  }
                }
              }
              break;
            case 5:
              if (contentDuration > 0) {
                cuePointMap.put(Long.valueOf(contentDuration), adBreak);
              }
              break;
          }
        }
      }
    }

    return cuePointMap;
  }

  /**
   * Views are removed before breakMgr.reset, because reset clears the break type that decides
   * whether the dismiss view was added.
   */
  private void releaseAd() {
    adPlaying = false;
    if (container != null) {
      if (dismissView != null && breakMgr.getAdBreak() != null) {
        if (breakMgr.getAdBreak().getType() == 1) {
          container.removeView(dismissView);
        }
      }
      if (breakMgr.getView() != null) {
        container.removeView(breakMgr.getView());
      }
    }

    if (displayAd != null) {
      displayAd.stop();
      displayAd.destroy();
      displayAd = null;
    }

    // Clearing started lets play() run for the next break.
    breakMgr.reset();
  }

  /**
   * Any code other than 102, 110, 111 and 107 becomes 103 with a "No Fill Error" message; a null
   * placement prints as "null", and test mode adds "Test ".
   */
  private AdError createError(String placement, int errCode, boolean testMode) {
    String message = null;
    String testString = "";
    String plmString = (placement != null) ? placement : "null";

    if (testMode) {
      testString = "Test ";
    }

    switch (errCode) {
      case 102:
        message = String.format("Request %sAD(%s), Config not ready", testString, plmString);
        break;
      case 110:
        message = String.format("Request %sAD(%s), Parameter error", testString, plmString);
        break;
      case 111:
        message = String.format("Request %sAD(%s), AD render error", testString, plmString);
        break;
      case 107:
        message = String.format("Request %sAD(%s), Ad Not Serving Error", testString, plmString);
        break;
      case 103:
      default:
        errCode = 103;
        message = String.format("Request %sAD(%s), No Fill Error", testString, plmString);
        break;
    }

    return new AdError(errCode, message);
  }

  /**
   * Receives the callbacks of the current DisplayAd and turns them into breakMgr updates and
   * InStreamAdListener calls.
   */
  private DisplayAd.InStreamListener displayListener = new DisplayAd.InStreamListener() {
    @Override
    public void onError(Ad ad, AdError adError) {
      try {
        ErrorLogger.log("INSTREAM_AD", self + "onError: " + adError.getErrorCode());

        // These codes set adFailed, so polling stops for good; other codes let polling continue.
        switch(adError.getErrorCode()) {
          case 106:
          case 107:
          case 108:
          case 109:
          case 110:
            adFailed = true;
            break;
          case 102:
            adFailed = true;
            break;
        }

        // During a started break an error ends the break and resumes content; before that it is
        // only forwarded.
        if (breakMgr.isStarted()) {
          if (adListener != null) {
            adListener.onRequestContentResume(self, 0);
          }
          stop();
        } else {
          if (adListener != null) {
            adListener.onAdError(self, adError);
          }
        }
      } catch (Exception e) {
        Log.e("INSTREAM_AD", e.getMessage(), e);
      }
    }

    @Override
    public void onAdClicked(Ad ad) {
      try {
        ErrorLogger.log("INSTREAM_AD", self + "onAdClicked");
        if (adListener != null) {
          adListener.onAdClicked(self);
        }
      } catch (Exception e) {
        Log.e("INSTREAM_AD", e.getMessage(), e);
      }
    }

    // Asks the host to resume before stop() removes the ad views.
    @Override
    public void onAdDismiss(Ad ad) {
      ErrorLogger.log("INSTREAM_AD", self + "onAdDismiss");

      if (adListener != null) {
        adListener.onRequestContentResume(self, 0);
      }
      stop();
    }

    @Override
    public void onAdImpression(Ad ad) {
      try {
        ErrorLogger.log("INSTREAM_AD", self + "onAdImpression");
        // Recording the cue time keeps this cue point from being served again and lets
        // pollProgress see when all are done.
        impressionPositions.add(breakMgr.getCuePointTime());
        if (adListener != null) {
          adListener.onAdImpression(self);
        }
      } catch (Exception e) {
        Log.e("INSTREAM_AD", e.getMessage(), e);
      }
    }

    @Override
    public void onAdUnmute(Ad ad) {
      try {
        ErrorLogger.log("INSTREAM_AD", self + "onAdUnmute");
        if (adListener != null) {
          adListener.onAdUnmute(self);
        }
      } catch (Exception e) {
        Log.e("INSTREAM_AD", e.getMessage(), e);
      }
    }

    @Override
    public void onAdMute(Ad ad) {
      try {
        ErrorLogger.log("INSTREAM_AD", self + "onAdMute");
        if (adListener != null) {
          adListener.onAdMute(self);
        }
      } catch (Exception e) {
        Log.e("INSTREAM_AD", e.getMessage(), e);
      }
    }

    @Override
    public void onVideoEnd(Ad ad) {
      try {
        ErrorLogger.log("INSTREAM_AD", self + "onVideoEnd");
        breakMgr.setAdRemainTime(CE_AD_REMAIN_TIME_INVALID);
        if (adListener != null) {
          adListener.onVideoEnd(self);
        }

        // A break can hold several videos; content resumes only after the last one.
        if (displayAd.isAdBreakFinished()) {
          if (adListener != null) {
            adListener.onRequestContentResume(self, 0);
          }
          stop();
        }
      } catch (Exception e) {
        Log.e("INSTREAM_AD", e.getMessage(), e);
      }
    }

    @Override
    public void onVideoStart(Ad ad) {
      try {
        ErrorLogger.log("INSTREAM_AD", self + "onVideoStart");
        if (adListener != null) {
          adListener.onVideoStart(self);
        }

        // Consecutive videos of the same campaign count up, e.g. 1, 2, 3; a new campaign restarts
        // at 1.
        if (breakMgr.getCampaignId() != null && breakMgr.getCampaignId().equals(ad.getCampaignId())) {
          breakMgr.setAdNum(breakMgr.getAdNum() + 1);
        } else {
          breakMgr.setAdNum(1);
          breakMgr.setCampaignId(ad.getCampaignId());
        }
      } catch (Exception e) {
        Log.e("INSTREAM_AD", e.getMessage(), e);
      }
    }

    @Override
    public void onVideoProgress(Ad ad, int currentPosition, int totalDuration) {
      try {
        // The break is looked up by cue time in adBreakMap, not taken from breakMgr.
        CEAdBreak adBreak = adBreakMap.get(breakMgr.getCuePointTime());
        if (adBreak != null) {
          switch(adBreak.getType()) {
            case 1:
              breakMgr.setAdNum(1);
              breakMgr.setTotalAdNum(1);
              long adRemainTime = currentPosition - totalDuration;
              breakMgr.setAdRemainTime(adRemainTime);

              // The latest non-skippable time replaces the value when it is set and not beyond
              // currentPosition; the result is clamped to zero.
              long adBreakRemainTime = -1L;
              if (breakMgr.getAdBreak() != null) {
                adBreakRemainTime = breakMgr.getAdBreak().getLatestNonSkippableTime();
              }
              if (adBreakRemainTime >= 0 && adBreakRemainTime <= currentPosition) {
                adRemainTime = adBreakRemainTime - totalDuration;
              }

              if (adRemainTime <= 0) {
                adRemainTime = 0;
              }
              breakMgr.setBreakRemainTime(adRemainTime);
              break;
            case 2:
              breakMgr.setTotalAdNum(CE_TOTAL_AD_NUM_INVALID);

              if (breakMgr.getAdRemainTime() == CE_AD_REMAIN_TIME_INVALID) {
                breakMgr.setAdRemainTime(currentPosition);
              }

              // time played since the previous progress update
              long adRemaining = breakMgr.getAdRemainTime();
              adRemaining -= (currentPosition - totalDuration);
              adRemainTime = currentPosition - totalDuration;

              breakMgr.setAdRemainTime(adRemainTime);

              // Seeded from the break duration on the first progress update of the break.
              if (breakMgr.getBreakRemainTime() == CE_AD_BREAK_REMAIN_TIME_INVALID) {
                breakMgr.setBreakRemainTime(adBreak.getDuration());
              }
              long breakRemainTime = breakMgr.getBreakRemainTime();

              breakRemainTime -= adRemaining;
              if (breakRemainTime < 0) {
                breakRemainTime = 0;
              }

              breakMgr.setBreakRemainTime(breakRemainTime);
              // Once the break time is used up and more than 1000 of the ad remains, the button is
              // shown and resume is requested once, guarded by skipButtonShown.
              if (breakMgr.getBreakRemainTime() <= 0 &&
                  breakMgr.isSkipButtonShown() == false &&
                  breakMgr.getAdRemainTime() > 1000) {
                breakMgr.setSkipButtonShown();
                displayAd.showNonSkippableButton();
                if (adListener != null) {
                  adListener.onRequestContentResume(self, breakMgr.getAdRemainTime());
                }
              }
              break;
            case 3:
              // For this break type the total comes from the break's max ad count and the
              // break-remaining value is not tracked.
              breakMgr.setTotalAdNum(adBreak.getMaxAd());
              breakMgr.setAdRemainTime(currentPosition - totalDuration);
              breakMgr.setBreakRemainTime(CE_AD_BREAK_REMAIN_TIME_INVALID);
              break;
          }
        }

        // Progress is forwarded only after a view has loaded.
        if (adListener != null && breakMgr.getView() != null) {
          adListener.onProgress(self, currentPosition, totalDuration);
        }
      } catch (Exception e) {
        Log.e("INSTREAM_AD", e.getMessage(), e);
      }
    }

    @Override
    public void onAdLoaded(Ad ad) {
      try {
        ErrorLogger.log("INSTREAM_AD", self + "onAdLoaded");
        // Stores the view that play() later adds to the container.
        breakMgr.setView(displayAd.getView());
        ad.setCuePointValue(breakMgr.getCuePointTime());
        if (breakMgr.getView() != null) {
          // Asking the host to pause is what leads it to call play(); the break type defaults to 1
          // when no break is stored.
          if (adListener != null && breakMgr.isStarted() == false) {
            int type = 1;
            if (breakMgr.getAdBreak() != null) {
              type = breakMgr.getAdBreak().getType();
            }
            adListener.onRequestContentPause(self, type, breakMgr.getCuePointTime());
          }
        } else {
          // No view was produced, so render error 111 is reported, and a started break also asks
          // the host to resume.
          if (adListener != null) {
            adListener.onAdError(self, createError(placement, 111, testMode));
            if (breakMgr.isStarted()) {
              adListener.onRequestContentResume(self, 0);
            }
          }
        }
      } catch (Exception e) {
        Log.e("INSTREAM_AD", e.getMessage(), e);
      }
    }
  };

  /**
   * Returns null when no DisplayAd exists, e.g. before the first break or after releaseAd.
   */
  public JSONObject getExtra() {
    if (displayAd != null) {
      return displayAd.getExtra();
    }

    return null;
  }

  /**
   * Every call puts back the constructor's placement and a zero timeout, overwriting values set on
   * the shared RequestInfo.
   */
  private void resetRequestInfo() {
    if (requestInfo == null) {
      requestInfo = new RequestInfo();
    }

    requestInfo.setPlacement(this.placement);
    requestInfo.setTimeout(0L);
  }

  /**
   * Sends at most one report until startAutoRequestAd clears the flag.
   */
  private void reportError(long totalDuration, int errCode) {
    if (errorReported) {
      return;
    }

    errorReported = true;
    I2WAPI.trackInStreamRequest(context, placement, totalDuration,
        requestKey, errCode, requestInfo);
  }

  /**
   * pollProgress reads position and duration only while isContentPlayerReady is true.
   */
  public interface CEContentProgressProvider {
    public long getContentCurrentPosition();
    public long getContentTotalDuration();
    public boolean isContentPlayerReady();
  }

  /**
   * Host callbacks; onRequestContentPause is the cue to call play(), and onRequestContentResume
   * follows the end, dismissal or failure of a break.
   */
  public interface InStreamAdListener {
    public void onAdError(InStreamAd inStreamAd, AdError error);
    public void onAdClicked(InStreamAd inStreamAd);
    public void onRequestContentPause(InStreamAd inStreamAd, int type, long cuepoint);
    public void onRequestContentResume(InStreamAd inStreamAd, long cuepoint);
    public void onVideoStart(InStreamAd inStreamAd);
    public void onVideoEnd(InStreamAd inStreamAd);
    public void onAdMute(InStreamAd inStreamAd);
    public void onAdUnmute(InStreamAd inStreamAd);
    public void onAdImpression(InStreamAd inStreamAd);
    public void onProgress(InStreamAd inStreamAd, long adDuration, long playTime);
    public void onCuePointsReady(InStreamAd inStreamAd);
  }
}
