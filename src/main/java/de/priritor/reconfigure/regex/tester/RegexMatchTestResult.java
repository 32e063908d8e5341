/*
 * Carries one match outcome as a mutable bean: a matched flag, a message and two integer
 * positions.
 */
package de.priritor.reconfigure.regex.tester;

@SuppressWarnings("WeakerAccess")
public class RegexMatchTestResult {

    /**
     * A public no-arg constructor lets JSON mappers create instances and then set fields.
     */
    public RegexMatchTestResult() {
    }

    /**
     * Package-private, so only code in this package can build a fully populated result.
     */
    RegexMatchTestResult(boolean matched, String message, int index, int arrayIndex) {
        this.matched = matched;
        this.message = message;
        this.index = index;
        this.arrayIndex = arrayIndex;
    }

    public boolean matched;
    public String message;
    public int index;
    public int arrayIndex;

}
