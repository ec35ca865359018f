/*
 * Runs a PlaybackTokenRequest for a title and version and passes its outcome to registered
 * PlaybackListeners through an Android Handler. Adding listeners, clearing them and delivering
 * results all go through messages, so they run one after another on the handler's thread in the
 * order they were sent. After each completion or error, the handler calls clear on the collection
 * that ListenerList.getAll returns, so listeners have to be added again before the next start. The
 * device id from DeviceIdProvider goes into each request and is handed to listeners as the success
 * data.
 */
package app.history;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import api.ApiError;
import api.HttpRequest;
import app.event.ListenerList;
import app.util.AppUtils;
import app.util.DeviceIdProvider;
import playback.PlaybackTokenRequest;

public class RequestController {
    private PlaybackTokenRequest request;

    private EventHandler eventHandler;

    private boolean running = false;

    private String url = "";

    private PlaybackTokenRequest.MediumType requestType = PlaybackTokenRequest.MediumType.UNKNOWN;

    private enum Event {
        ADD, COMPLETE, ERROR, CLEAR
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds the
     * RequestController, and every listener callback runs on that thread.
     */
    private static class EventHandler extends Handler {
        private ListenerList<PlaybackListener> listeners;

        public EventHandler() {
            listeners = new ListenerList<>();
        }

        public void dispatchAdd(PlaybackListener listener) {
            Message message = new Message();
            // The enum constant's hashCode serves as the message code; it stays the same for the
            // life of the process, so sender and receiver agree.
            message.what = Event.ADD.hashCode();
            message.obj = listener;
            sendMessage(message);
        }

        public void dispatchClear() {
            Message message = new Message();
            message.what = Event.CLEAR.hashCode();
            sendMessage(message);
        }

        public void dispatchComplete(CompleteResult result) {
            Message message = new Message();
            message.what = Event.COMPLETE.hashCode();
            message.obj = result;
            sendMessage(message);
        }

        public void dispatchError(ErrorResult result) {
            Message message = new Message();
            message.what = Event.ERROR.hashCode();
            message.obj = result;
            sendMessage(message);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == Event.ADD.hashCode()) {
                PlaybackListener listener = (PlaybackListener) msg.obj;
                listeners.add(listener);
            } else if (msg.what == Event.COMPLETE.hashCode()) {
                CompleteResult completeResult = (CompleteResult) msg.obj;
                // Only listeners whose ADD message was handled before this COMPLETE message are
                // notified.
                for (PlaybackListener listener : listeners.getAll()) {
                    listener.onComplete(completeResult.getRequest(), completeResult.getData());
                }

                listeners.getAll().clear();
            } else if (msg.what == Event.ERROR.hashCode()) {
                ErrorResult errorResult = (ErrorResult) msg.obj;
                for (PlaybackListener listener : listeners.getAll()) {
                    listener.onError(errorResult.getRequest(), errorResult.getResponse());
                }

                listeners.getAll().clear();
            } else if (msg.what == Event.CLEAR.hashCode()) {
                // Drops listeners without notifying them; cancel uses this.
                listeners.getAll().clear();
            }
        }
    }

    private class CompleteResult {
        private PlaybackTokenRequest request;

        private String data;

        public CompleteResult(PlaybackTokenRequest request, String data) {
            this.request = request;
            this.data = data;
        }

        public PlaybackTokenRequest getRequest() {
            return request;
        }

        public String getData() {
            return data;
        }
    }

    private class ErrorResult {
        private PlaybackTokenRequest request;

        private ApiError response;

        public ErrorResult(PlaybackTokenRequest request, ApiError response) {
            this.request = request;
            this.response = response;
        }

        public PlaybackTokenRequest getRequest() {
            return request;
        }

        public ApiError getResponse() {
            return response;
        }
    }

    public interface PlaybackListener {
        void onComplete(PlaybackTokenRequest request, String data);
        void onError(PlaybackTokenRequest request, ApiError response);
    }

    public RequestController(Context context) {
        this.eventHandler = new EventHandler();
        // The url field holds the device id, not an address.
        this.url = DeviceIdProvider.Companion.getInstance().getDeviceId();
    }

    public void addListener(PlaybackListener listener) {
        this.eventHandler.dispatchAdd(listener);
    }

    /**
     * running is cleared at once, but the clear message runs later on the handler thread, after
     * any result messages already queued.
     */
    public void cancel() {
        this.running = false;
        this.eventHandler.dispatchClear();
        AppUtils.release(request);
    }

    /**
     * Each call replaces the request field; the listener callbacks read that field when they fire,
     * not when they are created.
     */
    public synchronized void start(String titleId, String versionId) {
        request = new PlaybackTokenRequest(titleId, versionId, url)
                .setMedium(requestType);
        request.setListener(new HttpRequest.Listener() {
            @Override
            public void onSuccess() {
                running = false;
                // The data passed to listeners is the device id held in url.
                eventHandler.dispatchComplete(new CompleteResult(request, url));
            }

            @Override
            public void onError(ApiError error) {
                running = false;
                eventHandler.dispatchError(new ErrorResult(request, error));
            }
        });
        request.execute();
        // running is set only after execute() returns; the callbacks set it back to false.
        this.running = true;
    }

    public boolean isRunning() {
        return this.running;
    }

    /**
     * Affects only requests built by later start calls; returns this so calls can be chained.
     */
    public RequestController setRequestType(PlaybackTokenRequest.MediumType mediumType) {
        this.requestType = mediumType;
        return this;
    }
}
