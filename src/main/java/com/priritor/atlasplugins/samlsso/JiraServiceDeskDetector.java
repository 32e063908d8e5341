package com.priritor.atlasplugins.samlsso;

public interface JiraServiceDeskDetector {

    boolean isJiraServiceDesk();
}
