/*
 * Jackson holder for a list of ExceptionInfo entries, each read back as ImmutableExceptionInfo,
 * which gives Jackson a concrete type to build.
 */
package com.priritor.atlasplugins.samlsso.tracker.activeobjects;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.priritor.samlwrapper.api.tracker.ExceptionInfo;
import com.priritor.samlwrapper.api.tracker.ImmutableExceptionInfo;

import java.util.ArrayList;
import java.util.List;

public class ExceptionInfoWrapper {

    @JsonDeserialize(contentAs=ImmutableExceptionInfo.class)
    public List<ExceptionInfo> exceptionInfos = new ArrayList<>();
}
