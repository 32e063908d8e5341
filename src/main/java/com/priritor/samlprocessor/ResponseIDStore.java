package com.priritor.samlprocessor;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Remembers SAML response IDs so that a single response cannot be used twice (replay attack).
 * 
 * An ID is kept for EXPIRE_MINUTES minutes.
 * 
 */
public class ResponseIDStore {
	private static final int EXPIRE_MINUTES = 60;

	private static final Logger logger = LoggerFactory.getLogger(ResponseIDStore.class);
	
	private Map<String, DateTime> storageMap = new HashMap<String, DateTime>();
	
	/**
	 * Checks if the given id is in the storage.
	 * 
	 * Expired ids are only removed when a new id is added.
	 * 
	 * @param id
	 * @return
	 */
	public boolean contains(String id) {
		// Expiry is not checked here, so an expired ID still counts until the next add.
		return storageMap.containsKey(id);
	}
	
	/**
	 * Adds an id to the local storage.
	 * 
	 * The ID will be kept for EXPIRE_MINUTES minutes. After this time the ID will be removed.
	 * 
	 * @param id The id which should be added
	 */
	public void add(String id) {
		// Cleaning before each insert removes every ID whose time has passed. For example, an ID
		// added at 10:00 is kept until 11:00 and dropped by the first add at or after 11:00.
		cleanup();
		
		DateTime now = new DateTime();
		DateTime keepUntil = now.plusMinutes(EXPIRE_MINUTES);
		// Adding an existing ID again resets its expiry.
		storageMap.put(id, keepUntil);
	}
	
	
	/**
	 * Cleans up the map by removing all entries for which the "keep until" time expired.
	 */
	private void cleanup() {	
		Map<String, DateTime> newStorageMap = new HashMap<String, DateTime>();
		DateTime now = new DateTime();
		
		for(String key : storageMap.keySet()) {
			DateTime value = storageMap.get(key);
			// The comparison is strict, so an entry whose time equals now is dropped.
			if(value.isAfter(now)) {
				newStorageMap.put(key, value);
			}
		}
		
		if(logger.isDebugEnabled()) {
			int oldSize = storageMap.size();
			int newSize = newStorageMap.size();

			if(newSize<oldSize) {
				logger.debug("Removed {} outdated entires", (oldSize-newSize));
			}
		}
		
		// Building a new map avoids removing entries while iterating over the keySet.
		storageMap = newStorageMap;
	}
}
