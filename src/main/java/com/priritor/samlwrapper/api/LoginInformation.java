package com.priritor.samlwrapper.api;

import java.util.List;
import java.util.Map;

/**
 * What an accepted assertion says: the IdP, the NameID and the attributes.
 */
public interface LoginInformation {

    /** the entity id of the IdP */
    String getIdp();

    String getNameId();

    /** attribute name to values */
    Map<String, List<String>> getAttributes();

    List<String> getAttributeValues(String attributeName);
}
