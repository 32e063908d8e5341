/*
 * Holds a regex and its replacement as public mutable fields, both null until set; the copy
 * constructor copies the two references from another instance.
 */
package com.priritor.atlasplugins.samlsso.configuration.legacyloader;

public class MutableRegexAndReplacement
{
	public String regex = null;
	public String replacement = null;

	public MutableRegexAndReplacement()
	{}

	public MutableRegexAndReplacement(final String regex, final String replacement)
	{
		this.regex = regex;
		this.replacement = replacement;
	}

	public MutableRegexAndReplacement(final MutableRegexAndReplacement copy)
	{
		this(copy.regex, copy.replacement);
	}
}
