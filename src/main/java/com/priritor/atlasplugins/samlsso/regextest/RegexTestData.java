/*
 * JSON body for the regex replacement test: an input and the pairs passed to
 * RegexAndReplacement.apply.
 */
package com.priritor.atlasplugins.samlsso.regextest;

import de.priritor.commons.util.boundedregex.RegexAndReplacement;

import java.util.ArrayList;
import java.util.List;

public class RegexTestData {
    public List<RegexAndReplacement> regexAndReplacements = new ArrayList<>();
    public String input;
}
