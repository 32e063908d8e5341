/*
 * Holds a name, a value and an initially empty list of name/value/id lines, bound from JSON.
 */
package de.priritor.reconfigure.regex.tester;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class RegexNameValueIdTestData {
    public String name;
    public String value;
    public List<RegexNameValueId> lines = new ArrayList<RegexNameValueId>();
}
