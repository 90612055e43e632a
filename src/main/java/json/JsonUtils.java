package json;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    /** One level of a JSON object as a map; nested objects and arrays stay JSON, null stays null. */
    public static HashMap<String, Object> toMap(JSONObject json) throws JSONException {
        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            // JSONObject.NULL becomes a real null, so the map keeps the key with a null value
            // instead of the sentinel.
            map.put(key, value == JSONObject.NULL ? null : value);
        }
        return map;
    }
}
