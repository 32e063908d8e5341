/*
 * Captures a throwable's class name, message and cause chain as an immutable snapshot, which
 * Jackson can also rebuild from JSON.
 */
package com.priritor.samlwrapper.api.tracker;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ImmutableExceptionInfo implements ExceptionInfo
{
    private final ExceptionInfo cause;
    private final String className;
    private final String message;

    /**
     * Jackson calls this when deserializing; typing cause as this class lets nested JSON objects
     * become instances.
     */
    @JsonCreator
    public ImmutableExceptionInfo(@JsonProperty("cause") ImmutableExceptionInfo cause,
                                  @JsonProperty("className") String className,
                                  @JsonProperty("message") String message)
    {
        this.cause = cause;
        this.className = className;
        this.message = message;
    }

    public ImmutableExceptionInfo(Throwable ex)
    {
        Throwable causeEx = ex.getCause();
        // Recursion ends at the first null cause, so a three-throwable chain yields three nested
        // instances.
        if (causeEx != null) {
            this.cause = new ImmutableExceptionInfo(causeEx);
        } else {
            this.cause = null;
        }
        // getCanonicalName returns null for anonymous or local exception classes.
        this.className = ex.getClass().getCanonicalName();
        this.message = ex.getMessage();
    }

    @Override
    public ExceptionInfo getCause()
    {
        return cause;
    }

    @Override
    public String getClassName()
    {
        return className;
    }

    @Override
    public String getMessage()
    {
        return message;
    }
}
