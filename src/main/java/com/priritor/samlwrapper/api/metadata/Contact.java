package com.priritor.samlwrapper.api.metadata;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.util.ArrayList;
import java.util.List;

/**
 * A ContactPerson of the SP metadata.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Contact {

    /** The contactType values of SAML metadata; the names are stored. */
    public enum Type {
        other, technical, administrative, support, billing
    }

    private Type type = Type.other;
    private String company;
    private String firstname;
    private String lastname;
    private List<String> emailAddresses = new ArrayList<>();
    private List<String> telephoneNumbers = new ArrayList<>();

    public Contact() {
    }

    public Contact(Contact other) {
        this.type = other.type;
        this.company = other.company;
        this.firstname = other.firstname;
        this.lastname = other.lastname;
        this.emailAddresses = new ArrayList<>(other.emailAddresses);
        this.telephoneNumbers = new ArrayList<>(other.telephoneNumbers);
    }

    public Type getType() {
        return type;
    }

    public String getCompany() {
        return company;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public List<String> getEmailAddresses() {
        return emailAddresses;
    }

    public List<String> getTelephoneNumbers() {
        return telephoneNumbers;
    }
}
