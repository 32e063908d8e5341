package com.priritor.atlasplugins.samlsso.cluster;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Implements registering and removing of ClusterNotificationListener and notifying them on received messages  
 */
public abstract class AbstractClusterNotificator implements ClusterNotificator {

	/**
	 * Internally stores the a list of all ClusterNotificationListener
	 */
	private Collection<ClusterNotificationListener> notificationListeners = new ArrayList<ClusterNotificationListener>();

	/**
	 * Adds a ClusterNotificationListener
	 */
	@Override
	public void register(ClusterNotificationListener clusterNotificationListener) {
		// Duplicates are not filtered, so a listener registered twice gets every message twice.
		notificationListeners.add(clusterNotificationListener);
	}

	/**
	 * Removes a ClusterNotificationListener
	 */
	@Override
	public void remove(ClusterNotificationListener clusterNotificationListener) {
		notificationListeners.remove(clusterNotificationListener);
	}
	
	/**
	 * Delivers a message to all ClusterNotificatonListener
	 * 
	 * @param message message to deliver
	 */
	protected void notifiyListeners(String message){
		// Listeners run in registration order on the caller's thread, and an exception from one
		// skips the ones after it.
		for(ClusterNotificationListener listener : notificationListeners)
			listener.receiveClusterNotification(message);
	}
	

}
