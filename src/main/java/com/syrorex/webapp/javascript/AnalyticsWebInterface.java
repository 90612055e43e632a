/*
 * Gives page scripts two analytics calls: logEvent turns its JSON parameter text into a Bundle
 * through bundleFromJson before logging, and setUserProperty passes name and value straight
 * through. Malformed parameters end as log warnings, not errors thrown back to the page.
 */
package com.syrorex.webapp.javascript;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/** The page's "AnalyticsWebInterface" object: page events and user properties go to analytics. */
public class AnalyticsWebInterface {
    public final FirebaseAnalytics analytics;

    public AnalyticsWebInterface(Activity activity) {
        this.analytics = FirebaseAnalytics.getInstance(activity);
    }

    @JavascriptInterface
    public void logEvent(String name, String jsonParams) {
        // Null, empty or unparseable parameters still log the event, only with an empty bundle.
        analytics.logEvent(name, bundleFromJson(jsonParams));
    }

    @JavascriptInterface
    public void setUserProperty(String name, String value) {
        analytics.setUserProperty(name, value);
    }

    /**
     * Integer is tested before Number so whole numbers that fit an int stay ints; other numbers
     * become doubles and strings stay strings, e.g. {"item":"book","count":2,"price":1.5} gives
     * item=book, count=2 as int, price=1.5 as double. Booleans, null, nested objects and arrays
     * are skipped with a warning.
     */
    private Bundle bundleFromJson(String json) {
        Bundle result = new Bundle();
        if (json == null || json.isEmpty()) {
            return result;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = jsonObject.get(key);
                if (value instanceof String) {
                    result.putString(key, (String) value);
                } else if (value instanceof Integer) {
                    result.putInt(key, (Integer) value);
                } else if (value instanceof Number) {
                    result.putDouble(key, ((Number) value).doubleValue());
                } else {
                    Log.w("AnalyticsWebInterface", "value of " + key + " is not a string or a number");
                }
            }
        } catch (JSONException e) {
            Log.w("AnalyticsWebInterface", "bad parameters: " + json, e);
        }
        return result;
    }
}
