package de.priritor.commons.util;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isNullOrEmpty(String string) {
        return string == null || string.isEmpty();
    }

    /**
     * Makes user input safe to write to a log or use as an id: line breaks and other control characters are replaced
     * by '_', so that no one can forge log lines. Normal text is returned unchanged, null stays null.
     */
    public static String sanitize(String string) {
        if (string == null) {
            return null;
        }
        StringBuilder sanitized = new StringBuilder(string.length());
        string.codePoints().forEach(c -> sanitized.appendCodePoint(Character.isISOControl(c) ? '_' : c));
        return sanitized.toString();
    }
}
