package com.priritor.samlwrapper.api.metadata.impl;

import com.priritor.samlwrapper.api.metadata.Contact;
import com.priritor.samlwrapper.api.metadata.MetadataInformation;
import com.priritor.samlwrapper.api.metadata.Organization;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.util.ArrayList;
import java.util.List;

/**
 * The organization and contacts of the configuration, written to JSON and read from the legacy XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class MetadataInformationImpl implements MetadataInformation {

    private Organization organization = new Organization();
    private List<Contact> contacts = new ArrayList<>();

    public MetadataInformationImpl() {
    }

    public MetadataInformationImpl(MetadataInformation other) {
        this.organization = new Organization(other.getOrganization());
        other.getContacts().forEach(contact -> this.contacts.add(new Contact(contact)));
    }

    @Override
    public Organization getOrganization() {
        return organization;
    }

    @Override
    public List<Contact> getContacts() {
        return contacts;
    }
}
