/*
 * Stores authentication trackers as rows of the ActiveObjects TRACKER entity and returns
 * AuthenticationTrackerActiveObjectsProxy objects that hold only a tracker id and this repository.
 * Creation and cleanup run inside ActiveObjects transactions. Lookups by tracker id, SAML request
 * id or logout request id, and the filtered, paged searches built by createQuery, read the table
 * directly. In create, get, the SAML id lookups, find and cleanup, the catchExceptions switch
 * decides failures: when true they return an ErrorAuthenticationTracker or -1, and when false they
 * rethrow wrapped in AoTrackerRepoRuntimeException. Status changes can be mailed as a JSON dump of
 * the tracker.
 */
package com.priritor.atlasplugins.samlsso.tracker.activeobjects;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.priritor.atlasplugins.samlsso.ReadOnlyModeDetector;
import com.priritor.atlasplugins.samlsso.SendEmailService;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.atlasplugins.samlsso.tracker.ErrorAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.SamlStatus;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.Status;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTrackerRepository.OrderBy;
import com.priritor.samlwrapper.api.tracker.TrackerIdGenerator;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component //bean fuer spring scanner
@ExportAsService //service fuer atlassian spring scanner.
public class ActiveObjectAuthenticationTrackerRepository implements AuthenticationTrackerRepository {

    private static final Logger logger = LoggerFactory.getLogger(ActiveObjectAuthenticationTrackerRepository.class);

    private final ActiveObjects activeObjects;
    /**
     * Refers to this same instance; it is passed to the proxies built in create and get.
     */
    private final ActiveObjectAuthenticationTrackerRepository thisRepo;
    private final ReadOnlyModeDetector readOnlyModeDetector;
    private final SendEmailService sendEmailService;
    
    /**
     * When true, failures come back as ErrorAuthenticationTracker objects, a one-element list or
     * -1; when false they are rethrown as AoTrackerRepoRuntimeException.
     */
    private boolean catchExceptions = true; //default, kann via setCatchExceptions geändert werden. 
    private boolean addDebugMessages = false;

    @Inject
    public ActiveObjectAuthenticationTrackerRepository(ReadOnlyModeDetector readOnlyModeDetector, final @ComponentImport ActiveObjects activeObjects, SendEmailService sendEmailService) {
        this.activeObjects = activeObjects;
        this.thisRepo = this;
        this.sendEmailService = sendEmailService;
        this.readOnlyModeDetector = readOnlyModeDetector;
    }

    public boolean isReadOnlyMode() {
        return readOnlyModeDetector.isReadOnlyMode();
    }

    public boolean isCatchExceptions() {
        return catchExceptions;
    }
    @Override
    public boolean isAddDebugMessages() {
		return addDebugMessages;
	}

    @Override
    public void setAddDebugMessages(boolean addDebugMessages) {
		this.addDebugMessages = addDebugMessages;
	}

    @Override
    public void setCatchExceptions(boolean catchExceptions) {
        this.catchExceptions = catchExceptions;
    }


    @Override
    public AuthenticationTracker create() {
        return create(null);
    }

    /**
     * Inserts one row in a transaction and returns a proxy for it. A non-blank id is used as given
     * without an existence check, so the caller must know it is free; get passes one only after
     * its lookup found nothing. A null or blank id is replaced by a generated one, regenerated
     * until no row has that key. Both timestamps get the same current epoch-millisecond value, and
     * both status columns start as NEW.
     */
    private AuthenticationTracker create(String id) {
        try {
            return activeObjects.executeInTransaction(() -> {
                String trackerId;
                if (id != null && !id.trim().isEmpty()) {
                    trackerId = id;
                    logger.debug("Using tracker id {}", trackerId);
                } else {
                    trackerId = TrackerIdGenerator.createId();
                    while (activeObjects.get(AoAuthenticationTracker.class, trackerId) != null) {
                        logger.debug("Tracker id {} is already there, creating a new one", trackerId);
                        trackerId = TrackerIdGenerator.createId();
                    }
                    logger.debug("Created new tracker id {}", trackerId);
                }

                long created = new Date().getTime();

                activeObjects.create(AoAuthenticationTracker.class,
                    new DBParam("TRACKERID", trackerId),
                    new DBParam("CREATED", created),
                    new DBParam("LAST_MODIFIED", created),
                    new DBParam("STATUS", Status.NEW),
                    new DBParam("SAML_STATUS", SamlStatus.NEW));

                AuthenticationTrackerActiveObjectsProxy tracker = new AuthenticationTrackerActiveObjectsProxy(trackerId, thisRepo);

                logger.debug("Created tracker {}", tracker);
                return tracker;
            });
        } catch (Exception e) {
            // Any failure, including one raised by the transaction, is rethrown wrapped or
            // returned inside an ErrorAuthenticationTracker.
            if (!catchExceptions)
                throw new AoTrackerRepoRuntimeException(e);
            return new ErrorAuthenticationTracker(e);
        }
    }

