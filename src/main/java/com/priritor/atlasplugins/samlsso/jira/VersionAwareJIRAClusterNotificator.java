/*
 * Chooses once, at construction, between a no-op and a Jira cluster notificator based on the
 * application version. It then forwards send, register and remove to that delegate unchanged.
 */
package com.priritor.atlasplugins.samlsso.jira;

import com.atlassian.sal.api.ApplicationProperties;
import com.priritor.atlasplugins.samlsso.cluster.AbstractClusterNotificator;
import com.priritor.atlasplugins.samlsso.cluster.ClusterNotificationListener;
import com.priritor.atlasplugins.samlsso.cluster.ClusterNotificator;
import com.priritor.atlasplugins.samlsso.cluster.NoOpClusterNotificator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionAwareJIRAClusterNotificator extends AbstractClusterNotificator {

	private static final Logger logger = LoggerFactory.getLogger(VersionAwareJIRAClusterNotificator.class);
	
	/**
	 * Assigned exactly once, on every path through the constructor.
	 */
	private ClusterNotificator delegate;

	public VersionAwareJIRAClusterNotificator(ApplicationProperties applicationProperties) {
		String jiraVersionString = applicationProperties.getVersion();
		logger.debug("JIRA Version is {}", jiraVersionString);
		try {
			// For example, "6.2.1" gives major 6 and minor 2, which selects the no-op, while "6.3"
			// or "7.0.5" selects the Jira notificator. A string without a dot or with a
			// non-numeric part throws here.
			String[] splitted = jiraVersionString.split("\\.");
			int major = Integer.parseInt(splitted[0]);
			int minor = Integer.parseInt(splitted[1]);
			logger.debug("Major version is {}, minor version is {}", major, minor);
			// Both conditions must hold, so 6.2 is not cluster-capable and 6.3 is.
			if (major <= 6 && minor < 3) {
				logger.info("Version is considered as not cluster-capable", jiraVersionString);
				delegate = new NoOpClusterNotificator();
			} else {
				logger.info("Version {} is considered as cluster-capable", jiraVersionString);
				delegate = new JIRAClusterNotificator();
			}
		} catch (Exception e) {
			logger.error("Parsing JIRA Version {} failed, assuming that we are cluster-capable", jiraVersionString);
			delegate = new JIRAClusterNotificator();
		}
	}	

	@Override
	public void send(String message) {
		delegate.send(message);
		
	}

	@Override
	public void register(ClusterNotificationListener clusterNotificationListener) {
		delegate.register(clusterNotificationListener);
		
	}

	@Override
	public void remove(ClusterNotificationListener clusterNotificationListener) {
		delegate.remove(clusterNotificationListener);
		
	}

}
