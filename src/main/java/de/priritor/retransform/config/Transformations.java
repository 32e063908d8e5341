package de.priritor.retransform.config;

import java.util.ArrayList;
import java.util.List;

import de.priritor.commons.util.boundedregex.RegexAndReplacement;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * What is done to each value of a mapping: lower-casing, then the first matching regular expression of the list
 * replaces it; a value that matches none is kept or, with {@link DropOption#DROP_VALUE_IF_NOT_APPLIED}, dropped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Transformations {

    public enum DropOption {
        NONE, DROP_VALUE_IF_NOT_APPLIED
    }

    public boolean toLowerCase;
    public DropOption dropOption = DropOption.NONE;
    public List<RegexAndReplacement> regexAndReplacements = new ArrayList<>();

    public Transformations() {
    }

    public static Transformations createRegexAndReplacement(boolean toLowerCase, DropOption dropOption,
            List<RegexAndReplacement> regexAndReplacements) {
        Transformations transformations = new Transformations();
        transformations.toLowerCase = toLowerCase;
        transformations.dropOption = dropOption;
        transformations.regexAndReplacements = regexAndReplacements;
        return transformations;
    }
}
