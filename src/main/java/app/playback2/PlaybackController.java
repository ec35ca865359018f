/*
 * Keeps a playback session alive by sending a heartbeat request on a ten-second timer and turns
 * failures into calls on a PlaybackErrorListener. Polling starts either directly through start, or
 * through onPlayerStateChanged once an HTTP-sourced player reaches PLAYING; there the
 * RequestController is started, and its completion supplies the token and play zone. Every error
 * path first calls stop, which cancels the request source, releases the current heartbeat and
 * tears down the timer. It then dispatches by error type and, for a 401, by the response subtype.
 * The started flag blocks a second polling session until stop clears it.
 */
package app.playback2;

import com.belvodex.kktv.sharelibrary.library.model.User;
import com.belvodex.kktv.sharelibrary.library.player.AbstractPlayer;

import account.AccountSession;

import api.ApiError;
import api.HttpRequest;

import api2.RecommendationRequest;

import app.api.ApiRequest;

import app.history.RequestController;

import app.util.AppUtils;

import errors.ErrorPolicy;

import playback.PlaybackTokenRequest;

import playback.request.HeartbeatRequest;

import listener.ListenerHolder;

import java.util.Timer;
import java.util.TimerTask;

/**
* Repeats the heartbeat request every 10 seconds once playback is playing,
* and reports request errors to the listener.
*/
public class PlaybackController extends ListenerHolder<PlaybackController.PlaybackErrorListener> {

    /**
     * May be null; then onPlayerStateChanged does nothing and stop skips the cancel.
     */
    private RequestController manifestSource;
    private TimerTask refreshTask;
    private Timer refreshTimer;
    private HeartbeatRequest request;
    private boolean started = false;
    /**
     * Both ways of starting polling require this flag to be true.
     */
    private boolean autoRefresh = true;
    /**
     * Set by start and updateTokens; handed to manifestSource.start when the player begins
     * playing.
     */
    private String sessionToken = "";
    private String playbackToken = "";

    public interface PlaybackErrorListener {
        boolean onGenericError(int errorCode);
        boolean onRetryError();
        boolean onUserExpired(int minutes);
        boolean onPermissionDenied();
        boolean onRequestError(ApiError error, ApiRequest request);
        boolean onVipOnly();
        boolean onUnknownHttpError(int errorCode);
        boolean onStreamingLimitReached();
        boolean onPlaybackReady();
        boolean onInvalidPlaybackToken();
    }

    public PlaybackController(RequestController manifestSource) {
        this.manifestSource = manifestSource;
    }

    private void startPolling(final String token, final String playZone) {
        // Only the first call after a stop creates a timer; while one exists, later calls are
        // ignored along with their token and play zone.
        if (refreshTimer == null) {
            refreshTimer = new Timer();
            refreshTask = new TimerTask() {
                @Override
                public void run() {
                    requestManifest(token, playZone);
                }
            };
            // Delay 0 sends the first heartbeat at once, then one every 10000 ms, with
            // requestManifest running on the timer's own thread.
            refreshTimer.schedule(refreshTask, 0, 10000);
        }
    }

