/*
 * Converts between ByteBuffers and method calls or result envelopes, and every buffer is read or
 * written through e_2.a. Calls go out through f and come back through a; results go out through b,
 * d or e and are read back by c, which returns the value or throws. Values are passed through
 * f_2.a before being put into JSON, and g turns JSONObject.NULL back into Java null. The class
 * keeps no state, so one shared instance serves every caller.
 */
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

import o7.e_2;
import o7.f_2;
import o7.h_2;
import o7.j_2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Method codec that carries method calls as JSON objects with keys "method" and "args",
 * success envelopes as one-element JSON arrays and error envelopes as JSON arrays starting
 * with the error code.
 *
 * <p>Failures during JSON processing result in runtime {@link IllegalArgumentException}
 * being thrown.
 */
public final class a_2 implements j_2 {
  /**
   * Shared instance; the private constructor leaves this as the only one.
   */
  public static final a_2 a = new a_2();

  private a_2() {}

  /**
   * Requires the decoded value to be a JSONObject whose "method" entry is a String. A missing
   * "method" key makes get throw JSONException, which is reported as Invalid JSON; any other shape
   * is reported as Invalid method call.
   */
  @Override
  @NonNull
  public h_2 a(@NonNull ByteBuffer message) {
    try {
      final Object json = e_2.a.b(message);
      if (json instanceof JSONObject) {
        final JSONObject object = (JSONObject) json;
        final Object method = object.get("method");
        final Object arguments = g(object.opt("args"));
        if (method instanceof String) {
          return new h_2((String) method, arguments);
        }
      }
      throw new IllegalArgumentException("Invalid method call: " + json);
    } catch (JSONException e) {
      throw new IllegalArgumentException("Invalid JSON", e);
    }
  }

  @Override
  @NonNull
  public Object c(@NonNull ByteBuffer envelope) {
    try {
      final Object json = e_2.a.b(envelope);
      if (json instanceof JSONArray) {
        final JSONArray array = (JSONArray) json;
        // A one-element array is a success value; e.g. [5] returns 5, and [null] returns null
        // through g.
        if (array.length() == 1) {
          return g(array.opt(0));
        } else if (array.length() == 3) {
          final Object code = array.get(0);
          final Object message = g(array.opt(1));
          final Object details = g(array.opt(2));
          // An error is thrown only when the code is a String and the message is null or a String;
          // a three-element array failing this, or an array of any other length, ends in Invalid
          // envelope.
          if (code instanceof String && (message == null || message instanceof String)) {
            throw new FlutterException((String) code, (String) message, details);
          }
        }
      }
      throw new IllegalArgumentException("Invalid envelope: " + json);
    } catch (JSONException e) {
      throw new IllegalArgumentException("Invalid JSON", e);
    }
  }

  @Override
  @NonNull
  public ByteBuffer b(@Nullable Object result) {
    final JSONArray envelope = new JSONArray().put(f_2.a(result));

    return e_2.a.a(envelope);
  }

  @Override
  @NonNull
  public ByteBuffer d(
      @NonNull String errorCode,
      @Nullable String errorMessage,
      @Nullable Object errorDetails,
      @Nullable String errorStacktrace) {
    // Writes four elements, with the stack trace last, whereas e writes only three.
    final JSONArray error =
        new JSONArray()
            .put(errorCode)
            .put(f_2.a(errorMessage))
            .put(f_2.a(errorDetails))
            .put(f_2.a(errorStacktrace));
    return e_2.a.a(error);
  }

  @Override
  @NonNull
  public ByteBuffer e(
      @NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
    final JSONArray error =
        new JSONArray().put(errorCode).put(f_2.a(errorMessage)).put(f_2.a(errorDetails));
    return e_2.a.a(error);
  }

  @Override
  @NonNull
  public ByteBuffer f(@NonNull h_2 call) {
    try {
      final JSONObject json = new JSONObject();
      json.put("method", call.a);
      json.put("args", f_2.a(call.b));
      return e_2.a.a(json);
    } catch (JSONException e) {
      throw new IllegalArgumentException("Invalid JSON", e);
    }
  }

  Object g(Object json) {
    return json == JSONObject.NULL ? null : json;
  }
}
