package com.priritor.atlasplugins.samlsso.regextest;

import com.priritor.atlasplugins.samlsso.configuration.RegexAndReplacement;

import java.util.ArrayList;
import java.util.List;

public class RegexTestData {
    public List<RegexAndReplacement> regexAndReplacements = new ArrayList<>();
    public String input;
}
