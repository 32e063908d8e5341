/*
 * Pairs a regular expression with a replacement string and rewrites a value only when the whole
 * value matches. setRegex compiles the pattern right away and records whether it compiled, the
 * error message and the exception; apply later rethrows that exception or skips entries that are
 * not valid. Only regex and replacement are serialized by Jackson, and the JsonCreator constructor
 * runs the setters, so the compiled state is rebuilt on deserialization. The static apply tries a
 * list in order and reports the first match, the first error, or no match.
 */
package de.priritor.commons.util.boundedregex;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegexAndReplacement {
    private static final Logger logger = LoggerFactory.getLogger(RegexAndReplacement.class);

    /** Time limit for matching one regex, in milliseconds */
    public static final long TIMEOUT_MILLIS = 2000;

    private String regex;
    private String replacement;
    private String message;

    /**
     * Kept so apply can rethrow the compile error; a blank regex leaves it null and only sets
     * message.
     */
    @JsonIgnore
    private Exception exception = null;

    @JsonIgnore
    private Pattern pattern;

    @JsonIgnore
    private boolean regexIsValid;

    public RegexAndReplacement() {
    }

    /**
     * Copies through the two-argument constructor, so the pattern is compiled again from the text
     * rather than shared.
     */
    public RegexAndReplacement(RegexAndReplacement other) {
        this(other.getRegex(), other.getReplacement());
    }

    @JsonCreator
    public RegexAndReplacement(@JsonProperty("regex")String regex, @JsonProperty("replacement")String replacement) {
        setRegex(regex);
        setReplacement(replacement);
    }

    @Nonnull
    @JsonProperty
    public String getRegex() {
        return regex;
    }

    @Nullable
    @JsonProperty
    public String getReplacement() {
        return replacement;
    }

    /**
     * A null or blank regex is marked invalid without compiling; otherwise a compile failure marks
     * it invalid and keeps the error's message and exception.
     */
    public void setRegex(String regex) {
        this.regex = regex;
        if (regex == null || regex.trim().isEmpty()) {
            regexIsValid = false;
            message = "must not be empty";
        } else {
            try {
                pattern = Pattern.compile(regex);
                regexIsValid = true;
                exception = null;
            } catch (Exception e) {
                regexIsValid = false;
                message = e.getMessage();
                exception = e;
            }
        }
    }

    public void setReplacement(String replacement) {
        this.replacement = replacement;
    }

    @JsonIgnore
    public String getMessage() {
        return message;
    }

    @JsonIgnore
    public boolean isRegexValid() {
        return regexIsValid;
    }

    @JsonIgnore
    public boolean isReplacementPresent() {
        return replacement != null && !replacement.trim().isEmpty();
    }

    /**
     * A pair is usable only when its regex compiled and its replacement is not blank.
     */
    @JsonIgnore
    public boolean validate() {
        return isRegexValid() && isReplacementPresent();
    }

    /**
     * Equality compares only the regex and replacement text; the compiled pattern, validity and
     * message are ignored.
     */
    @Override
    public boolean equals(Object otherObj) {
        if (otherObj == null || !(otherObj instanceof RegexAndReplacement)) {
            return false;
        }

        RegexAndReplacement other = (RegexAndReplacement) otherObj;

        return Objects.equals(regex, other.regex) && Objects.equals(replacement, other.replacement);
    }

    @JsonIgnore
    public Optional<String> apply(String value) throws Exception {
        if (exception != null) {
            throw exception;
        }
        if (!validate()) {
            return Optional.empty();
        }

        return BoundedRegex.withTimeout(pattern, value, TIMEOUT_MILLIS,
                matcher -> matcher.matches() ? Optional.of(matcher.replaceAll(replacement)) : Optional.<String>empty());
    }

    /**
     * An empty list counts as all valid, because allMatch on an empty stream is true.
     */
    public static boolean allValid(List<RegexAndReplacement> regexAndReplacementList) {
        return regexAndReplacementList.stream().allMatch(regexAndReplacement -> regexAndReplacement.validate());
    }

    /**
     * index is the list position of the entry that matched or failed, e.g. a first pair that does
     * not match and a second that does gives index 1. The first exception stops the search and is
     * reported with its message.
     */
    public static RegexAndReplacementResult apply(String value, Iterable<RegexAndReplacement> regexAndReplacements) {
        int index = 0;
        for (RegexAndReplacement regexAndReplacement : regexAndReplacements) {
            try {
                Optional<String> result = regexAndReplacement.apply(value);
                if (result.isPresent()) {
                    return new RegexAndReplacementResult(true, result.get(), null, index);
                }
            } catch (Exception e) {
                return new RegexAndReplacementResult(false, null, e.getMessage(), index);
            }
            index ++;
        }

        // No match is still a success, with a null value, the message "no match" and index -1.
        return new RegexAndReplacementResult(true, null, "no match", -1);
    }
}
