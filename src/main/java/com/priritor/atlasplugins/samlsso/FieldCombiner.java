package com.priritor.atlasplugins.samlsso;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Expands "{name}" fields in a template to the first value of the attribute with that name. Fields
 * cannot nest.
 */
public class FieldCombiner {

    public static final Logger logger = LoggerFactory.getLogger(FieldCombiner.class);

    private enum State {
        NONE, // Currently not parsing a combined field
        OPEN; // Currently parsing a combined field
    }

    /**
     * Example: "{givenName} {sn}" with givenName=[Ann] and no sn gives "Ann ", because a missing
     * or empty attribute becomes "". A string without "{" is read as a plain attribute name and
     * gives null when that attribute is absent. Null input gives null.
     */
    public static String replaceFields(String stringToReplace, Map<String,List<String>> attributeMap) throws ParseException {

        if (stringToReplace == null) {
            return null;
        }

        if (stringToReplace.contains("{")) {
            // There is at least one field name to replace
            List<String> fieldNames = getFieldNames(stringToReplace);

            String ret = stringToReplace;
            for (String currentName : fieldNames) {
                String value = getFirstAttributeValue(currentName, attributeMap);
                if ( value == null ) {
                    value = "";
                }
                // quoteReplacement keeps "$" and "\" in values literal instead of treating them as
                // group references. A repeated name is replaced everywhere on its first pass, so
                // later passes find nothing.
                ret = ret.replaceAll("\\{"+currentName+"}", Matcher.quoteReplacement(value));
            }
            return ret;

        } else {
            // There is no field to replace - the given string is the name of an attribute map entry
            return getFirstAttributeValue(stringToReplace, attributeMap);
        }

    }

    /**
     * Throws an exception if the given string is not in correct syntax.
     */
    public static void testString(String stringToTest) throws ParseException {

        // Null or empty input counts as valid syntax.
        if (stringToTest == null || stringToTest.isEmpty()) {
            return;
        }

        // With no attributes every field resolves to "", so only a syntax error from getFieldNames
        // can throw.
        Map<String,List<String>> emptyMap = new HashMap<>();
        replaceFields(stringToTest, emptyMap);

    }

    /**
     * Only the first value of a multi-valued attribute is used. Returns null when the name is
     * absent or its list is empty.
     */
    private static String getFirstAttributeValue(String name, Map<String,List<String>> attributeMap) {

        List<String> valueList = attributeMap.get(name);
        if ( valueList == null || valueList.isEmpty() ) {
            return null;
        }

        return valueList.get(0);
    }

    /**
     * Returns a List of field names that make up the given attribute String.
     * Throws an exception if the attribute data is not syntactically correct.
     */
    public static List<String> getFieldNames(String attributeString) throws ParseException {

        // Example: "a{b}c{d}" gives [b, d]. "{}" gives an empty name, and duplicates are kept in
        // order.
        List<String> ret = new ArrayList<>();
        char[] chars = attributeString.toCharArray();

        StringBuffer currentSb = null;
        State state = State.NONE;

        for (int i=0; i<chars.length; i++) {

            char currentChar = chars[i];

            switch (state) {
                case NONE:
                    switch (currentChar) {
                        case '{':
                            // Start of a new group
                            state = State.OPEN;
                            currentSb = new StringBuffer();
                            break;

                        case '}':
                            // The error offset is the zero-based index of the offending character.
                            throw new ParseException("Unexpected } at position " + i, i);

                        default:
                            break;
                    }
                    break;

                case OPEN:
                    switch (currentChar) {
                        case '{':
                            throw new ParseException("Unexpected { at position " + i, i);

                        case '}':
                            state = State.NONE;
                            ret.add(currentSb.toString());
                            currentSb = new StringBuffer();
                            break;

                        default:
                            currentSb.append(currentChar);
                            break;
                    }
                    break;

                default:
                    throw new ParseException("Invalid state while parsing attributeString. This should never happen", i);
            }
        }

        if ( state != State.NONE ) {
            // The offset is the last index, so "{a" reports 1.
            throw new ParseException("Missing closing }", attributeString.length() - 1);
        }

        return ret;
    }


}
