package com.priritor.atlasplugins.samlsso;

public interface ServiceDeskDetector {

    boolean isJiraServiceDesk();
}
