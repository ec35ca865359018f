/*
 * Reads typed lists, booleans and strings out of JSONObjects, falling back to empty or default
 * values when the object, key or value is missing. getList and getListOf share parseList, which
 * builds each item through a JSONObject constructor of the class, a factory, or a plain type
 * check.
 */
package app.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {

  public static <T> ArrayList<T> getList(JSONObject jsonObject, String key, @NonNull Class<?> cls) {
    return parseList(jsonObject, key, cls, null);
  }

  private static <T> ArrayList<T> parseList(JSONObject jsonObject, String key,
      @NonNull Class<?> cls, @Nullable JsonObjectFactory<T> factory) {
    ArrayList<T> list = new ArrayList<>();
    if (jsonObject == null) {
      return list;
    }
    boolean exist;
    try {
      exist = jsonObject.has(key);
      if (!exist) {
        return list;
      }
      // A missing key, a value whose string form is "null", or any exception during these checks
      // yields an empty list.
      if (jsonObject.getString(key).equals("null")) {
        return list;
      }
    } catch (Exception e) {
      return list;
    }

    Constructor<?> constructor = null;
    try {
      // Without a public constructor taking a JSONObject, elements fall to the factory or
      // type-check branches; getListOf passes Object.class, which has no such constructor, so its
      // factory is used.
      constructor = cls.getConstructor(JSONObject.class);
    } catch (NoSuchMethodException ignored) {

    }

    // A value that is not an array leaves jsonArray null, so the loop never runs and the list
    // stays empty.
    JSONArray jsonArray = jsonObject.optJSONArray(key);

    for (int i = 0; jsonArray != null && i < jsonArray.length(); i += 1) {
      Object object = jsonArray.opt(i);
      try {
        // Elements matching no branch are skipped, as are those whose reflective construction
        // fails; when a factory is given, elements that are not JSONObjects are dropped.
        if (object instanceof JSONObject && constructor != null) {
          list.add((T)(constructor.newInstance(object)));
        } else if (object instanceof JSONObject && factory != null) {
          list.add(factory.create((JSONObject) object));
        } else if (factory == null && cls.isAssignableFrom(object.getClass())) {
          list.add((T)object);
        }
      } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
        e.printStackTrace();
      }
    }
    return list;
  }

  public interface JsonObjectFactory<T> {
    T create(JSONObject object);
  }

  public static <T> ArrayList<T> getListOf(JSONObject jsonObject, String key, @NonNull JsonObjectFactory<T> factory) {
    return parseList(jsonObject, key, Object.class, factory);
  }

  public static boolean getBoolean(JSONObject jsonObject, String key, boolean defaultValue) {
    if (jsonObject == null) {
      return defaultValue;
    }

    // A missing key or a JSON null returns the default.
    if (jsonObject.isNull(key)) {
      return defaultValue;
    }
    return jsonObject.optBoolean(key, defaultValue);
  }

  public static String getString(JSONObject jsonObject, String key) {
    if (jsonObject == null) {
      return "";
    }
    // Returns an empty string for a null object, a missing key or a JSON null; other values are
    // returned interned.
    if (jsonObject.isNull(key)) {
      return "";
    }
    String value = jsonObject.optString(key);
    return value != null ? value.intern() : "";
  }
}
