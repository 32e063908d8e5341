/*
 * Jackson holder with one public list of SAMLMessageInformation entries, which starts empty rather
 * than null.
 */
package com.priritor.atlasplugins.samlsso.tracker.activeobjects;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.priritor.samlwrapper.api.tracker.SAMLMessageInformation;

import java.util.ArrayList;
import java.util.List;

@JsonAutoDetect
public class SamlMessageInformationWrapper {
  
    public List<SAMLMessageInformation> samlMessageInformations = new ArrayList<>();

}
