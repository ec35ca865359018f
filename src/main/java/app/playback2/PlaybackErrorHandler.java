/*
 * Implements the playback error callbacks with default user-facing handling. Each callback first
 * offers the event to an optional delegate of the same type; if the delegate returns true, the
 * default is skipped. For most errors the default pauses the attached player with an end reason
 * and shows a dialog whose buttons retry, reload, or stop playback and close the activity. The
 * generic, request-error and playback-ready callbacks only pass through to the delegate and return
 * false when there is none. attach must supply the activity and player before an error arrives.
 */
package app.playback2;

import android.app.Activity;
import android.content.DialogInterface;

import analytics.VideoPlaybackTracker;

import app.api.ApiRequest;

import app.base.AppStrings;

import api.ApiError;

import dialog.AlertDialogFactory;
import dialog.DialogButton;

import listener.ListenerHolder;

import com.belvodex.kktv.sharelibrary.library.model.Episode;
import com.belvodex.kktv.sharelibrary.library.player.AbstractPlayer;
import com.belvodex.kktv.sharelibrary.library.player.KKTVExoPlayer;

public class PlaybackErrorHandler extends ListenerHolder<PlaybackErrorHandler> implements PlaybackController.PlaybackErrorListener {

    /**
     * Set by attach; while null, the callbacks that show dialogs skip their default handling.
     */
    private AbstractPlayer player;
    private Episode episode;
    private Activity activity;

    @Override
    public boolean onGenericError(int code) {
        if (hasListener()) {
            // Without a delegate, false reports the event as unhandled.
            return getListener().onGenericError(code);
        }
        return false;
    }

