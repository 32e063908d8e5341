package com.priritor.atlasplugins.samlsso;

/**
 * A request header name and a regular expression its value must match (empty: the header must be present).
 */
public class NameAndValue {

    public String name;
    public String value;

    public NameAndValue() {
    }

    public NameAndValue(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
