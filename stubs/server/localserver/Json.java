package localserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** org.json without its checked exception, for building the server's answers. */
final class Json {

    private Json() {
    }

    /** An object from key, value pairs; a null value leaves its key out. */
    static JSONObject obj(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) set(object, (String) keysAndValues[i], keysAndValues[i + 1]);
        return object;
    }

    static JSONObject set(JSONObject object, String key, Object value) {
        try {
            return object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONObject copy(JSONObject object) {
        return parse(object.toString());
    }

    static JSONArray array(Iterable<?> items) {
        JSONArray array = new JSONArray();
        for (Object item : items) array.put(item);
        return array;
    }
}
