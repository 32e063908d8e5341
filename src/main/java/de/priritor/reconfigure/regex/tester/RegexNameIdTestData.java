/*
 * Wraps an input string with a list of name/id entries for JSON binding; the list starts empty.
 */
package de.priritor.reconfigure.regex.tester;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class RegexNameIdTestData {
    public List<RegexNameId> nameId = new ArrayList<RegexNameId>();
    public String input;
}
