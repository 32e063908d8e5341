/*
 * Describes a license feature by name, description and a count.
 */
package com.priritor.license;

public interface Feature {
	
	public String getName();
	public String getDescription();
	public int getCount();
	
}
