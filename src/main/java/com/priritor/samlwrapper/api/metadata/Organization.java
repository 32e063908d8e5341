package com.priritor.samlwrapper.api.metadata;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.util.ArrayList;
import java.util.List;

/**
 * The Organization element of the SP metadata: names, display names and URLs, each per language.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Organization {

    private List<StringWithLang> names = new ArrayList<>();
    private List<StringWithLang> displayNames = new ArrayList<>();
    private List<StringWithLang> urls = new ArrayList<>();

    public Organization() {
    }

    public Organization(Organization other) {
        this.names = new ArrayList<>(other.names);
        this.displayNames = new ArrayList<>(other.displayNames);
        this.urls = new ArrayList<>(other.urls);
    }

    public List<StringWithLang> getNames() {
        return names;
    }

    public List<StringWithLang> getDisplayNames() {
        return displayNames;
    }

    public List<StringWithLang> getUrls() {
        return urls;
    }
}
