package com.priritor.atlasplugins.samlsso.tracker;

import com.priritor.atlasplugins.samlsso.configuration.ProtocolType;
import com.priritor.samlwrapper.api.ImmutableMessageWithTimestamp;
import com.priritor.samlwrapper.api.LoginInformation;
import com.priritor.samlwrapper.api.tracker.ExceptionInfo;
import com.priritor.samlwrapper.api.tracker.ImmutableExceptionInfo;
import com.priritor.samlwrapper.api.tracker.MessageWithTimestamp;
import com.priritor.samlwrapper.api.tracker.RequestInfo;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTrackerListener;
import com.priritor.samlwrapper.api.tracker.SAMLMessageInformation;
import com.priritor.samlwrapper.api.tracker.TrackerUtil;
import com.priritor.samlwrapper.api.tracker.formatter.FormattingTuple;
import com.priritor.samlwrapper.api.tracker.formatter.MessageFormatter;

import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.retransform.api.AttributeTransformationResult;
import de.priritor.usersync.api.SyncSingleUserResult;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;

/**
 * Authentication tracker that keeps its data in memory only.
 */
public class AuthenticationTrackerImpl implements AuthenticationTracker, OAuth2AuthenticationTracker {

    private final String trackerId;
    private final long created;
    private volatile long lastModified;

    private Status status = Status.NEW;
    private String statusMessage;
    private SamlStatus samlStatus = SamlStatus.NEW;
    private SingleLogoutStatus singleLogoutStatus = SingleLogoutStatus.NONE;
    private String selectionMethod;
    private String originalUrl;
    private String fullRedirectUrl;
    private String userId;
    private String fullName;
    private String emailAddress;
    private String notificationMail;
    private String confirmationMessage;
    private boolean confirmed;
    private boolean createdUser;
    private boolean updatedUser;
    private boolean activatedUser;
    private LoginInformation loginInformation;
    private String incomingRelayState;
    private String outgoingRelayState;
    private String samlRequestId;
    private String samlLogoutRequestId;
    private AttributeTransformationResult userLookupTransformerResult;
    private AttributeTransformationResult connectorLookupTransformerResult;
    private Map<String, AttributeTransformationResult> attributeTransformerResults;
    private SyncSingleUserResult updateFromConnectorResult;
    private AtlasUserResult updateFromSAMLResult;
    private String protocolType;
    private String clientId;
    private String nonce;
    private String codeVerifier;
    private String idToken;

    private final List<MessageWithTimestamp> messages = new CopyOnWriteArrayList<>();
    private final List<ExceptionInfo> exceptionInfos = new CopyOnWriteArrayList<>();
    private final List<RequestInfo> requestInfos = new CopyOnWriteArrayList<>();
    private final List<SAMLMessageInformation> samlMessageInformations = new CopyOnWriteArrayList<>();
    private final List<SAMLAuthenticationTrackerListener> listeners = new CopyOnWriteArrayList<>();

    public AuthenticationTrackerImpl(String trackerId) {
        this.trackerId = trackerId;
        this.created = System.currentTimeMillis();
        this.lastModified = created;
    }

    /** Marks the tracker as modified and tells the listeners. */
    private void changed() {
        lastModified = System.currentTimeMillis();
        for (SAMLAuthenticationTrackerListener listener : listeners) {
            listener.changed(this);
        }
    }

    @Override
    public String getTrackerId() {
        return trackerId;
    }

    @Override
    public long getCreated() {
        return created;
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public void setStatus(Status newStatus) {
        this.status = newStatus;
        changed();
    }

    @Override
    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
        changed();
    }

    @Override
    public SamlStatus getSamlStatus() {
        return samlStatus;
    }

    @Override
    public void setSamlStatus(SamlStatus status) {
        this.samlStatus = status;
        changed();
    }

    @Override
    public String getSelectionMethod() {
        return selectionMethod;
    }

    @Override
    public void setSelectionMethod(String selectionMethod) {
        this.selectionMethod = selectionMethod;
        changed();
    }

    @Override
    public String getOriginalUrl() {
        return originalUrl;
    }

    @Override
    public void setOriginalUrl(String originalUrl) {
        this.originalUrl = originalUrl;
        changed();
    }

    @Override
    public String getFullRedirectUrl() {
        return fullRedirectUrl;
    }

