package com.priritor.samlprocessor;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Replace placeholders in a string with values from a map.
 * 
 * Everywhere where a key is between {} it will be replaced with the first value
 * in its list. This means {a}-{b} would be replaced with the first value for "a" - the first value for "b".
 * 
 * If there are no values for an attribute it will be replaced with an empty string.
 * 
 */
public class FieldCombiner {
	public static final Logger logger = LoggerFactory.getLogger(FieldCombiner.class);

	private enum State {
		NONE, OPEN
	}

	/**
	 * 
	 * Replace placeholders in a string with values from a map.
	 * 
	 * Everywhere where a key is between {} it will be replaced with the first value
	 * in its list. This means {a}-{b} would be replaced with the first value for "a" - the first value for "b".
	 * 
	 *
	 * Example:<br/>
	 * <pre>String stringToReplace = "This a test {field1} which should be replaced with a value {field2}, {field3}.";
	 * Map<String,List<String>> map = new HashMap<String,List<String>>();
	 * List<String> field1Values = new ArrayList<String>();
	 * field1Values.add("best");
	 * map.put("field1", field1Values);
	 * List<String> field2Values = new ArrayList<String>();
	 * field2Values.add("A42");
	 * map.put("field2", field2Values);
	 * List<String> field3Values = new ArrayList<String>();
	 * field3Values.add("A69");
	 * map.put("field3", field3Values);
	 * String newString = FieldCombiner.replaceFields(stringToReplace, map);
	 * //The new string will be now:
	 * //This a test best which should be replaced with a value A42, A69.</pre>
	 * 
	 * If there are no values for an attribute it will be replaced with an empty string.
	 * 
	 * If the string contains no {, the whole string is taken as a key and its first value is returned
	 * (or null if there is none).
	 * 
	 * @param stringToReplace The string in which the fields should be replaced 
	 * @param attributeMap The map with the values
	 * @return The string with replaces values
	 * @throws ParseException Thrown if there is an error parsing the string.
	 */
	public static String replaceFields(String stringToReplace, Map<String, List<String>> attributeMap) throws ParseException {
		// A "}" without any "{" is never parsed, so "a}" is looked up as a key and throws no
		// ParseException. This path can return null, while the brace path returns "" for missing
		// values.
		if (stringToReplace.contains("{")) {
			List<String> fieldNames = getFieldNames(stringToReplace);
			String ret = stringToReplace;
			for (String currentName : fieldNames) {
				String value = getFirstAttributeValue(currentName, attributeMap);
				if(value==null) value="";
				// All occurrences are replaced. If an inserted value contains "{b}" and b is a
				// later field name, that text is replaced too.
				ret = ret.replace("{" + currentName + "}", value);
			}
			return ret;

		} else {
			return getFirstAttributeValue(stringToReplace, attributeMap);
		}
	}
	
	/**
	 * Check if a string is correctly formatted and would be parsed correctly.
	 * 
	 * This method performs a test run, so if it passes, FieldCombiner.replaceFields(stringToTest, yourMap)
	 * should not throw a ParseException.
	 * 
	 * @param stringToTest The string which should be tested.
	 * @throws ParseException
	 */
	public static void testString(String stringToTest) throws ParseException {
		// null and empty strings are accepted without a check.
		if(stringToTest!=null && !stringToTest.isEmpty()) {
			Map<String, List<String>> emptyMap = new HashMap<String, List<String>>();
			// An empty map is enough because only the parsing can throw.
			replaceFields(stringToTest, emptyMap);
		}
	}
	
	public static String getFirstAttributeValue(String name, Map<String, List<String>> attributeMap) {
		List<String> valueList = attributeMap.get(name);
		// A missing list and an empty list are treated the same way.
		if(valueList==null || valueList.isEmpty()) {
			return null;
		} else {
			return valueList.get(0);
		}
		
	}

	/**
	 * Nested braces are rejected and "{}" yields an empty name. "{a}-{b}" gives [a, b]; "{a{b}"
	 * fails at offset 2; "x}" fails at offset 1.
	 */
	public static List<String> getFieldNames(String attributeString) throws ParseException {
		List<String> ret = new ArrayList<String>();
		char[] chars = attributeString.toCharArray();
		StringBuffer currentSb = null;
		State state = State.NONE;
		for (int i = 0; i < chars.length; i++) {
			char currentChar = chars[i];
			switch (state) {
			case NONE:
				switch (currentChar) {
				case '{':
					state = State.OPEN;
					currentSb = new StringBuffer();
					break;
				case '}':
					throw new ParseException("Unexpected } at position " + i, i);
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

		if (state != State.NONE) {
			// The error offset is the last character of the string.
			throw new ParseException("Missing closing }", attributeString.length() - 1);
		}

		return ret;
	}

}
