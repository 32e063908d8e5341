/*
 * Holds an input string and an ordered list of regex/replacement pairs, bound to JSON through
 * public fields.
 */
package de.priritor.reconfigure.regex.tester;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class RegexAndReplacementTestData {
    /**
     * Starts empty, so the list is non-null unless JSON replaces it.
     */
    public List<RegexReplacement> regexAndReplacements = new ArrayList<RegexReplacement>();
    public String input;
}