    /**
     * A null or blank id gives an ErrorAuthenticationTracker whatever catchExceptions says. An
     * existing row gives a proxy. A missing row gives null when create is false, or a new row
     * under the requested id when it is true.
     */
    @Override
    public AuthenticationTracker get(String trackerId, boolean create) {
        if (trackerId == null || trackerId.trim().isEmpty()) {
            logger.warn("Tracker Id is null or empty");


            return new ErrorAuthenticationTracker("Tracker Id is null or empty");
        }
        try {
            AoAuthenticationTracker aoTracker = activeObjects.get(AoAuthenticationTracker.class, trackerId);
            if (aoTracker != null) {
                return new AuthenticationTrackerActiveObjectsProxy(trackerId, thisRepo);
            }
            if (!create) return null;
            return create(trackerId);
        } catch (Exception e) {
            if (!catchExceptions)
                throw new AoTrackerRepoRuntimeException(e);
            return new ErrorAuthenticationTracker(e);
        }
    }

    /**
     * Unlike get, an unknown id does not become the new tracker's key; a fresh generated id is
     * used. Only null and the empty string skip the lookup. Because has reports database errors as
     * false, such an error also leads to a new tracker.
     */
    @Override
    public AuthenticationTracker getOrCreateNewTracker(@Nullable String trackerId) {
        if (trackerId == null || trackerId.isEmpty()) {
            logger.debug("trackerId is null or empty, creating new tracker");
            return create();
        } else {
            if (!has(trackerId)) {
                logger.debug("trackerId {} is not in repository, creating new tracker.", trackerId);
                return create();
            }
            return get(trackerId, false);
        }
    }

    /**
     * Ignores catchExceptions: any error is logged and reported as false.
     */
    @Override
    public boolean has(String trackerId) {
        try {
            AoAuthenticationTracker aoTracker = activeObjects.get(AoAuthenticationTracker.class, trackerId);
            return aoTracker != null;
        } catch (Exception e) {
            logger.error("Something bad happended in method has()", e);
            return false;
        }
    }

    /**
     * The id is cut to 255 characters, the column's declared length, so only those characters
     * decide a match. With several matching rows the first one returned is used, and the query
     * sets no order. No match gives null.
     */
    @Override
    public AuthenticationTracker getBySamlRequestId(String requestId) {
        if (requestId == null || requestId.trim().isEmpty()) {
            return new ErrorAuthenticationTracker("SAMLRequestId is null or empty!");
        }
        try {
            AoAuthenticationTracker[] trackers = activeObjects.find(AoAuthenticationTracker.class, "SAML_REQUEST_ID = ?", Utils.truncate(requestId, 255));
            if (trackers == null || trackers.length == 0) return null;
            String trackerId = trackers[0].getTrackerId();
            return new AuthenticationTrackerActiveObjectsProxy(trackerId, this);
        } catch (Exception e) {
            if (!catchExceptions)
                throw new AoTrackerRepoRuntimeException(e);
            return new ErrorAuthenticationTracker(e);
        }
    }

    /**
     * Same as getBySamlRequestId, against the SAML_LOGOUT_REQUEST_ID column.
     */
    @Override
    public AuthenticationTracker getBySamlLogoutRequestId(String logoutRequestId) {
        if (logoutRequestId == null || logoutRequestId.trim().isEmpty()) {
            return new ErrorAuthenticationTracker("SAMLLogoutRequestId is null or empty!");
        }
        try {
            AoAuthenticationTracker[] trackers = activeObjects.find(AoAuthenticationTracker.class, "SAML_LOGOUT_REQUEST_ID = ?", Utils.truncate(logoutRequestId, 255));
            if (trackers == null || trackers.length == 0) return null;
            String trackerId = trackers[0].getTrackerId();
            return new AuthenticationTrackerActiveObjectsProxy(trackerId, this);
        } catch (Exception e) {
            if (!catchExceptions)
                throw new AoTrackerRepoRuntimeException(e);
            return new ErrorAuthenticationTracker(e);
        }
    }

