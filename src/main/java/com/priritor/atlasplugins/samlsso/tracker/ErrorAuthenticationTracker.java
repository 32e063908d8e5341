package com.priritor.atlasplugins.samlsso.tracker;

/**
 * The tracker handed out when the tracker store failed: it keeps the error and its status is always ERROR, so the
 * failure shows where the tracker is used.
 */
public class ErrorAuthenticationTracker extends AuthenticationTrackerImpl {

    public static final String ERROR_TRACKER_ID = "ERROR";

    public ErrorAuthenticationTracker(Exception exception) {
        this(exception.getMessage());
        add(exception);
    }

    public ErrorAuthenticationTracker(String message) {
        super(ERROR_TRACKER_ID);
        setStatusMessage(message);
        setSamlStatus(SamlStatus.ERROR);
    }

    @Override
    public Status getStatus() {
        return Status.ERROR;
    }
}
