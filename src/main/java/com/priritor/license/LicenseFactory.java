package com.priritor.license;

import java.io.File;
import java.io.InputStream;

public class LicenseFactory {
	/**
	 * The leading "/" makes this a name relative to the classpath root rather than to this class's
	 * package.
	 */
	public static final String DEFAULT_LICENSE_FILENAME = "/license.sgn.xml";
	
	/**
	 * Load a license from a given file.
	 * 
	 * The returned class of type License will contain either an licensed features list or an empty, invalid license object
	 * if processing of the file failed. No exceptions will be thrown if the file could not be processed correctly.
	 * 
	 * @param licenseFile
	 * @return
	 */
	public static License loadLicense(File licenseFile) {
		return SignedXMLLicense.readLicense(licenseFile);	
	}
	
	/**
	 * Load a license from the given filename
	 * @param pathToFile
	 * @return
	 */
	public static License loadLicense(String pathToFile) {
		// A relative path is resolved against the process working directory.
		return loadLicense(new File(pathToFile));
	}
	
	/**
	 * Load a license from an InputStream.
	 * 
	 * The returned class of type License will contain either an licensed features list or an empty, invalid license object
	 * if processing of the file failed. No exceptions will be thrown if the file could not be processed correctly.
	 * 
	 * @param in A stream which gives access to the license xml file
	 * @return
	 */
	public static License loadLicense(InputStream in) {
		return SignedXMLLicense.readLicense(in);	
	}
	
	/**
	 * See LicenseFactory#loadLicenseFromClasspath(String filename) for details
	 */
	public static License loadLicenseFromClasspath() {
		return loadLicenseFromClasspath(DEFAULT_LICENSE_FILENAME);
	}
	
	/**
	 * Loads a license from the given string
	 * 
	 * The returned class of type License will contain either an licensed features list or an empty, invalid license object
	 * if processing of the file failed. No exceptions will be thrown if the file could not be processed correctly.
	 * 
	 * @param licString
	 * @return
	 */
	public static License loadLicenseFromString(String licString) {
		return SignedXMLLicense.readLicense(licString);	
	}
	
	/**
	 * Load a license from the given filename in the current classpath.
	 * 
	 * The method checks if the filename starts with a "/". If it does, the filename is used "as is", otherwise "/"
	 * is added to the filename. The method then tries to find the file and load the license.
	 * 
	 * The returned class of type License will contain either an licensed features list or an empty, invalid license object
	 * if processing of the file failed. No exceptions will be thrown if the file could not be processed correctly.
	 * 
	 * @param filename A name of a file in the classpath
	 * @return
	 */
	public static License loadLicenseFromClasspath(String filename) {
		// The filename must not be null. Without a leading "/", Class.getResourceAsStream would
		// look for the name inside this class's package.
		if(!filename.startsWith("/")) {
			filename="/"+filename;
		}
		// A missing resource gives null here. The parser then fails on it, so the caller gets an
		// empty license instead of an exception.
		InputStream in = LicenseFactory.class.getResourceAsStream(filename);
		return loadLicense(in);
	}
}
