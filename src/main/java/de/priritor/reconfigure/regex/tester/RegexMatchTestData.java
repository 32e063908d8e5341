package de.priritor.reconfigure.regex.tester;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class RegexMatchTestData {
    private String input;
    private ArrayList<String> inputList = new ArrayList<String>();
    /**
     * Primitive, so it reads as false when the payload omits it.
     */
    private boolean includeQueryString;

    String getInput() {
        return input;
    }

    @SuppressWarnings("unused") // setter needed for json deserialization with codehaus
    public void setInput(String input) {
        this.input = input;
    }

    List<String> getInputList() {
        return inputList;
    }

    @SuppressWarnings("unused") // setter needed for json deserialization with codehaus
    public void setInputList(List<String> inputList) {
        // Copies into the existing list instead of keeping the caller's reference, so later
        // changes to the argument don't show here. A null argument throws.
        this.inputList.clear();
        this.inputList.addAll(inputList);
    }

    boolean isIncludeQueryString() {
        return includeQueryString;
    }

    @SuppressWarnings("unused") // setter needed for json deserialization with codehaus
    public void setIncludeQueryString(boolean includeQueryString) {
        this.includeQueryString = includeQueryString;
    }
}
