package download;

import android.os.Handler;
import android.os.Message;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import logging.Logger;

public class HttpTask {
    public final String url;
    private byte[] body;
    public byte[] data;
    /**
     * Any method value other than 2 is stored as 1; only 2 turns on output on the connection.
     */
    public final int method;
    public final int messageWhat;
    private int generation;
    // 0 ok, -1 read error, -2 missing file, -3 interrupted, -100 HTTP error, -101 not found, -200 short body
    private int status;
    /**
     * Attempts left; execute lowers it by one and retriesExhausted reports when it reaches zero.
     */
    private int retriesLeft;
    public final Handler handler;
    public final HashMap<String, String> headers;
    /**
     * Wall-clock duration of the latest execute call, in milliseconds.
     */
    public volatile long elapsedMillis;

    public HttpTask(String url, byte[] body, HashMap<String, String> headers, int method,
                    Handler handler, int messageWhat, int maxRetries) {
        if (method == 2) {
            this.method = 2;
        } else {
            this.method = 1;
        }
        if (headers == null) {
            headers = new HashMap<>();
        }
        // -1 means no generation has been set yet; enqueue overwrites it.
        this.generation = -1;
        // Starts at the read-error code, so an attempt that throws before setting status still
        // counts as pending.
        this.status = -1;
        this.url = url;
        this.body = body;
        this.messageWhat = messageWhat;
        this.headers = headers;
        this.handler = handler;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            // A maxRetries of zero or less gives Integer.MAX_VALUE attempts, which in practice
            // means retrying until success or a generation change; local paths get a single
            // attempt.
            this.retriesLeft = (maxRetries <= 0 ? Integer.MAX_VALUE : maxRetries);
        } else {
            this.retriesLeft = 1;
        }
        this.elapsedMillis = 0L;
    }

    public boolean isPending() {
        // True for the starting -1 and for every failure code.
        return this.status < 0;
    }

    public boolean isBroken() {
        return this.status == -200;
    }

    public boolean isDone() {
        return this.status >= 0;
    }

    public void deliver(int expectedGeneration) {
        // Posts only when the stamp equals the queue's current generation, so tasks left over from
        // before a shutdown are not delivered.
        if (this.handler != null && this.generation == expectedGeneration) {
            Message.obtain(this.handler, this.messageWhat, this).sendToTarget();
        }
    }

    public void postUrl() {
        if (this.handler != null) {
            // Message code 37 carries the URL string instead of the task.
            this.handler.obtainMessage(37, this.url).sendToTarget();
        }
    }

    public void execute(SpeedEstimator speedEstimator) {
        long start = System.nanoTime();
        if (this.url.startsWith("http://") || this.url.startsWith("https://")) {
            loadFromNetwork(speedEstimator);
        } else {
            loadFromFile();
        }
        // Dividing nanoseconds by 1,000,000 gives milliseconds.
        this.elapsedMillis = (System.nanoTime() - start) / 1000000L;
        this.retriesLeft--;
    }

    public void loadFromFile() {
        File file = new File(this.url);
        if (!file.exists()) {
            this.status = -2;
        } else {
            // The file length is cast to int and used as both the buffer size and the read length.
            int length = (int) file.length();
            this.data = new byte[length];
            try {
                FileInputStream stream = new FileInputStream(file);
                stream.read(this.data, 0, length);
                stream.close();
                this.status = 0;
            } catch (FileNotFoundException e) {
                this.data = null;
                this.status = -2;
            } catch (IOException e2) {
                this.data = null;
                this.status = -1;
            }
        }
    }

    public void loadFromNetwork(SpeedEstimator speedEstimator) {
        HttpURLConnection connection = null;
        InputStream stream = null;
        // Paired with stop in the finally block, so each call closes its measurement even when an
        // exception is thrown.
        speedEstimator.start();
        try {
            connection = (HttpURLConnection) FirebasePerfUrlConnection
                    .instrument(new URL(this.url).openConnection());
            connection.setUseCaches(false);
            // Connecting and reading each time out after 8 seconds.
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            for (Map.Entry<String, String> header : this.headers.entrySet()) {
                connection.addRequestProperty(header.getKey(), header.getValue());
            }
            if (this.method == 2) {
                connection.setDoOutput(true);
            }
            if (this.body != null) {
                connection.getOutputStream().write(this.body);
            }
            // A 404 gives -101 and any other non-200 code gives -100; data is left as it was.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    this.status = -101;
                } else {
                    this.status = -100;
                }
            } else {
                int contentLength = connection.getContentLength();
                stream = connection.getInputStream();
                byte[] buffer;
                // A known length gets a buffer of exactly that size; an unknown length starts with
                // 1 MiB (1048576 bytes).
                if (contentLength > 0) {
                    buffer = new byte[contentLength];
                } else {
                    buffer = new byte[1048576];
                }
                int offset = 0;
                while (true) {
                    if (Thread.interrupted()) {
                        this.status = -3;
                        break;
                    }
                    // With an unknown length, a full buffer doubles before the next read. For
                    // example, a 1.5 MiB body fills 1 MiB, the buffer grows to 2 MiB, and the read
                    // ends with offset at 1.5 MiB.
                    if (contentLength <= 0 && offset == buffer.length) {
                        buffer = Arrays.copyOf(buffer, buffer.length * 2);
                    }
                    int read = stream.read(buffer, offset, buffer.length - offset);
                    // With a known length, a full buffer also goes to the else branch, because
                    // offset equals buffer.length.
                    if (read != -1 && buffer.length != offset) {
                        speedEstimator.addBytes(read);
                        offset += read;
                    } else if (contentLength > 0) {
                        // With a known length, end of stream before the buffer is full sets -200,
                        // which the thread treats as broken and retries.
                        if (offset == buffer.length) {
                            this.data = buffer;
                            this.status = 0;
                        } else {
                            this.data = null;
                            this.status = -200;
                            Logger.logInfo("kkbw", "HttpURLConnection frenzy!");
                        }
                        break;
                    } else {
                        // Trims the growing buffer to the bytes actually read.
                        this.data = Arrays.copyOf(buffer, offset);
                        this.status = 0;
                        break;
                    }
                }
            }
        } catch (IOException e) {
            // Exceptions are only logged; status keeps its previous value (-1 on a first attempt),
            // so the thread decides about a retry from that value.
            Logger.logDebug("kkbw", "HttpRequestTask( " + this.url + " ): " + e);
        } catch (Exception e) {
            Logger.logDebug("kkbw", "WTH, HttpRequestTask( " + this.url + " ): " + e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ignored) {
                }
            }
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception ignored) {
                }
            }
            speedEstimator.stop();
        }
    }

    public int getGeneration() {
        return this.generation;
    }

    public void setGeneration(int generation) {
        this.generation = generation;
    }

    public boolean retriesExhausted() {
        // Zero or less ends the retry loop in DownloadThread even when status is still negative.
        return this.retriesLeft <= 0;
    }
}
