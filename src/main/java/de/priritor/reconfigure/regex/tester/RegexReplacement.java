/*
 * Pairs a regex pattern string with its replacement string as public fields.
 */
package de.priritor.reconfigure.regex.tester;

public class RegexReplacement {
    public String regex;
    public String replacement;
}
