package com.priritor.samlwrapper.api.tracker;

import com.priritor.samlwrapper.api.LoginInformation;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

/**
 * A tracker that stores nothing; its messages only go to the log.
 */
public class DummyAuthenticationTracker implements SAMLAuthenticationTracker {

    public static final String TRACKER_ID = "DUMMY";

    @Override
    public String getTrackerId() {
        return TRACKER_ID;
    }

    @Override
    public long getCreated() {
        return 0;
    }

    @Override
    public long getLastModified() {
        return 0;
    }

    @Override
    public Status getStatus() {
        return null;
    }

    @Override
    public void setStatus(Status newStatus) {
    }

    @Override
    public String getStatusMessage() {
        return null;
    }

    @Override
    public void setStatusMessage(String statusMessage) {
    }

    @Override
    public SamlStatus getSamlStatus() {
        return null;
    }

    @Override
    public void setSamlStatus(SamlStatus status) {
    }

    @Override
    public String getSelectionMethod() {
        return null;
    }

    @Override
    public void setSelectionMethod(String selectionMethod) {
    }

    @Override
    public String getOriginalUrl() {
        return null;
    }

    @Override
    public void setOriginalUrl(String originalUrl) {
    }

    @Override
    public String getFullRedirectUrl() {
        return null;
    }

    @Override
    public void setFullRedirectUrl(String fullRedirectUrl) {
    }

    @Override
    public String getUserId() {
        return null;
    }

    @Override
    public void setUserId(String userId) {
    }

    @Override
    public String getFullName() {
        return null;
    }

    @Override
    public void setFullName(String fullName) {
    }

    @Override
    public String getEmailAddress() {
        return null;
    }

    @Override
    public void setEmailAddress(String emailAddress) {
    }

    @Override
    public String getNotificationMail() {
        return null;
    }

    @Override
    public void setNotificationMail(String emailAddress) {
    }

    @Override
    public String getConfirmationMessage() {
        return null;
    }

    @Override
    public void setConfirmationMessage(String confirmationMessage) {
    }

    @Override
    public boolean isConfirmed() {
        return false;
    }

    @Override
    public void setConfirmed(boolean confirmed) {
    }

    @Override
    public boolean isCreatedUser() {
        return false;
    }

    @Override
    public void setCreatedUser(boolean created) {
    }

    @Override
    public boolean isUpdatedUser() {
        return false;
    }

    @Override
    public void setUpdatedUser(boolean updated) {
    }

    @Override
    public boolean isActivatedUser() {
        return false;
    }

    @Override
    public void setActivatedUser(boolean activated) {
    }

    @Override
    public LoginInformation getLoginInformation() {
        return null;
    }

    @Override
    public void setLoginInformation(LoginInformation loginInformation) {
    }

    @Override
    public String getIncomingRelayState() {
        return null;
    }

    @Override
    public void setIncomingRelayState(String relayState) {
    }

    @Override
    public String getOutgoingRelayState() {
        return null;
    }

    @Override
    public void setOutgoingRelayState(String relayState) {
    }

    @Override
    public String getSamlRequestId() {
        return null;
    }

    @Override
    public void setSamlRequestId(String requestId) {
    }

    @Override
    public String getSamlLogoutRequestId() {
        return null;
    }

    @Override
    public void setSamlLogoutRequestId(String logoutRequestId) {
    }

    @Override
    public SingleLogoutStatus getSingleLogoutStatus() {
        return SingleLogoutStatus.NONE;
    }

    @Override
    public void setSingleLogoutStatus(SingleLogoutStatus sloStatus) {
    }

    @Override
    public void add(Logger destinationLogger, Level level, String message, Object... args) {
        TrackerUtil.log(message, level, destinationLogger, args);
    }

    @Override
    public void add(Throwable throwable) {
    }

    @Override
    public void add(RequestInfo requestInfo) {
    }

    @Override
    public void add(SAMLMessageInformation samlMessageInformation) {
    }

    @Override
    public List<MessageWithTimestamp> getMessages() {
        return Collections.emptyList();
    }

    @Override
    public List<ExceptionInfo> getExceptionInfos() {
        return Collections.emptyList();
    }

    @Override
    public List<RequestInfo> getRequestInfos() {
        return Collections.emptyList();
    }

    @Override
    public List<SAMLMessageInformation> getSAMLMessageInformations() {
        return Collections.emptyList();
    }

    @Override
    public void addListener(SAMLAuthenticationTrackerListener listener) {
    }
}