    @Override
    public void setFullRedirectUrl(String fullRedirectUrl) {
        this.fullRedirectUrl = fullRedirectUrl;
        changed();
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public void setUserId(String userId) {
        this.userId = userId;
        changed();
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    @Override
    public void setFullName(String fullName) {
        this.fullName = fullName;
        changed();
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    @Override
    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
        changed();
    }

    @Override
    public String getNotificationMail() {
        return notificationMail;
    }

    @Override
    public void setNotificationMail(String emailAddress) {
        this.notificationMail = emailAddress;
        changed();
    }

    @Override
    public String getConfirmationMessage() {
        return confirmationMessage;
    }

    @Override
    public void setConfirmationMessage(String confirmationMessage) {
        this.confirmationMessage = confirmationMessage;
        changed();
    }

    @Override
    public boolean isConfirmed() {
        return confirmed;
    }

    @Override
    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
        changed();
    }

    @Override
    public boolean isCreatedUser() {
        return createdUser;
    }

    @Override
    public void setCreatedUser(boolean created) {
        this.createdUser = created;
        changed();
    }

    @Override
    public boolean isUpdatedUser() {
        return updatedUser;
    }

    @Override
    public void setUpdatedUser(boolean updated) {
        this.updatedUser = updated;
        changed();
    }

    @Override
    public boolean isActivatedUser() {
        return activatedUser;
    }

    @Override
    public void setActivatedUser(boolean activated) {
        this.activatedUser = activated;
        changed();
    }

    @Override
    public LoginInformation getLoginInformation() {
        return loginInformation;
    }

    @Override
    public void setLoginInformation(LoginInformation loginInformation) {
        this.loginInformation = loginInformation;
        changed();
    }

    @Override
    public String getIncomingRelayState() {
        return incomingRelayState;
    }

    @Override
    public void setIncomingRelayState(String relayState) {
        this.incomingRelayState = relayState;
        changed();
    }

    @Override
    public String getOutgoingRelayState() {
        return outgoingRelayState;
    }

    @Override
    public void setOutgoingRelayState(String relayState) {
        this.outgoingRelayState = relayState;
        changed();
    }

    @Override
    public String getSamlRequestId() {
        return samlRequestId;
    }

    @Override
    public void setSamlRequestId(String requestId) {
        this.samlRequestId = requestId;
        changed();
    }

    @Override
    public String getSamlLogoutRequestId() {
        return samlLogoutRequestId;
    }

    @Override
    public void setSamlLogoutRequestId(String logoutRequestId) {
        this.samlLogoutRequestId = logoutRequestId;
        changed();
    }

    @Override
    public SingleLogoutStatus getSingleLogoutStatus() {
        return singleLogoutStatus;
    }

    @Override
    public void setSingleLogoutStatus(SingleLogoutStatus sloStatus) {
        this.singleLogoutStatus = sloStatus;
        changed();
    }

    @Override
    public void setUserLookupTransformerResult(AttributeTransformationResult userLookupTransformerResult) {
        this.userLookupTransformerResult = userLookupTransformerResult;
        changed();
    }

    @Override
    public AttributeTransformationResult getUserLookupTransformerResult() {
        return userLookupTransformerResult;
    }

    @Override
    public void setConnectorLookupTransformerResult(AttributeTransformationResult connectorLookupTransformerResult) {
        this.connectorLookupTransformerResult = connectorLookupTransformerResult;
        changed();
    }

    @Override
    public AttributeTransformationResult getConnectorLookupTransformerResult() {
        return connectorLookupTransformerResult;
    }

    @Override
    public void setAttributeTransformerResults(@Nullable Map<String, AttributeTransformationResult> transformerResults) {
        this.attributeTransformerResults = transformerResults;
        changed();
    }

    @Override
    public Map<String, AttributeTransformationResult> getAttributeTransformerResults() {
        return attributeTransformerResults;
    }

    @Override
    public void setUpdateFromConnectorResult(SyncSingleUserResult connectorResult) {
        this.updateFromConnectorResult = connectorResult;
        changed();
    }

    @Override
    public SyncSingleUserResult getUpdateFromConnectorResult() {
        return updateFromConnectorResult;
    }

    @Override
    public void setUpdateFromSAMLResult(AtlasUserResult result) {
        this.updateFromSAMLResult = result;
        changed();
    }

    @Override
    public AtlasUserResult getUpdateFromSAMLResult() {
        return updateFromSAMLResult;
    }

    @Override
    public void setProtocolType(@Nullable ProtocolType type) {
        this.protocolType = ProtocolType.stringFromType(type);
        changed();
    }

    @Override
    public String getProtocolType() {
        return protocolType;
    }

    @Override
    public void setClientId(String clientId) {
        this.clientId = clientId;
        changed();
    }

    @Override
    public String getClientId() {
        return clientId;
    }

    @Override
    public void setNonce(String nonce) {
        this.nonce = nonce;
        changed();
    }

    @Override
    public String getNonce() {
        return nonce;
    }

    @Override
    public void setCodeVerifier(String codeVerifier) {
        this.codeVerifier = codeVerifier;
        changed();
    }

    @Override
    public String getCodeVerifier() {
        return codeVerifier;
    }

    @Override
    public void setIdToken(String idToken) {
        this.idToken = idToken;
        changed();
    }

    @Override
    public String getIdToken() {
        return idToken;
    }

    @Override
    public void add(Logger destinationLogger, Level level, String message, Object... args) {
        FormattingTuple tuple = MessageFormatter.arrayFormat(message, args);
        messages.add(ImmutableMessageWithTimestamp.create(tuple.getMessage(), level));
        if (tuple.getThrowable() != null) {
            exceptionInfos.add(new ImmutableExceptionInfo(tuple.getThrowable()));
        }
        changed();
        TrackerUtil.log(trackerId + ": " + message, level, destinationLogger, args);
    }

    @Override
    public void add(Throwable throwable) {
        exceptionInfos.add(new ImmutableExceptionInfo(throwable));
        changed();
    }

    @Override
    public void add(RequestInfo requestInfo) {
        requestInfos.add(requestInfo);
        changed();
    }

    @Override
    public synchronized void add(SAMLMessageInformation samlMessageInformation) {
        int index = samlMessageInformations.indexOf(samlMessageInformation);
        if (index >= 0) {
            samlMessageInformations.set(index, samlMessageInformation);
        } else {
            samlMessageInformations.add(samlMessageInformation);
        }
        changed();
    }

    @Override
    public List<MessageWithTimestamp> getMessages() {
        return new ArrayList<>(messages);
    }

    @Override
    public List<ExceptionInfo> getExceptionInfos() {
        return new ArrayList<>(exceptionInfos);
    }

    @Override
    public List<RequestInfo> getRequestInfos() {
        return new ArrayList<>(requestInfos);
    }

    @Override
    public List<SAMLMessageInformation> getSAMLMessageInformations() {
        return new ArrayList<>(samlMessageInformations);
    }

    @Override
    public void addListener(SAMLAuthenticationTrackerListener listener) {
        listeners.add(listener);
    }

    @Override
    public String toString() {
        return "AuthenticationTrackerImpl trackerid: " + trackerId;
    }
}
