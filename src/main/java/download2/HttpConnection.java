/*
 * Wraps one HttpURLConnection for a plain GET download: open replaces any previous connection and
 * returns the response stream, keeping the connection so getContentLength and disconnect can use
 * it afterwards.
 */
package download2;

import android.os.AsyncTask;
import android.os.Looper;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpConnection {

    private HttpURLConnection connection;


    public void disconnect() {
        if (connection != null) {
            // Off the main looper the disconnect runs inline; on it, the work is handed to an
            // AsyncTask so socket work stays off the main thread.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                try {
                    connection.disconnect();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                final HttpURLConnection toDisconnect = connection;
                AsyncTask<Object, Void, Void> at = new AsyncTask<Object, Void, Void>() {
                    @Override
                    protected Void doInBackground(Object... objs) {

                        try {
                            toDisconnect.disconnect();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return null;
                    }
                };
                at.execute(new Object[]{at});
            }
        }
    }

    public int getContentLength() {
        if (connection == null) {
            // Returns 0 before any open; after open, HttpURLConnection gives -1 when the length is
            // unknown.
            return 0;
        }
        return connection.getContentLength();
    }

    public InputStream open(String url) throws IOException {
        disconnect();

        URL u = new URL(url);

        connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(u.openConnection());
        connection.setRequestMethod("GET");
        connection.setUseCaches(false);
        connection.connect();
        return connection.getInputStream();
    }

}
