package com.priritor.samlwrapper.api.tracker;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.SamlStatus;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.Status;

import java.util.List;

/**
 * Stores the trackers, looks them up and removes old ones.
 */
public interface SAMLAuthenticationTrackerRepository<T extends SAMLAuthenticationTracker> {

    enum OrderBy {
        CREATED, LAST_MODIFIED
    }

    T create();

    /** The tracker with this id; a new one with this id if there is none and create is set, otherwise null. */
    T get(String trackerId, boolean create);

    /** The tracker with this id, or a new tracker with a new id. */
    T getOrCreateNewTracker(String trackerId);

    boolean has(String trackerId);

    T getBySamlRequestId(String requestId);

    T getBySamlLogoutRequestId(String logoutRequestId);

    List<T> find(long fromCreated, long untilLastModified);

    List<T> find(long fromCreated, long untilCreated, long fromLastModified, long untilLastModified, List<Status> statuses,
                 List<SamlStatus> samlStatuses, OrderBy orderBy, int offset, int count, boolean descending,
                 String userIdOrTrackerId);

    int count(long fromCreated, long untilCreated, long fromLastModified, long untilLastModified, List<Status> statuses,
              List<SamlStatus> samlStatuses, String userIdOrTrackerId);

    /** Removes the trackers last modified more than maxAgeInSeconds ago; returns how many. */
    int cleanup(long maxAgeInSeconds);

    boolean isAddDebugMessages();

    void setAddDebugMessages(boolean addDebugMessages);

    void setCatchExceptions(boolean catchExceptions);
}
