/*
 * Pairs a name string with an integer id as public fields.
 */
package de.priritor.reconfigure.regex.tester;

@SuppressWarnings("WeakerAccess")
public class RegexNameId {
    public String name;
    public int id;
}
