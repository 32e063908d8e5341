package de.priritor.commons.util.boundedregex;

/**
 * The outcome of applying a list of {@link RegexAndReplacement}s to a value: the replaced value and the index of the
 * entry that matched (-1 if none did), or the error message of the entry that failed.
 */
public class RegexAndReplacementResult {
    public final boolean success;
    public final String result;
    public final String message;
    public final int index;

    public RegexAndReplacementResult(boolean success, String result, String message, int index) {
        this.success = success;
        this.result = result;
        this.message = message;
        this.index = index;
    }
}
