package com.priritor.samlwrapper.api.metadata;

import java.util.List;

/**
 * The organization and contacts the SP metadata names.
 */
public interface MetadataInformation {

    Organization getOrganization();

    List<Contact> getContacts();
}
