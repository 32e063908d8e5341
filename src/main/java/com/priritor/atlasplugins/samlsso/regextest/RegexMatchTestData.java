/*
 * Carries the JSON body of a regex match test: an input string, two lists of patterns and a flag
 * saying whether the query string takes part in matching.
 */
package com.priritor.atlasplugins.samlsso.regextest;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class RegexMatchTestData {
    private String input;
    /**
     * The setters copy elements into these lists rather than replacing them, so the fields are
     * never null and later edits to the caller's list do not show here; the getters hand out the
     * live lists.
     */
    private ArrayList<String> regexListForceSSO = new ArrayList<>();
    private ArrayList<String> regexListNonSSO = new ArrayList<>();
    private boolean includeQueryString;

    public RegexMatchTestData() {
    }

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public List<String> getRegexListForceSSO() {
        return regexListForceSSO;
    }

    public List<String> getRegexListNonSSO() {
        return regexListNonSSO;
    }

    public void setRegexListForceSSO(List<String> regexListForceSSO) {
        this.regexListForceSSO.clear();
        this.regexListForceSSO.addAll(regexListForceSSO);
    }

    public void setRegexListNonSSO(List<String> regexListNonSSO) {
        this.regexListNonSSO.clear();
        this.regexListNonSSO.addAll(regexListNonSSO);
    }

    public boolean isIncludeQueryString() {
        return includeQueryString;
    }

    public void setIncludeQueryString(boolean includeQueryString) {
        this.includeQueryString = includeQueryString;
    }
}