    @Override
    public boolean onRetryError() {
        // A delegate that returns false still gets the default dialog, so it can observe the event
        // without suppressing it.
        if (hasListener() && getListener().onRetryError()) {
            return true;
        }

        if (player != null) {
            // The player is paused with reason ERROR before a dialog with an empty title and one
            // confirm button; both confirming and cancelling stop playback and finish the
            // activity.
            player.pausePlayback(VideoPlaybackTracker.PlaybackEndReason.ERROR);

            AlertDialogFactory.showSimpleDialog(activity, "",
                    activity.getString(AppStrings.retryErrorMessage),
                    new DialogButton(activity.getString(AppStrings.retryErrorConfirmButton), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            player.stopPlayback();
                            finishActivity(activity, dialog);
                        }
                    }),
                    null, null, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            player.stopPlayback();
                            finishActivity(activity, dialog);
                        }
                    },
                    true);
        }
        // Reports the event as handled whether or not a dialog was shown.
        return true;
    }

    @Override
    public boolean onUserExpired(int minutes) {
        if (hasListener() && getListener().onUserExpired(minutes)) {
            return true;
        }

        if (player != null) {
            // Paused with reason LEAVE rather than ERROR; the retry button calls retryPlayback,
            // which does nothing without a delegate, and the leave button stops playback and
            // finishes.
            player.pausePlayback(VideoPlaybackTracker.PlaybackEndReason.LEAVE);
            AlertDialogFactory.showSimpleDialog(activity, "",
                    activity.getString(AppStrings.userExpiredMessage),
                    new DialogButton(activity.getString(AppStrings.retryPlaybackButton), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            retryPlayback();
                        }
                    }),
                    null,
                    new DialogButton(activity.getString(AppStrings.leaveButton), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            player.stopPlayback();
                            finishActivity(activity, dialog);
                        }
                    }),
                    null,
                    true);
        }
        // Also returned when no player is attached and no dialog appears.
        return true;
    }

    @Override
    public boolean onPermissionDenied() {
        if (hasListener() && getListener().onPermissionDenied()) {
            return true;
        }
        if (player != null) {
            // Reload re-prepares only a KKTVExoPlayer; Close stops playback and finishes, while
            // cancelling the dialog finishes the activity without calling stopPlayback.
            player.pausePlayback(VideoPlaybackTracker.PlaybackEndReason.ERROR);
            AlertDialogFactory.showSimpleDialog(activity, "",
                    activity.getString(AppStrings.permissionErrorMessage),
                    new DialogButton(activity.getString(AppStrings.reloadButton), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            reloadPlayer();
                        }
                    }),
                    null,
                    new DialogButton(activity.getString(AppStrings.closeButton), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            player.stopPlayback();
                            finishActivity(activity, dialog);
                        }
                    }), new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finishActivity(activity, dialog);
                        }
                    },
                    true);
        }
        return true;
    }

    @Override
    public boolean onRequestError(ApiError error, ApiRequest request) {
        if (hasListener()) {
            // Pure pass-through: no dialog, and false without a delegate.
            return getListener().onRequestError(error, request);
        }
        return false;
    }

    @Override
    public boolean onVipOnly() {
        if (hasListener() && getListener().onVipOnly()) {
            return true;
        }
        if (player != null) {
            // Same layout as the user-expired dialog, but paused with reason ERROR and showing the
            // VIP-only message.
            player.pausePlayback(VideoPlaybackTracker.PlaybackEndReason.ERROR);
            AlertDialogFactory.showSimpleDialog(activity, "",
                    activity.getString(AppStrings.vipOnlyMessage),
                    new DialogButton(activity.getString(AppStrings.retryPlaybackButton), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            retryPlayback();
                        }
                    }),
                    null,
                    new DialogButton(activity.getString(AppStrings.leaveButton), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            player.stopPlayback();
                            finishActivity(activity, dialog);
                        }
                    }),
                    null,
                    true);
        }
        return true;
    }

    @Override
    public boolean onUnknownHttpError(int code) {
        if (hasListener() && getListener().onUnknownHttpError(code)) {
            return true;
        }
        if (player != null) {
            player.pausePlayback(VideoPlaybackTracker.PlaybackEndReason.ERROR);
            // The HTTP code is turned into text and inserted into the message with String.format;
            // Reload and Close act as in the permission dialog.
            AlertDialogFactory.showSimpleDialog(activity, "",
                    String.format(activity.getString(AppStrings.httpErrorMessageFormat), String.valueOf(code)),
                    new DialogButton(activity.getString(AppStrings.reloadButton), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            reloadPlayer();
                        }
                    }),
                    null,
                    new DialogButton(activity.getString(AppStrings.httpErrorCloseButton), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            player.stopPlayback();
                            finishActivity(activity, dialog);
                        }
                    }),
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finishActivity(activity, dialog);
                        }
                    },
                    true);
        }
        return true;
    }

    @Override
    public boolean onStreamingLimitReached() {
        if (hasListener() && getListener().onStreamingLimitReached()) {
            return true;
        }
        if (player != null) {
            // Paused with reason LIMIT_DEVICE; this is the only default dialog here that has a
            // title.
            player.pausePlayback(VideoPlaybackTracker.PlaybackEndReason.LIMIT_DEVICE);
            AlertDialogFactory.showSimpleDialog(activity, activity.getString(AppStrings.streamingLimitTitle),
                    activity.getString(AppStrings.streamingLimitMessage),
                    new DialogButton(activity.getString(AppStrings.streamingLimitReloadButton), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            reloadPlayer();
                        }
                    }),
                    null,
                    new DialogButton(activity.getString(AppStrings.closeButton), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            player.stopPlayback();
                            finishActivity(activity, dialog);
                        }
                    }),
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finishActivity(activity, dialog);
                        }
                    },
                    true);
        }
        return true;
    }

    @Override
    public boolean onPlaybackReady() {
        if (hasListener()) {
            // Pure pass-through, like onRequestError.
            return getListener().onPlaybackReady();
        }
        return false;
    }

    @Override
    public boolean onInvalidPlaybackToken() {
        if (hasListener() && getListener().onInvalidPlaybackToken()) {
            return true;
        }
        if (player != null) {
            player.pausePlayback(VideoPlaybackTracker.PlaybackEndReason.ERROR);
            // Reuses the permission-denied message and the same reload, close and cancel actions.
            AlertDialogFactory.showSimpleDialog(activity, "",
                    activity.getString(AppStrings.permissionErrorMessage),
                    new DialogButton(activity.getString(AppStrings.reloadButton), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            reloadPlayer();
                        }
                    }),
                    null,
                    new DialogButton(activity.getString(AppStrings.closeButton), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            player.stopPlayback();
                            finishActivity(activity, dialog);
                        }
                    }),
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finishActivity(activity, dialog);
                        }
                    },
                    true);
        }
        return true;
    }

    /**
     * Only delegates; with no delegate it returns false and nothing happens.
     */
    protected boolean retryPlayback() {
        if (hasListener()) {
            return getListener().retryPlayback();
        }
        return false;
    }

    public void attach(Activity activity,
                       AbstractPlayer player,
                       Episode episode) {
        this.activity = activity;
        this.player = player;
        this.episode = episode;
    }

    /**
     * A delegate that returns true takes over finishing; otherwise the activity is finished here,
     * and the result is true on both paths.
     */
    public boolean finishActivity(Activity activity, DialogInterface dialog) {
        if (hasListener() && getListener().finishActivity(activity, dialog)) {
            return true;
        }
        activity.finish();
        return true;
    }

    protected boolean reloadPlayer() {
        // Other player types are not reloaded, and the method reports false.
        if (player instanceof KKTVExoPlayer) {
            ((KKTVExoPlayer) player).preparePlayback();
            return true;
        }
        return false;
    }

}
