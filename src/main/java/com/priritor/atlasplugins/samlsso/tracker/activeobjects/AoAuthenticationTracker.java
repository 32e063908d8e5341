/*
 * Maps one tracked authentication attempt onto a row of the ActiveObjects TRACKER table, read and
 * written through getter and setter pairs. Each row is keyed by a string tracker id. It carries
 * epoch-millisecond creation and modification times and overall and SAML status enums. It also
 * holds the SAML request and logout request ids the repository searches by, along with user
 * details, flags for created, updated and activated users, redirect URLs, relay states and several
 * JSON text columns. Only the key, the two times and the two status enums are declared not null.
 */
package com.priritor.atlasplugins.samlsso.tracker.activeobjects;

import com.priritor.atlasplugins.samlsso.configuration.ProtocolType;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.SamlStatus;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.SingleLogoutStatus;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.Status;

import net.java.ao.RawEntity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("TRACKER")
public interface AoAuthenticationTracker extends RawEntity<String> {

    /**
     * The repository either takes this key from the caller or generates one, and id lookups go
     * straight to it.
     */
    @NotNull
    @PrimaryKey("TRACKERID")
    @StringLength(255)
    String getTrackerId();


    /**
     * Limited to 255 characters; the repository cuts search values to that length before matching.
     */
    @StringLength(255)
    String getSamlRequestId();

    void setSamlRequestId(String samlRequestId);


    @StringLength(255)
    String getSamlLogoutRequestId();

    void setSamlLogoutRequestId(String samlLogoutRequestId);


    /**
     * Epoch milliseconds, set when the repository creates the row; find and count filter on it.
     */
    @NotNull
    long getCreated();

    void setCreated(long created);


    /**
     * Epoch milliseconds. The index serves cleanup's deletes and the range filters in find and
     * count.
     */
    @NotNull
    @Indexed
    long getLastModified();

    void setLastModified(long lastModified);


    /**
     * Required; a new row starts with Status.NEW and SamlStatus.NEW.
     */
    @NotNull
    Status getStatus();

    void setStatus(Status status);


    /**
     * A length of -1 is the ActiveObjects marker for unlimited text, used here and on the other
     * long string columns.
     */
    @StringLength(-1)
    void setStatusMessage(String statusMessage);

    String getStatusMessage();


    @NotNull
    SamlStatus getSamlStatus();

    void setSamlStatus(SamlStatus samlStatus);


    SingleLogoutStatus getSingleLogoutStatus();

    void setSingleLogoutStatus(SingleLogoutStatus singleLogoutStatus);

    void setNotificationMail(String notificationMail);

    String getNotificationMail();

    @StringLength(-1)
    void setIncomingRelayState(String relayState);

    String getIncomingRelayState();



    @StringLength(-1)
    String getOutgoingRelayState();


    void setOutgoingRelayState(String outgoingRelayState);


    @StringLength(-1)
    String getSelectionMethod();


    void setSelectionMethod(String selectionMethod);


    @StringLength(-1)
    @Deprecated
    String getSamlRequest();

    @Deprecated
    void setSamlRequest(String samlRequest);

    @StringLength(-1)
    @Deprecated
    String getSamlResponse();

    @Deprecated
    void setSamlResponse(String samlResponse);

    @StringLength(-1)
    String getSamlMessageInformationJson();

    void setSamlMessageInformationJson(String samlMessageInformations);

    @StringLength(-1)
    String getDecryptedSamlResponse();

    void setDecryptedSamlResponse(String decryptedSamlResponse);

    boolean isUpdatedUser();

    void setUpdatedUser(boolean updatedUser);


    boolean isCreatedUser();

    void setCreatedUser(boolean createdUser);


    boolean isActivatedUser();

    void setActivatedUser(boolean activatedUser);

    @StringLength(-1)
    String getOriginalUrl();

    void setOriginalUrl(String original);


    @StringLength(-1)
    String getFullRedirectUrl();

    void setFullRedirectUrl(String fullRedirectUrl);



    @StringLength(-1)
    void setUserId(String userId);

    String getUserId();


    @StringLength(-1)
    void setFullName(String fullName);

    String getFullName();


    @StringLength(-1)
    void setEmailAddress(String emailAddress);

    String getEmailAddress();

    @StringLength(-1)
    void setLoginInformationJson(String uLookupLoginJson);

    String getLoginInformationJson();



    @StringLength(-1)
    void setATResultJson(String atResultJson);

    String getATResultJson();


    @StringLength(-1)
    void setConnectorResultJson(String atResultJson);

    String getConnectorResultJson();


    @StringLength(-1)
    void setULookupATCResultJson(String atResultJson);

    String getULookupATCResultJson();


    @StringLength(-1)
    void setCLookupATCResultJson(String atResultJson);

    String getCLookupATCResultJson();



    @StringLength(-1)
    void setSAMLResultJson(String uLookupSAMLResultJson);

    String getSAMLResultJson();


    @StringLength(-1)
    void setMessageJson(String messageListJson);

    String getMessageJson();


    @StringLength(-1)
    void setExceptionInfoJson(String exceptionInfoJson);

    String getExceptionInfoJson();


    @StringLength(-1)
    void setRequestInfoJson(String requestInfoJson);

    String getRequestInfoJson();

    @StringLength(-1)
    void setConfirmationMessage(String confirmationMessage);

    String getConfirmationMessage();
    void setConfirmed(boolean confirmed);
    boolean isConfirmed();

    @StringLength(-1)
    void setNonce(String nonce);

    String getNonce();

    @StringLength(-1)
    void setClientId(String clientId);

    String getClientId();

    @StringLength(4)
    void setProtocolType(ProtocolType protocolType);

    ProtocolType getProtocolType();

    /**
     * Plain string column of up to 10 characters, kept next to the enum column above, which is
     * limited to 4.
     */
    @StringLength(10)
    void setProtocolTypeString(String protocolType);

    String getProtocolTypeString();

    @StringLength(-1)
    void setCodeVerifier(String codeVerifier);

    String getCodeVerifier();

    @StringLength(-1)
    void setIdToken(String idToken);

    String getIdToken();
}