    /**
     * Passes no status list and an empty search string, which createQuery ignores.
     */
    public List<AuthenticationTracker> find(long fromCreated, long untilCreated, long fromLastModified, long untilLastModified, List<SamlStatus> samlStatuses, OrderBy orderBy, int offset, int count, boolean descending) {
        return find(fromCreated, untilCreated, fromLastModified, untilLastModified, null, samlStatuses, orderBy, offset, count, descending, "");
    }

    /**
     * Trackers created at or after fromCreated and last modified before untilLastModified, oldest
     * first, with no offset or limit; a bound of 0 or less is dropped.
     */
    @Override
    public List<AuthenticationTracker> find(long fromCreated, long untilLastModified) {
        return find(fromCreated, -1L, -1L, untilLastModified, null, null, OrderBy.CREATED, 0, 0, false, null);
    }

    /**
     * Adds only the filters that are set. A time bound counts only when greater than 0, and the
     * ranges are half-open: from is inclusive, until exclusive. Status lists that are null or hold
     * only nulls add nothing. Status values go into the SQL text through Utils.join, so
     * queryParams holds only the time bounds and search patterns, in placeholder order. Example:
     * fromCreated 1000 and untilLastModified 5000, the rest -1 or null, give CREATED >= ? and
     * LAST_MODIFIED < ? joined with AND and the parameters [1000, 5000].
     */
    private Query createQuery(long fromCreated, long untilCreated, long fromLastModified, long untilLastModified,
                             @Nullable List<Status> statuses,
                             @Nullable List<SamlStatus> samlStatuses,
                             @Nullable String userIdOrTrackerId) {
        final List<String> whereParts = new ArrayList<>();
        final List<Object> queryParams = new ArrayList<>();

        if (fromCreated > 0) {
            whereParts.add("CREATED >= ? ");
            queryParams.add(fromCreated);
        }
        if (untilCreated > 0) {
            whereParts.add("CREATED < ? ");
            queryParams.add(untilCreated);
        }

        if (fromLastModified > 0) {
            whereParts.add("LAST_MODIFIED >= ? ");
            queryParams.add(fromLastModified);
        }
        if (untilLastModified > 0) {
            whereParts.add("LAST_MODIFIED < ? ");
            queryParams.add(untilLastModified);
        }

        if (statuses != null) {
            statuses = statuses.stream().filter(Objects::nonNull).collect(Collectors.toList());
            if (!statuses.isEmpty()) {
                whereParts.add("STATUS IN ( " + Utils.join(statuses, ",", "'") + " )");
            }
        }

        if (samlStatuses != null) {
            samlStatuses = samlStatuses.stream().filter(Objects::nonNull).collect(Collectors.toList());
            if (!samlStatuses.isEmpty()) {
                whereParts.add("SAML_STATUS IN ( " + Utils.join(samlStatuses, ",", "'") + " )");
            }
        }

        // Matches the text as a substring of either the user id or the tracker id, so the pattern
        // is bound once per placeholder; abc becomes %abc% twice.
        if (userIdOrTrackerId != null && !userIdOrTrackerId.isEmpty()) {
            whereParts.add("(USER_ID LIKE ? or TRACKERID LIKE ?)");
            queryParams.add("%" + userIdOrTrackerId + "%");
            queryParams.add("%" + userIdOrTrackerId + "%");
        }

        Query query = Query.select();
        if (!whereParts.isEmpty()) {
            String whereClauseString = Utils.join(whereParts, " AND ", null);
            query.where(whereClauseString, queryParams.toArray());
        }
        return query;
    }
    /**
     * Uses the same filters as find, with no ordering or paging. It has no try block, so errors
     * propagate whatever catchExceptions says.
     */
    @Override
    public int count(long fromCreated, long untilCreated, long fromLastModified, long untilLastModified, List<Status> statuses, List<SamlStatus> samlStatuses, String userId) {
        final Query query = createQuery(fromCreated, untilCreated, fromLastModified, untilLastModified, statuses, samlStatuses, userId);
        return activeObjects.count(AoAuthenticationTracker.class, query);
    }

