/*
 * Presents one authentication tracker as a thin view over a single Active Objects row identified
 * by trackerId, and keeps no tracker data in memory besides that id. Every getter looks the row up
 * again through getAo. Every setter runs a read-modify-save inside executeInTransaction, where
 * save stamps lastModified before persisting. Plain values map to columns, while structured
 * results and growing lists are kept as JSON strings that are parsed, changed and written back
 * whole. Failures follow the repository's isCatchExceptions flag: when it is false they surface as
 * AoProxyRuntimeException, otherwise they are logged and a fallback value is returned.
 */
package com.priritor.atlasplugins.samlsso.tracker.activeobjects;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.priritor.atlasplugins.samlsso.ImmutableLoginInformation;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.configuration.ProtocolType;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.OAuth2AuthenticationTracker;
import com.priritor.samlwrapper.api.ImmutableMessageWithTimestamp;
import com.priritor.samlwrapper.api.LoginInformation;
import com.priritor.samlwrapper.api.tracker.ExceptionInfo;
import com.priritor.samlwrapper.api.tracker.ImmutableExceptionInfo;
import com.priritor.samlwrapper.api.tracker.MessageWithTimestamp;
import com.priritor.samlwrapper.api.tracker.RequestInfo;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTrackerListener;
import com.priritor.samlwrapper.api.tracker.SAMLMessageInformation;
import com.priritor.samlwrapper.api.tracker.TrackerUtil;
import com.priritor.samlwrapper.api.tracker.formatter.FormattingTuple;
import com.priritor.samlwrapper.api.tracker.formatter.MessageFormatter;

import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.user.ImmutableAtlasUserResult;
import de.priritor.commons.util.StringUtil;
import de.priritor.retransform.api.AttributeTransformationResult;
import de.priritor.usersync.api.SyncSingleUserResult;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authentication tracker that stores its data in Active Objects
 * (meaning it "proxies" the Active Objects into the java objects).
 */
@SuppressWarnings("deprecation")
@JsonAutoDetect
public class AuthenticationTrackerActiveObjectsProxy implements AuthenticationTracker, OAuth2AuthenticationTracker {

	/**
     * Maximum length of the truncated string values
	 */
	public static final int STRING_LENGTH = 255;

	private static final Logger logger = LoggerFactory.getLogger(AuthenticationTrackerActiveObjectsProxy.class);

	/**
	 * The anonymous subclass keeps the generic element type at runtime, so Jackson reads the
	 * message column as ImmutableMessageWithTimestamp objects rather than plain maps. Messages are
	 * the one list stored as a bare JSON array; the other lists sit inside wrapper objects.
	 */
	private static final TypeReference<List<ImmutableMessageWithTimestamp>> TR_LIST_MESSAGEWITHTIMESTAMP = new TypeReference<List<ImmutableMessageWithTimestamp>>() {
	};
	/**
	 * Shared by all proxies and never reconfigured after creation. Jackson's ObjectMapper and the
	 * ObjectWriter derived from it can be used from several threads once configured.
	 */
	private static final ObjectMapper objectMapper = new ObjectMapper();
	private static final ObjectWriter jsonWriter = objectMapper.writer();

	/**
	 * Used as the log message for caught failures. When exceptions are caught, most String getters
	 * also return this text as their value, so callers can receive it in place of real data.
	 */
	private static final String ERRORMSG = "Tracker Operation Failed!";

	/**
	 * Excluded from JSON so that serializing the proxy, and therefore equals and hashCode, depends
	 * only on the content read through the getters.
	 */
	@JsonIgnore
	private final ActiveObjectAuthenticationTrackerRepository repository;
	@JsonIgnore
	private final ActiveObjects activeObjects;
	/**
	 * Primary key of the AoAuthenticationTracker row. A proxy can be built for an id whose row is
	 * missing; it fails only when a method calls getAo.
	 */
	private final String trackerId;

	/**
	 * Does not touch the database: the row is neither checked nor loaded until the first accessor
	 * runs.
	 */
	public AuthenticationTrackerActiveObjectsProxy(String trackerId, ActiveObjectAuthenticationTrackerRepository repository) {
		super();
		this.repository = repository;
		this.trackerId = trackerId;
		// The ActiveObjects handle is captured once and used for every later transaction and
		// lookup.
		activeObjects = repository.getActiveObjects();
	}

	@Override
	public SAMLAuthenticationTracker.Status getStatus() {
		// Unlike most getters, this ignores isCatchExceptions. Any failure, including a missing
		// row, is logged without its stack trace and reported as Status.ERROR.
		try {
			return getAo().getStatus();
		} catch (Exception e) {
			logger.error(ERRORMSG);
			return SAMLAuthenticationTracker.Status.ERROR;
		}
	}

	@Override
	public void setStatus(final SAMLAuthenticationTracker.Status newStatus) {
		try {
			// The lambda returns null because the transaction callback must yield a value. Lookup,
			// change and save happen inside one transaction, so the row is read and written
			// together.
			activeObjects.executeInTransaction(() -> {
				logger.debug("Setting status to {}", newStatus);
				AoAuthenticationTracker ao = getAo();
				ao.setStatus(newStatus);
				save(ao);
				return null;
			});
		} catch (Exception e) {
			// With isCatchExceptions false, the failure is rethrown wrapped and the notification
			// below is skipped. With it true, the failure is only logged and execution continues.
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
		}
		// Runs even when the update failed and the failure was caught, so listeners can be told of
		// a change that was not stored.
		repository.notifiyStatusChange(this);
	}

