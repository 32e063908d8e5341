package com.priritor.samlwrapper.api.tracker;

import com.priritor.samlwrapper.api.LoginInformation;

import java.util.List;

import org.slf4j.Logger;

/**
 * The record of one login or logout attempt: its status, the messages written while it ran, the requests, the SAML
 * messages and the exceptions seen, and the user it ended with.
 */
public interface SAMLAuthenticationTracker {

    /** Level of a message; the names are stored. */
    enum Level {
        DEBUG, INFO, WARNING, ERROR
    }

    /** Status of the attempt as the plugin sees it; the names are stored. */
    enum Status {
        NEW, IN_PROGRESS, IDP_SELECTION, LOGIN_PAGE, SESSION_PRESENT, LOGGED_IN, LOGGED_OUT, FAILED, ERROR
    }

    /** Status of the SAML exchange; the names are stored. */
    enum SamlStatus {
        NEW, CREATED_REQUEST, SENT_REQUEST, RECEIVED_RESPONSE, PROCESSED_RESPONSE, ERROR
    }

    /** Status of a single logout; the names are stored. */
    enum SingleLogoutStatus {
        NONE, REQUEST_SENT, REQUEST_RECEIVED, RESPONSE_SENT, RESPONSE_RECEIVED, FAILED
    }

    String getTrackerId();

    long getCreated();

    long getLastModified();

    Status getStatus();

    void setStatus(Status newStatus);

    String getStatusMessage();

    void setStatusMessage(String statusMessage);

    SamlStatus getSamlStatus();

    void setSamlStatus(SamlStatus status);

    String getSelectionMethod();

    void setSelectionMethod(String selectionMethod);

    String getOriginalUrl();

    void setOriginalUrl(String originalUrl);

    String getFullRedirectUrl();

    void setFullRedirectUrl(String fullRedirectUrl);

    String getUserId();

    void setUserId(String userId);

    String getFullName();

    void setFullName(String fullName);

    String getEmailAddress();

    void setEmailAddress(String emailAddress);

    String getNotificationMail();

    void setNotificationMail(String emailAddress);

    String getConfirmationMessage();

    void setConfirmationMessage(String confirmationMessage);

    boolean isConfirmed();

    void setConfirmed(boolean confirmed);

    boolean isCreatedUser();

    void setCreatedUser(boolean created);

    boolean isUpdatedUser();

    void setUpdatedUser(boolean updated);

    boolean isActivatedUser();

    void setActivatedUser(boolean activated);

    LoginInformation getLoginInformation();

    void setLoginInformation(LoginInformation loginInformation);

    String getIncomingRelayState();

    void setIncomingRelayState(String relayState);

    String getOutgoingRelayState();

    void setOutgoingRelayState(String relayState);

    String getSamlRequestId();

    void setSamlRequestId(String requestId);

    String getSamlLogoutRequestId();

    void setSamlLogoutRequestId(String logoutRequestId);

    SingleLogoutStatus getSingleLogoutStatus();

    void setSingleLogoutStatus(SingleLogoutStatus sloStatus);

    /**
     * Stores the message formatted with its arguments ({} placeholders; a trailing Throwable is stored as an
     * exception) and logs it to the given logger. DEBUG messages are stored only if the repository adds them.
     */
    void add(Logger destinationLogger, Level level, String message, Object... args);

    void add(Throwable throwable);

    void add(RequestInfo requestInfo);

    /** Adds the information, replacing an equal one. */
    void add(SAMLMessageInformation samlMessageInformation);

    List<MessageWithTimestamp> getMessages();

    List<ExceptionInfo> getExceptionInfos();

    List<RequestInfo> getRequestInfos();

    List<SAMLMessageInformation> getSAMLMessageInformations();

    void addListener(SAMLAuthenticationTrackerListener listener);
}
