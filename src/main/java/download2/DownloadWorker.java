/*
 * Runs one download at a time on its own looper thread, streaming an HTTP response into a file and
 * reporting the outcome to its listener. handleMessage marks the worker busy, resets the retry
 * counter and calls download, which opens the connection and copies the body through a shared read
 * buffer and a reusable output buffer. Its finally block closes both streams and then chooses
 * between retry, error and completion. Errors from any stage are gathered by recordError into the
 * failed flag and error field, which the finally block reads.
 */
package download2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.SocketException;

import javax.net.ssl.SSLException;

import listener.ListenerHolder;

public class DownloadWorker extends Handler {

    public interface DownloadListener {
        void onComplete(String url, String path);

        void onError(String url, String path, String error);

        void onCancel(String url, String path);
    }


    private ListenerHolder<DownloadListener> listeners = new ListenerHolder<>();
    /**
     * Counts SSL failures for the current request; reset for each message and after a complete
     * file.
     */
    private int retryCount = 0;

    private byte[] buffer = new byte[512000];
    private ReusableBufferedOutput outputBuffer = null;
    private Exception error = new Exception("No error");
    private boolean failed;
    private Message currentMessage;
    private HttpConnection connection;

    public DownloadWorker(Looper looper) {
        super(looper);
    }

    private void download(String url, String path) {
        File imageFile = new File(path);
        this.failed = false;
        InputStream inputStream = null;
        boolean retry = false;
        try {
            // Only warns when the directory cannot be created; opening the file below then fails
            // into the generic catch.
            if (!imageFile.getParentFile().mkdirs() && !imageFile.getParentFile().exists()) {
                Logger.warn(path + " can not create directory");
            }
            this.connection = new HttpConnection();
            inputStream = this.connection.open(url);
            // The output buffer is created once and then pointed at each new file, so its
            // 512000-byte array is reused across downloads.
            if (this.outputBuffer == null) {
                this.outputBuffer = new ReusableBufferedOutput(new FileOutputStream(path), 512000);
            } else {
                this.outputBuffer.setOutput(new FileOutputStream(path));
            }

            int numRead;
            while ((numRead = inputStream.read(this.buffer)) > 0) {
                this.outputBuffer.write(this.buffer, 0, numRead);
            }
        } catch (SSLException e) {
            // Retry on SSL failures, giving up after three retries
            this.retryCount++;
            // retryCount starts at 0 for each message, so failures one to three set retry and the
            // fourth records an error: at most four attempts per request.
            imageFile.delete();
            if (this.retryCount > 3) {
                recordError(e);
            } else {
                retry = true;
            }
        } catch (SocketException se) {
            // Cancelled in-flight request
            if (listeners.hasListener()) {
                // A disconnect from cancel makes the read fail here; no failure is recorded, so
                // the finally block still runs the length check below.
                listeners.getListener().onCancel(url, path);
            }
        } catch (Exception e) {
            recordError(e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    recordError(e);
                }
            }
            if (this.outputBuffer != null) {
                try {
                    this.outputBuffer.close();
                } catch (Exception e) {
                    recordError(e);
                }
            }
            if (retry) {
                imageFile.delete();
            } else if (this.failed) {
                imageFile.delete();
                if (this.listeners.hasListener()) {
                    this.listeners.getListener().onError(url, path, this.error.getMessage());
                }
            } else {
                // Success needs the bytes on disk to equal the reported content length; when the
                // server sends none, getContentLength gives -1, so the file is deleted and
                // reported incomplete.
                if (this.connection.getContentLength() != imageFile.length()) {
                    imageFile.delete();
                    if (this.listeners.hasListener()) {
                        this.listeners.getListener().onError(url, path, "File is not complete");
                    }
                } else {
                    // The retry count is reset here, after a complete file, and for each new message.
                    this.retryCount = 0;
                    if (this.listeners.hasListener()) {
                        this.listeners.getListener().onComplete(url, path);
                    }
                }
                if (this.connection != null) {
                    this.connection.disconnect();
                }
            }
        }
        // Recurses with the same URL and path only after the finally block has closed both
        // streams.
        if (retry) {
            download(url, path);
        }
    }

    private void recordError(Exception e) {
        e.printStackTrace();
        this.error = e;
        this.failed = true;
    }

    public void cancel(int id) {
        // Called from a thread other than the worker's; it disconnects only when the request in
        // progress carries this tag hash, which makes the blocked read fail.
        if (this.currentMessage != null && this.currentMessage.what == id && this.connection != null) {
            this.connection.disconnect();
        }
    }

    public boolean isBusy() {
        // Busy from the start of handleMessage until download returns, retries included.
        return this.currentMessage != null;
    }

    public void addListener(DownloadListener listener) {
        this.listeners.setListener(listener);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        this.currentMessage = msg;
        String url = msg.getData().getString("url");
        this.retryCount = 0;
        download(url, msg.getData().getString("path"));
        this.currentMessage = null;
    }
}