	@Override
	public String getStatusMessage() {
		// Same catch-all policy as getStatus: any failure gives null, whatever isCatchExceptions
		// says.
		try {
			return getAo().getStatusMessage();
		} catch (Exception e) {
			logger.error(ERRORMSG);
			return null;
		}
	}

	@Override
	public void setStatusMessage(final String statusMessage) {
		try {
			activeObjects.executeInTransaction(() -> {
				logger.debug("Setting statusMessage to {}", statusMessage);
				AoAuthenticationTracker ao = getAo();
				ao.setStatusMessage(statusMessage);
				save(ao);
				return null;
			});
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
		}

		repository.notifiyStatusChange(this);
	}

    @Override
	public @Nullable
    String getSelectionMethod() {
		// Follows the common getter pattern: rethrows wrapped when exceptions are not caught.
		// Otherwise it returns the ERRORMSG text, not null, as the selection method.
		try {
			return getAo().getSelectionMethod();
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
			return ERRORMSG;
		}
	}

	@Override
	public void setSelectionMethod(@Nullable final String selectionMethod) {
		try {
			activeObjects.executeInTransaction(() -> {
				AoAuthenticationTracker ao = getAo();
				// Passed through Utils.nullForEmpty before storing, as most String setters here
				// are. setClientId, setNonce, setCodeVerifier and setIdToken store their argument
				// unchanged.
				ao.setSelectionMethod(Utils.nullForEmpty(selectionMethod));
				save(ao);
				return null;
			});
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
		}
	}

	@Override
	public String getOriginalUrl() {
		try {
			return getAo().getOriginalUrl();
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
			return ERRORMSG;
		}
	}

	@Override
	public void setOriginalUrl(final String originalUrl) {
		try {
			activeObjects.executeInTransaction(() -> {
				AoAuthenticationTracker ao = getAo();
				ao.setOriginalUrl(Utils.nullForEmpty(originalUrl));
				save(ao);
				return null;
			});
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
		}
	}

	@Override
	public String getFullRedirectUrl() {
		try {
			return getAo().getFullRedirectUrl();
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
			return ERRORMSG;
		}
	}

	@Override
	public void setFullRedirectUrl(final String fullRedirectUrl) {
		try {
			activeObjects.executeInTransaction(() -> {
				AoAuthenticationTracker ao = getAo();
				ao.setFullRedirectUrl(Utils.nullForEmpty(fullRedirectUrl));
				save(ao);
				return null;
			});
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
		}
	}

	@Override
	public String getUserId() {
		try {
			return getAo().getUserId();
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
			return ERRORMSG;
		}
	}

	@Override
	public void setUserId(final String userId) {
		try {
			activeObjects.executeInTransaction(() -> {
				AoAuthenticationTracker ao = getAo();
				// userId is first cut with Utils.truncate to STRING_LENGTH (255) and then passed
				// to nullForEmpty. The SAML request id and logout request id setters apply the
				// same pair.
				ao.setUserId(Utils.nullForEmpty(Utils.truncate(userId, STRING_LENGTH)));
				save(ao);
				return null;
			});
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
		}
	}

	@Override
	public String getFullName() {
		try {
			return getAo().getFullName();
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
			return ERRORMSG;
		}
	}

	@Override
	public void setFullName(final String fullName) {
		try {
			activeObjects.executeInTransaction(() -> {
				AoAuthenticationTracker ao = getAo();
				ao.setFullName(Utils.nullForEmpty(fullName));
				save(ao);
				return null;
			});
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
		}
	}

	@Override
	public String getEmailAddress() {
		try {
			return getAo().getEmailAddress();
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
			return ERRORMSG;
		}
	}

	@Override
	public void setEmailAddress(final String emailAddress) {
		try {
			activeObjects.executeInTransaction(() -> {
				AoAuthenticationTracker ao = getAo();
				ao.setEmailAddress(Utils.nullForEmpty(emailAddress));
				save(ao);
				return null;
			});
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
		}
	}

    @Override
	public void setNotificationMail(final String emailAddress) {
		try {
			activeObjects.executeInTransaction(() -> {
				AoAuthenticationTracker ao = getAo();
				// Writes its own column, separate from setEmailAddress, so the notification
				// address and the user's address can differ.
				ao.setNotificationMail(Utils.nullForEmpty(emailAddress));
				save(ao);
				return null;
			});
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
		}
	}

