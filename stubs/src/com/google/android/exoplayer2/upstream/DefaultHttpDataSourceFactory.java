// Stand-in for ExoPlayer 2.11's DefaultHttpDataSourceFactory: HttpURLConnection requests with the app's user agent.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

public final class DefaultHttpDataSourceFactory implements HttpDataSource.Factory {

  private static final int TIMEOUT_MILLIS = 8000;

  private final String userAgent;

  public DefaultHttpDataSourceFactory(String userAgent) {
    this.userAgent = userAgent;
  }

  @Override
  public HttpDataSource createDataSource() {
    return new HttpDataSource() {
      // The whole response comes back from one blocking call, unlike ExoPlayer's data sources,
      // which stream it through open, read and close over a DataSpec.
      @Override
      public byte[] read(Uri uri) throws IOException {
        return request(uri, null, Collections.emptyMap());
      }

      @Override
      public byte[] post(Uri uri, byte[] body, Map<String, String> requestProperties) throws IOException {
        return request(uri, body, requestProperties);
      }
    };
  }

  /** GET when body is null, otherwise POST; a response code outside 2xx throws. */
  private byte[] request(Uri uri, byte[] body, Map<String, String> headers) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
    try {
      connection.setConnectTimeout(TIMEOUT_MILLIS);
      connection.setReadTimeout(TIMEOUT_MILLIS);
      connection.setRequestProperty("User-Agent", userAgent);
      for (Map.Entry<String, String> header : headers.entrySet()) {
        connection.setRequestProperty(header.getKey(), header.getValue());
      }
      if (body != null) {
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
          out.write(body);
        }
      }
      int code = connection.getResponseCode();
      // A code outside 2xx throws a plain IOException here; ExoPlayer's DefaultHttpDataSource
      // throws HttpDataSource.InvalidResponseCodeException, which carries the response code and
      // headers.
      if (code < 200 || code > 299) {
        throw new IOException("Response code " + code + " for " + uri);
      }
      try (InputStream in = connection.getInputStream()) {
        return readAll(in);
      }
    } finally {
      connection.disconnect();
    }
  }

  static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int n;
    while ((n = in.read(buffer)) != -1) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }
}