	@Override
    public List<AuthenticationTracker> find(long fromCreated, long untilCreated, long fromLastModified, long untilLastModified, List<Status> statuses, List<SamlStatus> samlStatuses, OrderBy orderBy, int offset, int count, boolean descending, String userIdOrTrackerId) {
        try {
            final Query query = createQuery(fromCreated, untilCreated, fromLastModified, untilLastModified, statuses, samlStatuses, userIdOrTrackerId);

            // Only LAST_MODIFIED and CREATED add an ORDER BY; any other value leaves the
            // database's order.
            switch (orderBy) {
                case LAST_MODIFIED:
                    query.order("LAST_MODIFIED" + (descending ? " DESC" : " ASC"));
                    break;
                case CREATED:
                    query.order("CREATED" + (descending ? " DESC" : " ASC"));
                    break;

            }
            // Values of 0 or less are ignored, so a count of 0 returns every match.
            if (offset > 0) query.offset(offset);
            if (count > 0) query.limit(count);
            logger.debug("Query: {}", query);

            AoAuthenticationTracker[] trackersFound = activeObjects.find(AoAuthenticationTracker.class, query);
            logger.debug("Found {} trackers", trackersFound.length);

            List<AuthenticationTracker> ret = new ArrayList<>();
            for (AoAuthenticationTracker aoAuthenticationTracker : trackersFound) {

                AuthenticationTracker tracker = new AuthenticationTrackerActiveObjectsProxy(aoAuthenticationTracker.getTrackerId(), this);
                ret.add(tracker);
            }
            return ret;
        } catch (Exception e) {
            // On a caught failure the result is a one-element list holding an
            // ErrorAuthenticationTracker, not an empty list.
            if (!catchExceptions)
                throw new AoTrackerRepoRuntimeException(e);
            return Collections.singletonList(new ErrorAuthenticationTracker(e));
        }
    }

    /**
     * Deletes by last modification time in one transaction and returns the number of deleted rows,
     * or -1 on a caught failure. A maxAgeInSeconds of 0 or less deletes every row with a positive
     * LAST_MODIFIED, and create stores the current time there.
     */
    @Override
    public int cleanup(long maxAgeInSeconds) {
        try {
            return activeObjects.executeInTransaction(() -> {
                int deletedCount;
                if (maxAgeInSeconds > 0) {
                    long now = new Date().getTime();
                    // Example: 3600 seconds and now 1,000,000,000 ms give 1,000,000,000 -
                    // 3,600,000 = 996,400,000; rows last modified before that are deleted.
                    long deletebefore = now - maxAgeInSeconds * 1000;
                    deletedCount = activeObjects.deleteWithSQL(AoAuthenticationTracker.class, "LAST_MODIFIED < ?", deletebefore);
                } else {
                    logger.warn("maxAgeInSeconds is {} all entries will be deleted", maxAgeInSeconds);
                    deletedCount = activeObjects.deleteWithSQL(AoAuthenticationTracker.class, "LAST_MODIFIED > 0");
                }
                logger.debug("deleted {} Trackers", deletedCount);
                return deletedCount;
            });
        } catch (Exception e) {
            logger.error("Something bad happened during cleanup()", e);
            if (!catchExceptions)
                throw new AoTrackerRepoRuntimeException(e);
            return -1;
        }
    }

    public void changed(SAMLAuthenticationTracker tracker) {
        //tun wir nicht
    }

    /**
     * Gives subclasses and classes in this package the injected ActiveObjects instance.
     */
    protected ActiveObjects getActiveObjects() {
        return activeObjects;
    }

    /**
     * Carries the original failure as its cause.
     */
    public static class AoTrackerRepoRuntimeException extends RuntimeException {
        public AoTrackerRepoRuntimeException(Throwable e) {
            super(e);
        }
    }

    /**
     * Sends one mail, only when the tracker has a notification address. The subject names the
     * tracker id and status, and the body is the tracker serialized by Jackson as pretty-printed
     * JSON. If serialization fails, the error is logged and no mail is sent.
     */
    public void notifiyStatusChange(AuthenticationTracker tracker){
        //If notification mail is not set, do nothing
        if(tracker.getNotificationMail() == null ){
            return;
        }
        String subject = "Authentication Tracker " + tracker.getTrackerId() + " status changed to " + tracker.getStatus().toString(); 

        try {
            ObjectMapper objectMapper = new ObjectMapper();
            ObjectWriter jsonWriter = objectMapper.writerWithDefaultPrettyPrinter();
            String body = jsonWriter.writeValueAsString(tracker);
            sendEmailService.sendEmail(tracker.getNotificationMail(), subject, body);
        } catch (IOException e) {
            logger.error("Generating JSON from tracker failed",e);
        }
    }

}