    @Override
	public String getNotificationMail() {
		try {
			return getAo().getNotificationMail();
        } catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
			return ERRORMSG;
		}
    }

	@Override
	public String getConfirmationMessage() {
		try {
			return getAo().getConfirmationMessage();
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
			return ERRORMSG;
		}
	}

	@Override
	public void setConfirmationMessage(final String confirmationMessage) {
		try {
			activeObjects.executeInTransaction(() -> {
				AoAuthenticationTracker ao = getAo();
				ao.setConfirmationMessage(Utils.nullForEmpty(confirmationMessage));
				save(ao);
				return null;
			});
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
		}
	}

	@Override
	public boolean isConfirmed() {
		try {
			// Boolean getters return false when a failure is caught, which callers cannot tell
			// apart from a stored false.
			return getAo().isConfirmed();
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
			return false;
		}
	}

	@Override
	public void setConfirmed(final boolean confirmed) {
		try {
			activeObjects.executeInTransaction(() -> {
				AoAuthenticationTracker ao = getAo();
				ao.setConfirmed(confirmed);
				save(ao);
				return null;
			});
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
		}
	}

	@Override
	public boolean isCreatedUser() {
		try {
			return getAo().isCreatedUser();
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
			return false;
		}
	}

	@Override
	public void setCreatedUser(final boolean created) {
		try {
			activeObjects.executeInTransaction(() -> {
				AoAuthenticationTracker ao = getAo();
				ao.setCreatedUser(created);
				save(ao);
				return null;
			});
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
		}
	}

	@Override
	public boolean isUpdatedUser() {
		try {
			return getAo().isUpdatedUser();
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
			return false;
		}
	}

	@Override
	public void setUpdatedUser(final boolean updated) {
		try {
			activeObjects.executeInTransaction(() -> {
				AoAuthenticationTracker ao = getAo();
				ao.setUpdatedUser(updated);
				save(ao);
				return null;
			});
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
		}
	}

	@Override
	public boolean isActivatedUser() {
		try {
			return getAo().isActivatedUser();
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
			return false;
		}
	}

	@Override
	public void setActivatedUser(final boolean activated) {
		try {
			activeObjects.executeInTransaction(() -> {
				AoAuthenticationTracker ao = getAo();
				ao.setActivatedUser(activated);
				save(ao);
				return null;
			});
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
		}
	}

	@Override
    public String getTrackerId() {
        // Served from the field without a database lookup, so it keeps working after the row has
        // been removed.
        return trackerId;
    }

	@Override
	public SAMLAuthenticationTracker.SamlStatus getSamlStatus() {
		try {
			return getAo().getSamlStatus();
        } catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
			// On a caught failure the SAML status is reported as SamlStatus.ERROR, just as
			// getStatus reports Status.ERROR.
			return SAMLAuthenticationTracker.SamlStatus.ERROR;
		}
    }

	@Override
	public void setSamlStatus(final SAMLAuthenticationTracker.SamlStatus status) {
		try {
			activeObjects.executeInTransaction(() -> {
				AoAuthenticationTracker ao = getAo();
				ao.setSamlStatus(status);
				save(ao);
				return null;
			});
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
		}
	}

	/**
	 * Matching uses SAMLMessageInformation.equals through indexOf, so only the first equal entry
	 * is replaced. The whole list is re-read and rewritten within one transaction.
	 */
	public void add(final SAMLMessageInformation samlMessageInformation) {
		try {
			activeObjects.executeInTransaction(() -> {
				AoAuthenticationTracker ao = getAo();
				List<SAMLMessageInformation> messageInformations = readSAMLMessageInformations(ao.getSamlMessageInformationJson());

				// replace an equal entry in place, otherwise append
				int index = messageInformations.indexOf(samlMessageInformation);
				// Example: for a stored list [A, B, C] and a new B2 equal to B, indexOf gives 1. B
				// is removed and B2 inserted at 1, giving [A, B2, C] with order kept. A new D with
				// no equal entry gives [A, B, C, D].
				if (index >= 0) {
					messageInformations.remove(index);
					messageInformations.add(index, samlMessageInformation);
					logger.debug("Replacing SAMLMessageInformation at position {}", index);
				} else {
					messageInformations.add(samlMessageInformation);
				}

				// The list is wrapped in SamlMessageInformationWrapper, which is the shape
				// readSAMLMessageInformations parses back.
				SamlMessageInformationWrapper wrapper = new SamlMessageInformationWrapper();
				wrapper.samlMessageInformations = messageInformations;
				try {
					String jsonToWrite = jsonWriter.writeValueAsString(wrapper);
					ao.setSamlMessageInformationJson(jsonToWrite);
					save(ao);
				} catch (Exception e1) {
					// A serialization failure here is only logged, whatever isCatchExceptions
					// says. The transaction then ends without saving, and the stored list stays as
					// it was.
					logger.error("Creating SamlMessageInformation-JSON failed", e1);
				}
				return null;
			});
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
		}
	}

	public List<SAMLMessageInformation> getSAMLMessageInformations() {
		// Has no try block, so a missing row surfaces as the IllegalStateException from getAo.
		// Parse failures follow readSAMLMessageInformations.
		return readSAMLMessageInformations(getAo().getSamlMessageInformationJson());
	}

	public LoginInformation getLoginInformation() {
		try {
			// Read into the concrete ImmutableLoginInformation class. An absent or empty column
			// yields null through loadFromJson rather than an exception.
			return loadFromJson(getAo().getLoginInformationJson(), ImmutableLoginInformation.class);
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
			return null;
		}
	}

	@Override
	public void setLoginInformation(final LoginInformation loginInformation) {
		// A null argument leaves the stored value untouched rather than clearing it. The other
		// JSON result setters below behave the same way.
		if (loginInformation == null) {
			return;
		}
		try {
			// JSON is produced before the transaction opens, so a serialization failure reaches
			// the outer catch without starting a transaction.
			final String jsonString = jsonWriter.writeValueAsString(loginInformation);
			if (jsonString != null) {

				activeObjects.executeInTransaction(() -> {
					AoAuthenticationTracker ao = getAo();
					ao.setLoginInformationJson(Utils.nullForEmpty(jsonString));
					save(ao);
					return null;
				});
			}
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
		}
	}

	@Override
	public void setUserLookupTransformerResult(final AttributeTransformationResult userLookupTransformerResult) {
		if (userLookupTransformerResult == null) {
			return;
		}
		try {
			final String jsonString = jsonWriter.writeValueAsString(userLookupTransformerResult);
			if (jsonString != null) {
				activeObjects.executeInTransaction(() -> {
					AoAuthenticationTracker ao = getAo();
					ao.setULookupATCResultJson(Utils.nullForEmpty(jsonString));
					save(ao);
					return null;
				});
			}
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
		}
	}

	@Override
	public @Nullable
    AttributeTransformationResult getUserLookupTransformerResult() {
		try {
			// The user lookup and connector lookup results live in two separate JSON columns but
			// are read back into the same AttributeTransformationResult type.
			return loadFromJson(getAo().getULookupATCResultJson(), AttributeTransformationResult.class);
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
			return null;
		}
	}

	@Override
	public void setConnectorLookupTransformerResult(final AttributeTransformationResult connectorLookupTransformerResult) {
		if (connectorLookupTransformerResult == null) {
			return;
		}
		try {
			final String jsonString = jsonWriter.writeValueAsString(connectorLookupTransformerResult);
			if (jsonString != null) {

				activeObjects.executeInTransaction(() -> {
					AoAuthenticationTracker ao = getAo();
					ao.setCLookupATCResultJson(Utils.nullForEmpty(jsonString));
					save(ao);
					return null;
				});
			}
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
		}
	}

	@Override
	public AttributeTransformationResult getConnectorLookupTransformerResult() {
		try {
			return loadFromJson(getAo().getCLookupATCResultJson(), AttributeTransformationResult.class);
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
			return null;
		}
	}

	@Override
	public void setAttributeTransformerResults(
            @Nullable
            final Map<String, AttributeTransformationResult> transformerResults) {
		if (transformerResults == null) {
			return;
		}
		try {
			final String jsonString = jsonWriter.writeValueAsString(transformerResults);
			if (jsonString != null) {

				activeObjects.executeInTransaction(() -> {
					AoAuthenticationTracker ao = getAo();
					ao.setATResultJson(Utils.nullForEmpty(jsonString));
					save(ao);
					return null;
				});
			}
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
		}
	}

	@SuppressWarnings({"MethodDoesntCallSuperMethod"})
	@Override
	public @Nullable
    Map<String, AttributeTransformationResult> getAttributeTransformerResults() {
		try {
			final String attributeTransformerChainResultJson = getAo().getATResultJson();
			// The anonymous TypeReference carries the full HashMap<String,
			// AttributeTransformationResult> type, so the map values come back as result objects
			// rather than nested maps.
			return loadFromJson(attributeTransformerChainResultJson,
					new TypeReference<HashMap<String, AttributeTransformationResult>>() {
					});
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
			return null;
		}
	}

	@Override
	public SyncSingleUserResult getUpdateFromConnectorResult() {
		try {
			String json = getAo().getConnectorResultJson();
			return loadFromJson(json, SyncSingleUserResult.class);
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
			return null;
		}
	}

	@Override
	public void setUpdateFromConnectorResult(final SyncSingleUserResult connectorResult) {
		if (connectorResult == null) {
			return;
		}
		try {
			final String jsonString = jsonWriter.writeValueAsString(connectorResult);
			if (jsonString != null) {

				activeObjects.executeInTransaction(() -> {
					AoAuthenticationTracker ao = getAo();
					// Connector results also drive the user flags. An ADDED operation marks the
					// user as created, while any other operation can only switch updatedUser on,
					// never off. Example: updatedUser already true from a SAML update, plus a
					// connector result with isModified false, leaves it true.
					AtlasUserResult updateResult = connectorResult.getAtlasUserResult();
					// When the result carries no AtlasUserResult, both flags stay unchanged but
					// the JSON is still stored.
					if (updateResult != null) {
						if (updateResult.getOperation() == AtlasUserResult.Operation.ADDED) {
							ao.setCreatedUser(true);
						} else {
							ao.setUpdatedUser(ao.isUpdatedUser() || updateResult.isModified());
						}
					}
					ao.setConnectorResultJson(Utils.nullForEmpty(jsonString));
					save(ao);
					return null;
				});
			}
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
		}
	}

	@Override
	public AtlasUserResult getUpdateFromSAMLResult() {
		try {
			return loadFromJson(getAo().getSAMLResultJson(), ImmutableAtlasUserResult.class);
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
			return null;
		}
	}

	@Override
	public void setUpdateFromSAMLResult(final AtlasUserResult result) {
		if (result == null) {
			return;
		}
		try {
			final String jsonString = jsonWriter.writeValueAsString(result);
			if (jsonString != null) {

				activeObjects.executeInTransaction(() -> {
					AoAuthenticationTracker ao = getAo();
					// Same flag rule as setUpdateFromConnectorResult, but with no inner null
					// check, because null input already returned early.
					if (result.getOperation() == AtlasUserResult.Operation.ADDED) {
						ao.setCreatedUser(true);
					} else {
						ao.setUpdatedUser(ao.isUpdatedUser() || result.isModified());
					}
					ao.setSAMLResultJson(Utils.nullForEmpty(jsonString));
					save(ao);
					return null;
				});
			}
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
		}
	}

	@Override
	public List<ExceptionInfo> getExceptionInfos() {
		// No try block: a missing row throws getAo's IllegalStateException unwrapped. Parse
		// failures follow readExceptionInfos.
		final String jsonString = getAo().getExceptionInfoJson();
		return readExceptionInfos(jsonString);
	}

	private List<ExceptionInfo> readExceptionInfos(final String jsonString) {
		// Every path returns a list that add(Throwable) can append to. Null or empty JSON gives a
		// new empty list.
		if (jsonString != null && !jsonString.isEmpty()) {
			try {
				ExceptionInfoWrapper wrapper = objectMapper.readValue(jsonString, ExceptionInfoWrapper.class);
				return wrapper.exceptionInfos;
			} catch (Exception e) {
				if (!repository.isCatchExceptions()) {
					throw new AoProxyRuntimeException(e);
				}
				// With exceptions caught, unreadable JSON is treated as empty. The next
				// add(Throwable) then overwrites the stored text with a list holding only the new
				// entry.
				logger.error("Reading exception infos from JSON failed, returning empty list, json is {}", jsonString, e);
			}
		}
		// create new
		return new ArrayList<>();
	}

	@Override
	public void add(final Throwable exToAdd) {
		// The warning with the full stack trace is written before storing, so the exception
		// reaches the log even if persisting fails. The tracker id is passed through
		// StringUtil.sanitize first.
		if (logger.isWarnEnabled()) {
			logger.warn("Adding ExceptionInfo for this Exception to {}:", StringUtil.sanitize(getTrackerId()), exToAdd);
		}
		try {
			activeObjects.executeInTransaction(() -> {
				AoAuthenticationTracker tracker = getAo();
				String jsonString = tracker.getExceptionInfoJson();
				List<ExceptionInfo> exceptionInfos = readExceptionInfos(jsonString);
				// Each Throwable becomes an ImmutableExceptionInfo appended at the end, so entries
				// keep the order in which exceptions were added.
				exceptionInfos.add(new ImmutableExceptionInfo(exToAdd));

				ExceptionInfoWrapper wrapper = new ExceptionInfoWrapper();
				wrapper.exceptionInfos = exceptionInfos;
				try {
					String jsonToWrite = jsonWriter.writeValueAsString(wrapper);
					tracker.setExceptionInfoJson(jsonToWrite);
					save(tracker);
				} catch (Exception e1) {
					logger.error("Creating ExceptionInfo-JSON failed", e1);
				}
				return null;
			});
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
		}
	}

	/**
	 * Stores the messages as a bare JSON array rather than a wrapper, matching
	 * TR_LIST_MESSAGEWITHTIMESTAMP used by readMessagesWithTimestamps.
	 */
	private void add(final String message, final SAMLAuthenticationTracker.Level level) {
		try {
			activeObjects.executeInTransaction(() -> {
				AoAuthenticationTracker tracker = getAo();
				String jsonString = tracker.getMessageJson();
				List<MessageWithTimestamp> messages = readMessagesWithTimestamps(jsonString);

				// Entries are only ever appended; ImmutableMessageWithTimestamp.create pairs the
				// text with its level.
				messages.add(ImmutableMessageWithTimestamp.create(message, level));
				try {
					String jsonToWrite = jsonWriter.writeValueAsString(messages);
					tracker.setMessageJson(jsonToWrite);
					save(tracker);
				} catch (Exception e1) {
					// Unlike add(Throwable), a serialization failure here is rethrown when
					// exceptions are not caught. The outer catch then wraps it a second time in
					// AoProxyRuntimeException.
					if (!repository.isCatchExceptions()) {
						throw new AoProxyRuntimeException(e1);
					}
					logger.error("Creating Messages-JSON failed", e1);
				}
				return null;
			});
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
		}
	}

	@Override
	public void add(final @Nonnull Logger destinationLogger, final @Nonnull SAMLAuthenticationTracker.Level level, final @Nonnull String message, final @Nullable Object... args) {

		// DEBUG entries are stored only when repository.isAddDebugMessages() is true; every other
		// level is always stored. Example: level DEBUG with that flag false skips storage but
		// still reaches TrackerUtil.log below.
		if (level != SAMLAuthenticationTracker.Level.DEBUG || repository.isAddDebugMessages()) {

			// The formatter builds the stored text from message and args. If the tuple also holds
			// a Throwable, it is recorded through add(Throwable) in its own transaction, after the
			// message.
			FormattingTuple tuple = MessageFormatter.arrayFormat(message, args);
			add(tuple.getMessage(), level);
			if (tuple.getThrowable() != null) {
				add(tuple.getThrowable());
			}
		}
		// Runs for every level, including filtered DEBUG messages. It passes the raw message,
		// prefixed with the tracker id, and the args, leaving formatting to TrackerUtil.log.
		TrackerUtil.log(this.trackerId + ": " + message, level, destinationLogger, args);
	}

	public List<MessageWithTimestamp> getMessages() {
		try {
			final String jsonString = getAo().getMessageJson();
			return readMessagesWithTimestamps(jsonString);

		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
			// On a caught failure this returns an immutable empty list, whereas the private read
			// helpers always return lists that can be appended to.
			return Collections.emptyList();
		}
	}

	@Override
	public void add(final RequestInfo requestInfo) {
		try {
			activeObjects.executeInTransaction(() -> {
				AoAuthenticationTracker tracker = getAo();
				String jsonString = tracker.getRequestInfoJson();
				List<RequestInfo> requestInfos = readRequestInfos(jsonString);
				requestInfos.add(requestInfo);

				RequestInfoWrapper wrapper = new RequestInfoWrapper();
				wrapper.requestInfos = requestInfos;

				try {
					String jsonToWrite = jsonWriter.writeValueAsString(wrapper);
					tracker.setRequestInfoJson(jsonToWrite);
					save(tracker);
				} catch (Exception e1) {
					if (!repository.isCatchExceptions()) {
						throw new AoProxyRuntimeException(e1);
					}
					logger.error("Creating RequestInfo-JSON failed", e1);
				}
				return null;
			});
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
		}
	}

	private List<MessageWithTimestamp> readMessagesWithTimestamps(final String jsonString) {
		// Null and empty JSON skip parsing. A parsed list is copied into an ArrayList typed as
		// MessageWithTimestamp, which both widens the element type and gives the private add a
		// list it can append to.
		if (jsonString != null && !jsonString.isEmpty()) {
			try {
				List<ImmutableMessageWithTimestamp> retList = objectMapper.readValue(jsonString, TR_LIST_MESSAGEWITHTIMESTAMP);
				return new ArrayList<>(retList);
			} catch (Exception e) {
				if (!repository.isCatchExceptions()) {
					throw new AoProxyRuntimeException(e);
				}
				logger.error("Reading messages from JSON failed, returning empty list", e);
			}
		}
		// create new list
		return new ArrayList<>();
	}

	public List<RequestInfo> getRequestInfos() {
		List<RequestInfo> ret = new ArrayList<>();
		// A missing row or a rethrown parse failure lands in the catch below. With exceptions
		// caught, the empty list created above is returned.
		try {
			final String jsonString = getAo().getRequestInfoJson();
			return readRequestInfos(jsonString);
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error("Reading RequestInfos from JSON failed, returning empty list", e);
			return ret;
		}
	}

	private List<RequestInfo> readRequestInfos(final String jsonString) {
		// This list is the result for null, empty and unreadable JSON. A successful parse returns
		// the wrapper's own list instead.
		List<RequestInfo> ret = new ArrayList<>();
		if (jsonString != null && !jsonString.isEmpty()) {
			try {
				RequestInfoWrapper wrapper = objectMapper.readValue(jsonString, RequestInfoWrapper.class);
				return wrapper.requestInfos;
			} catch (Exception e) {
				if (!repository.isCatchExceptions()) {
					throw new AoProxyRuntimeException(e);
				}
				logger.error("Reading RequestInfos from JSON failed, returning empty list", e);
				return ret;
			}
		}
		// create new
		return ret;
	}

	private List<SAMLMessageInformation> readSAMLMessageInformations(final String jsonString) {
		// Mirrors readRequestInfos for the SAML message column. The list returned for a stored
		// value is the one add(SAMLMessageInformation) edits in place and writes back.
		List<SAMLMessageInformation> ret = new ArrayList<>();
		if (jsonString != null && !jsonString.isEmpty()) {
			try {
				SamlMessageInformationWrapper wrapper = objectMapper.readValue(jsonString, SamlMessageInformationWrapper.class);
				return wrapper.samlMessageInformations;
			} catch (Exception e) {
				if (!repository.isCatchExceptions()) {
					throw new AoProxyRuntimeException(e);
				}
				logger.error("Reading SamlMessageInformations from JSON failed, returning empty list", e);
				return ret;
			}
		}
		// create new
		return ret;
	}

	@Override
	public long getCreated() {
		try {
			return getAo().getCreated();
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
			// A caught failure gives 0, which getCreatedUTCString then renders as the start of the
			// epoch.
			return 0;
		}
	}

	@Override
	public long getLastModified() {
		try {
			// Holds the time set by save in milliseconds, so every setter that persists through
			// this proxy updates it.
			return getAo().getLastModified();
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
			return 0;
		}
	}

	public String getCreatedUTCString() {
		// A new SimpleDateFormat is built per call because instances are not thread-safe. The Z
		// letter prints the zone offset, which becomes +0000 once the zone is UTC. format accepts
		// the long as a Number holding milliseconds.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateFormat.format(getCreated());
	}

	public String getLastModifiedUTCString() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateFormat.format(getLastModified());
	}

	public void setIncomingRelayState(final String relayState) {
		try {
			activeObjects.executeInTransaction(() -> {
				AoAuthenticationTracker ao = getAo();
				// Incoming and outgoing relay states live in separate columns, so storing one
				// never overwrites the other.
				ao.setIncomingRelayState(Utils.nullForEmpty(relayState));
				save(ao);
				return null;
			});
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
		}
	}

	@Override
    public String getIncomingRelayState() {
		try {
			return getAo().getIncomingRelayState();
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
			return ERRORMSG;
		}
	}

	public void setOutgoingRelayState(final String relayState) {
		try {
			activeObjects.executeInTransaction(() -> {
				AoAuthenticationTracker ao = getAo();
				ao.setOutgoingRelayState(Utils.nullForEmpty(relayState));
				save(ao);
				return null;
			});
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
		}
	}

	public String getOutgoingRelayState() {
		try {
			return getAo().getOutgoingRelayState();
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
			return ERRORMSG;
		}
	}

	public void setSamlRequestId(final String requestId) {
		try {
			activeObjects.executeInTransaction(() -> {
				AoAuthenticationTracker ao = getAo();
				ao.setSamlRequestId(Utils.nullForEmpty(Utils.truncate(requestId, STRING_LENGTH)));
				save(ao);
				return null;
			});
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
		}
	}

	@Override
	public String getSamlRequestId() {
		try {
			return getAo().getSamlRequestId();
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
			return ERRORMSG;
		}
	}

	public void setSamlLogoutRequestId(final String logoutRequestId) {
		try {
			activeObjects.executeInTransaction(() -> {
				AoAuthenticationTracker ao = getAo();
				ao.setSamlLogoutRequestId(Utils.nullForEmpty(Utils.truncate(logoutRequestId, STRING_LENGTH)));
				save(ao);
				return null;
			});
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
		}
	}

	public String getSamlLogoutRequestId() {
		try {
			return getAo().getSamlLogoutRequestId();
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
			return ERRORMSG;
		}
	}

	@Override
	public void setProtocolType(final @Nullable ProtocolType type) {
		try {
			activeObjects.executeInTransaction(() -> {
				logger.debug("Setting ProtocolType to {}", type);
				AoAuthenticationTracker ao = getAo();
				// Stored as a string through ProtocolType.stringFromType; getProtocolType reads
				// this string column first.
				ao.setProtocolTypeString(ProtocolType.stringFromType(type));
				save(ao);
				return null;
			});
		} catch (Exception e) {
			if (!repository.isCatchExceptions()) {
				throw new AoProxyRuntimeException(e);
			}
			logger.error(ERRORMSG, e);
		}

		repository.notifiyStatusChange(this);
	}

	@Override
	public @Nullable
    String getProtocolType() {
		try {
			// return from database
			final String protocolType = getAo().getProtocolTypeString();
			// When the string column is null, the enum column is converted instead. That fallback
			// costs a second row lookup through getAo.
			if (protocolType != null) {
				return protocolType;
			}
			// fall back to the legacy protocol type value
			return ProtocolType.stringFromType(getAo().getProtocolType());
		} catch (Exception e) {
			// Failures are logged without the exception and give null, whatever isCatchExceptions
			// says.
			logger.error(ERRORMSG);
			return null;
		}
	}

    @Override
    public void setClientId(final String clientId) {
        try {
            activeObjects.executeInTransaction(() -> {
                logger.debug("Setting Client id to {}", clientId);
                AoAuthenticationTracker ao = getAo();
                // Stored as given, without nullForEmpty, and followed by a status-change
                // notification, as in setStatus.
                ao.setClientId(clientId);
                save(ao);
                return null;
            });
        } catch (Exception e) {
            if (!repository.isCatchExceptions()) {
                throw new AoProxyRuntimeException(e);
            }
            logger.error(ERRORMSG, e);
        }

        repository.notifiyStatusChange(this);
    }

    @Override
    public String getClientId() {
        // Uses the catch-all policy of getStatus: any failure gives null regardless of
        // isCatchExceptions. The nonce, code verifier and id token getters below do the same.
        try  {
            return getAo().getClientId();
        } catch (Exception e) {
            logger.error(ERRORMSG);
            return null;
        }
    }

    @Override
    public void setNonce(final String nonce) {
        try {
            activeObjects.executeInTransaction(() -> {
                logger.debug("Setting nonce to {}", nonce);
                AoAuthenticationTracker ao = getAo();
                // Like the client id, the nonce is stored unchanged and triggers
                // notifiyStatusChange even if the transaction failed and was caught.
                ao.setNonce(nonce);
                save(ao);
                return null;
            });
        } catch (Exception e) {
            if (!repository.isCatchExceptions()) {
                throw new AoProxyRuntimeException(e);
            }
            logger.error(ERRORMSG, e);
        }

        repository.notifiyStatusChange(this);
    }

    @Override
    public String getNonce() {
        try  {
            return getAo().getNonce();
        } catch (Exception e) {
            logger.error(ERRORMSG);
            return null;
        }
    }

    @Override
    public void setCodeVerifier(final String codeVerifier) {
        try {
            activeObjects.executeInTransaction(() -> {
                AoAuthenticationTracker ao = getAo();
                // The code verifier and id token setters follow the same pattern: raw value, one
                // transaction, then a notification.
                ao.setCodeVerifier(codeVerifier);
                save(ao);
                return null;
            });
        } catch (Exception e) {
            if (!repository.isCatchExceptions()) {
                throw new AoProxyRuntimeException(e);
            }
            logger.error(ERRORMSG, e);
        }

        repository.notifiyStatusChange(this);
    }

    @Override
    public String getCodeVerifier() {
        try  {
            return getAo().getCodeVerifier();
        } catch (Exception e) {
            logger.error(ERRORMSG);
            return null;
        }
    }

    @Override
    public void setIdToken(String idToken) {
        try {
            activeObjects.executeInTransaction(() -> {
                AoAuthenticationTracker ao = getAo();
                ao.setIdToken(idToken);
                save(ao);
                return null;
            });
        } catch (Exception e) {
            if (!repository.isCatchExceptions()) {
                throw new AoProxyRuntimeException(e);
            }
            logger.error(ERRORMSG, e);
        }

        repository.notifiyStatusChange(this);
    }

    @Override
    public String getIdToken() {
        try  {
            return getAo().getIdToken();
        } catch (Exception e) {
            logger.error(ERRORMSG);
            return null;
        }
    }

    @Override
    public SAMLAuthenticationTracker.SingleLogoutStatus getSingleLogoutStatus() {
        try {
            final SAMLAuthenticationTracker.SingleLogoutStatus sloStatus = getAo().getSingleLogoutStatus();
            // A null column is reported as SingleLogoutStatus.NONE, so callers see null only when
            // the lookup itself fails.
            if (sloStatus != null) {
                return sloStatus;
            }
            return SAMLAuthenticationTracker.SingleLogoutStatus.NONE;
        } catch (Exception e) {
            logger.error(ERRORMSG);
            return null;
        }
    }

    public void setSingleLogoutStatus(final @Nonnull SAMLAuthenticationTracker.SingleLogoutStatus sloStatus) {
        try {
            activeObjects.executeInTransaction(() -> {
                AoAuthenticationTracker ao = getAo();
                ao.setSingleLogoutStatus(sloStatus);
                save(ao);
                return null;
            });
        } catch (Exception e) {
            if (!repository.isCatchExceptions()) {
                throw new AoProxyRuntimeException(e);
            }
            logger.error(ERRORMSG, e);
        }
    }

	public void addListener(@SuppressWarnings("unused") final SAMLAuthenticationTrackerListener listener) {
		// Currently we have no listeners here
		logger.warn("addListener is not implemented here!");
	}

	@Override
	public String toString() {
		// Uses only the id, so it never touches the database and works for a removed row.
		return "AuthenticationTrackerActiveObjectsProxy trackerid: " + trackerId;
	}

	/**
	 * Look up the corresponding AoAuthenticationTracker - this is done on demand.
	 * @return the {@link AoAuthenticationTracker}
	 */
	private AoAuthenticationTracker getAo() {
		// Every accessor calls this, so each call costs one lookup. A missing row becomes
		// IllegalStateException, which the callers' catch blocks treat like any other failure.
		final AoAuthenticationTracker ao = activeObjects.get(AoAuthenticationTracker.class, trackerId);
		if (ao == null) {
			throw new IllegalStateException("Tracker with id " + trackerId + " is no longer available");
		}
		return ao;
	}

	/**
	 * persist
	 *
	 * @param aoTracker the {@link AoAuthenticationTracker} to persist
	 */
	private void save(final AoAuthenticationTracker aoTracker) {
		// lastModified is set from the current time before saving, so each persisting setter also
		// updates getLastModified.
		aoTracker.setLastModified(new Date().getTime());
		aoTracker.save();
	}

	/**
	 * Return a json string representation of this tracker.
	 *
	 * @return json string representation
	 */
    public String toJsonString() {
        try {
            // Serializing walks the public getters and so reads the row many times. Both branches
            // of the catch throw, and only the message differs, so a failure is never turned into
            // a return value.
            return objectMapper.writer().writeValueAsString(this);
        } catch (IOException e) {
            if (!repository.isCatchExceptions()) {
                throw new AoProxyRuntimeException(e);
            }
            throw new AoProxyRuntimeException("Creating JSON failed", e);
        }
    }

	/**
	 * @return a JsonNode representation of this tracker
	 */
    public JsonNode toJsonNode() {
		// valueToTree goes through the same getters, and failures inside them follow each getter's
		// own fallback.
		return objectMapper.valueToTree(this);
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object other) {
		// Any SAMLAuthenticationTracker can match, including other implementations, because both
		// sides are turned into JSON trees by the same mapper.
		if (!(other instanceof SAMLAuthenticationTracker)) {
			return false;
		}
		if (this == other) {
			return true;
		}
		// The tree includes lastModified and every stored list. Two proxies for the same row
		// compare equal, but the result can change after any save.
		final JsonNode thisNode = toJsonNode();
		if (logger.isDebugEnabled()) {
			logger.debug("ThisNode {}", thisNode);
		}
		final JsonNode otherNode = objectMapper.valueToTree(other);
		if (logger.isDebugEnabled()) {
			logger.debug("OtherNode {}", otherNode);
		}
		// compare the content of both trackers
		return thisNode.equals(otherNode);
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Consistent with equals because both use the same JSON tree. The value changes whenever a
		// setter saves, so a proxy used as a key in a hashed collection may not be found after the
		// tracker changes.
		final JsonNode thisNode = toJsonNode();
		return thisNode.hashCode();
	}

	@Nullable
	private <T> T loadFromJson(@Nullable final String jsonString, Class<T> clazz) {
		// Delegates with a null TypeReference; the three-argument form takes the class path
		// whenever clazz is set.
		return loadFromJson(jsonString, clazz, null);
	}

	@Nullable
	private <T> T loadFromJson(@Nullable final String jsonString, TypeReference<T> typeReference) {
		return loadFromJson(jsonString, null, typeReference);
	}

	@Nullable
	private <T> T loadFromJson(@Nullable final String jsonString, @Nullable Class<T> clazz, @Nullable TypeReference<T> typeReference) {
		try {
			// Null and empty strings both mean no stored value and give null before any parsing.
			if (jsonString == null || jsonString.isEmpty()) {
				// nothing to do
				return null;
			}
			if (clazz != null) {
				// When both clazz and typeReference are supplied, clazz takes precedence.
				return objectMapper.readValue(jsonString, clazz);
			} else {
				return objectMapper.readValue(jsonString, typeReference);
			}
    	} catch (Exception e) {
    		if (!repository.isCatchExceptions()) {
    			throw new AoProxyRuntimeException(e);
    		}
    		// With exceptions caught, a parse failure returns null, just like an absent value.
    		logger.error("Parsing json String failed, returning null", e);
    		return null;
		}
	}

    /**
     * Unchecked wrapper for every rethrown failure, so interface methods can pass storage errors
     * on without declaring them.
     */
    public static class AoProxyRuntimeException extends RuntimeException {

        public AoProxyRuntimeException(final String message, final Throwable cause) {
            super(message, cause);
        }

        public AoProxyRuntimeException(final Throwable cause) {
            super(cause);
        }
    }
}
