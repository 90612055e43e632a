package app.download;

import java.util.regex.Pattern;

/**
 * In filename, the \1 backreference requires a closing quote only when an opening quote is
 * present.
 */
public class ContentDispositionPatterns {
    // attachment; filename="name" (quotes optional): group 2 is the name
    public static final Pattern filename = Pattern.compile("attachment;\\s*filename\\s*=\\s*(\"?)([^\"]*)\\1\\s*$", Pattern.CASE_INSENSITIVE);
}