    private void handleError(ApiError error, ApiRequest request) {
        // Stopping first means no more heartbeats fire after a failure, and polling restarts only
        // through start or a later PLAYING change.
        stop();
        if (!hasListener()) {
            return;
        }

        if (error.getType() == ApiError.ErrorType.HTTP_ERROR) {
            ErrorPolicy refreshPolicy = new ErrorPolicy();
            // Every HTTP error is reported here first, and the return value is ignored before the
            // more specific callback runs.
            getListener().onRequestError(error, request);
            if (error.getCode() == 401) {
                // Only a 401 is classified by the server's error code (the status subtype). Other HTTP
                // codes go through the retry policy.
                String errorMessage = request.getResponse().getSubtype();
                switch (errorMessage) {
                    case "StreamingLimitReached":
                        getListener().onStreamingLimitReached();
                        break;
                    case "PermissionDenied":
                        getListener().onPermissionDenied();
                        break;
                    case "UserExpired":
                        // The stored user is marked expired and saved, and recommendations are
                        // requested again before the listener is told.
                        User user = AccountSession.getSharedInstance().getUser();
                        user.role = User.Role.EXPIRED;
                        AccountSession.getSharedInstance().updateUser(user);
                        new RecommendationRequest().execute();

                        // The length is read from the latest heartbeat's play zone, or is zero when
                        // no heartbeat exists yet, and treated as milliseconds. Integer division
                        // truncates, so 5400000 gives 90 and 119999 gives 1.
                        long milliTime = this.request != null ? this.request.getPlayZone().length : 0;
                        int min = (int)(milliTime / (1000 * 60));

                        getListener().onUserExpired(min);
                        break;
                    case "VIPOnly":
                        getListener().onVipOnly();
                        break;
                    case "InvalidPlaybackToken":
                        getListener().onInvalidPlaybackToken();
                        break;
                    default:
                        getListener().onUnknownHttpError(error.getCode());
                        break;
                }
            } else {
                // For HTTP codes other than 401, ErrorPolicy chooses between a retry prompt and a
                // generic error.
                if (refreshPolicy.shouldRetry(error, request.getResponse())) {
                    getListener().onRetryError();
                } else {
                    getListener().onGenericError(error.getCode());
                }
            }
        } else {
            // Errors that are not HTTP errors go straight to onGenericError with the error's code.
            getListener().onGenericError(error.getCode());
        }
    }

    private void requestManifest(final String token, final String playZone) {
        // Each tick replaces the field, so handleError and stop see only the most recent
        // heartbeat.
        request = new HeartbeatRequest(token, playZone);
        request.setListener(new HttpRequest.Listener() {
            @Override
            public void onSuccess() {
                if (hasListener()) {
                    getListener().onPlaybackReady();
                }
            }

            @Override
            public void onError(ApiError e) {
                handleError(e, request);
            }
        });
        request.execute();
    }

    /**
     * The tokens are always stored, but polling begins only when not already started; stop runs
     * first to clear any leftover timer or request.
     */
    public void start(String token, String playZone, String sessionToken, String playbackToken) {
        this.sessionToken = sessionToken;
        this.playbackToken = playbackToken;
        if (autoRefresh && !started) {
            stop();
            started = true;
            startPolling(token, playZone);
        }
    }

    /**
     * Stores new tokens and stops, so polling resumes only after a later start or PLAYING change.
     */
    public void updateTokens(String sessionToken, String playbackToken) {
        this.sessionToken = sessionToken;
        this.playbackToken = playbackToken;
        stop();
    }

    public void stop() {
        // Clearing this lets the next start or PLAYING change begin a new session.
        started = false;
        if (manifestSource != null) {
            manifestSource.cancel();
        }
        AppUtils.release(request);
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
            // purge drops the cancelled task from the timer's queue.
            refreshTimer.purge();
            refreshTimer = null;
        }
    }

    public void onPlayerStateChanged(AbstractPlayer player) {
        if (manifestSource == null) {
            return;
        }

        // Only players with an HTTP source are polled; a null player or a non-HTTP source is
        // ignored.
        if (player != null && !player.isNonHttpSource()) {
            if (autoRefresh && !started &&
                    player.getState() == AbstractPlayer.PlayerState.PLAYING) {
                started = true;
                // On completion polling uses the token from the finished PlaybackTokenRequest, not
                // the stored playbackToken.
                manifestSource.addListener(new RequestController.PlaybackListener() {
                    @Override
                    public void onComplete(PlaybackTokenRequest request, String playZone) {
                        String playbackToken = request.getPlaybackToken();
                        startPolling(playbackToken, playZone);
                    }

                    @Override
                    public void onError(PlaybackTokenRequest request, ApiError error) {
                        handleError(error, request);
                    }
                });
                // If the source is already running, the new listener simply waits for its result
                // instead of starting a second run.
                if (!manifestSource.isRunning()) {
                    manifestSource.start(sessionToken, playbackToken);
                }
            } else {
                // In any other state, or once started, a listener is still added so that source
                // errors reach handleError even when polling is not started here.
                manifestSource.addListener(new RequestController.PlaybackListener() {
                    @Override
                    public void onComplete(PlaybackTokenRequest request, String playZone) {

                    }

                    @Override
                    public void onError(PlaybackTokenRequest request, ApiError error) {
                        handleError(error, request);
                    }
                });
            }
        }
    }
}
