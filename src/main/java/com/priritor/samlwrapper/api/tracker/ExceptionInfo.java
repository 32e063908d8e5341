package com.priritor.samlwrapper.api.tracker;

public interface ExceptionInfo {

    ExceptionInfo getCause();

    String getClassName();

    String getMessage();
}
