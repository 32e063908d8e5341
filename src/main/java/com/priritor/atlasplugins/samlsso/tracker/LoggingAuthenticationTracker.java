/*
 * A shared tracker that keeps no login data of its own: every getter declared here returns null or
 * false, and every setter drops its value, while all other behaviour comes from
 * DummyAuthenticationTracker. It fits wherever an AuthenticationTracker is required but no
 * per-login state should be kept. Because the setters ignore their input, reading back a value
 * just set still gives null or false.
 */
package com.priritor.atlasplugins.samlsso.tracker;

import com.priritor.samlwrapper.api.tracker.DummyAuthenticationTracker;

public class LoggingAuthenticationTracker extends DummyAuthenticationTracker implements AuthenticationTracker
{
	/**
	 * One shared object is enough because none of these methods ever stores anything.
	 */
	public static final LoggingAuthenticationTracker INSTANCE = new LoggingAuthenticationTracker();

	@Override
	public Status getStatus() {
		return null;
	}

	@Override
	public void setStatus(Status newStatus) {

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
	public void setUserId(String userId) {

	}

	@Override
	public String getUserId() {
		return null;
	}

	@Override
	public void setFullName(String fullName) {

	}

	@Override
	public String getFullName() {
		return null;
	}

	@Override
	public void setEmailAddress(String emailAddress) {

	}

	@Override
	public String getEmailAddress() {
		return null;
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

}
