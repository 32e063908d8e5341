/*
 * Groups name and value strings with an integer id as public fields.
 */
package de.priritor.reconfigure.regex.tester;

@SuppressWarnings("WeakerAccess")
public class RegexNameValueId {
    public String name;
    public String value;
    public int id;
}
