/*
 * Jackson holder with one public list of RequestInfo entries, which starts empty rather than null.
 */
package com.priritor.atlasplugins.samlsso.tracker.activeobjects;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.priritor.samlwrapper.api.tracker.RequestInfo;

import java.util.ArrayList;
import java.util.List;

@JsonAutoDetect
public class RequestInfoWrapper {

    public List<RequestInfo> requestInfos = new ArrayList<>();
}
