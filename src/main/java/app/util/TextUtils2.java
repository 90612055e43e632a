/*
 * Offers a null-safe blank test: null, empty and whitespace-only strings all count as blank.
 */
package app.util;

import java.util.regex.Pattern;

public class TextUtils2 {

    static {
        Pattern.compile("\\$\\{(.*?)\\}");
    }

    public static boolean isBlank(String str) {
      return str == null || str.trim().isEmpty();
    }
}
