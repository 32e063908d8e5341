/*
 * Keeps AuthenticationTrackers in memory through the generic map-based repository and creates new
 * ones with AuthenticationTrackerFactory. Its find methods add filtering by plugin status on top
 * of the superclass's SAML-status query. The short form delegates with no status filter, and the
 * long form fetches, filters and then trims the result to the count.
 */
package com.priritor.atlasplugins.samlsso.tracker;

import com.priritor.samlwrapper.api.tracker.MapBasedSAMLAuthenticationTrackerRepository;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTrackerRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple in-memory Implementation to store AuthenticationTrackers.
 */
public class MapBasedAuthenticationTrackerRepository extends MapBasedSAMLAuthenticationTrackerRepository<AuthenticationTracker>
		implements AuthenticationTrackerRepository
{

	public MapBasedAuthenticationTrackerRepository ()
	{
		super(new AuthenticationTrackerFactory());
	}
	

	@Override
	public List<AuthenticationTracker> find(long fromCreated, long untilCreated, long fromLastModified,
											long untilLastModified, List<SAMLAuthenticationTracker.SamlStatus> samlStatuses,
											SAMLAuthenticationTrackerRepository.OrderBy orderBy, int count, boolean descending) {

		return find(fromCreated, untilCreated, fromLastModified, untilLastModified, null, samlStatuses, orderBy, count, descending);
	}

	@Override
	public List<AuthenticationTracker> find(long fromCreated, long untilCreated, long fromLastModified,
			long untilLastModified, List<AuthenticationTracker.Status> statuses,
			List<SAMLAuthenticationTracker.SamlStatus> samlStatuses,
			SAMLAuthenticationTrackerRepository.OrderBy orderBy, int count, 
			boolean descending) {
		// The caller's count is not passed down; 0 is used instead. The limit is applied below,
		// after status filtering, so trackers that are filtered out do not use it up.
		List<AuthenticationTracker> trackerList = super.find(fromCreated, untilCreated, fromLastModified,
				untilLastModified, samlStatuses, orderBy, 0, descending);
		List<AuthenticationTracker> ret = new ArrayList<>(trackerList.size());
		for (AuthenticationTracker tracker : trackerList) {
			// A null or empty statuses list keeps every tracker.
			if (statuses != null && !statuses.isEmpty() && statuses.contains(tracker.getStatus()) == false) {
				continue;
			}
			
			ret.add(tracker);
		}
		
		if (count > 0) {
			// For example, a count of 5 with 3 trackers left gives a limit of 3. A count of 0 or
			// below returns the whole filtered list.
			int limit = (ret.size() < count ? ret.size() : count);
			return ret.subList(0, limit);
		}
		
		return ret;
	}
	
	
	@Override
	public void setCatchThrowables(boolean catchThrowables) {
		
		
	}
}
