/*
 * Stands in when no license is loaded: no features, invalid and not loaded, INVALID as both issuer
 * and holder, and issue and expiry dates at epoch time zero. Each getFeatures call returns a new
 * empty Vector the caller may change.
 */
package com.priritor.license;

import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Return Value if no license was loaded
 */
public class EmptyLicense extends SignedXMLLicense {

	@Override
	public List<Feature> getFeatures() {
		return new Vector<Feature>();
	}

	@Override
	public Feature getFeature(String name) {
		return null;
	}

	@Override
	public Date getIssuedDate() {
		return new Date(0);
	}

	@Override
	public Date getValidUntil() {
		return new Date(0);
	}

	@Override
	public boolean isValid() {
		return false;
	}
	
	@Override
	public boolean isLoadSuccessful() {
		return false;
	}

	@Override
	public String getIssuedTo() {
		return "INVALID";
	}

	@Override
	public String getIssuedBy() {
		return "INVALID";
	}

}
