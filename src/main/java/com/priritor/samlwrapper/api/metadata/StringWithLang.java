package com.priritor.samlwrapper.api.metadata;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * A text in a language (xml:lang).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class StringWithLang {

    private String value;
    private String lang;

    public StringWithLang() {
    }

    public StringWithLang(String value, String lang) {
        this.value = value;
        this.lang = lang;
    }

    public String getValue() {
        return value;
    }

    public String getLang() {
        return lang;
    }
}
