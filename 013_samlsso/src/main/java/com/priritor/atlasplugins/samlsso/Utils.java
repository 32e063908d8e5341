package com.priritor.atlasplugins.samlsso;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

public class Utils {
	/**
	 * Split comma-separated list of strings into a list. Each element is
	 * trimmed, empty elements are skipped.
	 * 
	 * @return list, never null
	 */
	public static List<String> splitString(String string) {
		List<String> ret = null;
		if (string == null || string.trim().isEmpty()) {
			ret = new ArrayList<String>();
		} else {
			ret = new ArrayList<String>();
			String[] splitted = string.split(",");
			for (int i = 0; i < splitted.length; i++) {
				// Blank pieces are skipped, so " a, ,b" gives [a, b].
				if (!splitted[i].trim().isEmpty()) {
					ret.add(splitted[i].trim());
				}
			}
		}
		return ret;
	}

	/**
	 * Simple SHA-224 hash
	 * 
	 * @param data
	 *            - string to hash
	 * @return hashed string as lowercase hex
	 */
	public static String hashSHA224(String data) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-224");
			// This uses the platform default charset, and null data throws NullPointerException.
			md.update(data.getBytes());
			byte[] hashedBytes = md.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < hashedBytes.length; i++) {
				// Masking with 0xff turns the signed byte into 0..255, so byte -1 gives "ff"
				// rather than "ffffffff".
				String hexChar = Integer.toHexString(0xff & hashedBytes[i]);
				// Pad single digits, so 0x0a gives "0a" and the 28-byte digest always yields 56
				// hex characters.
				if (hexChar.length() < 2) {
					hexString.append('0');
				}
				hexString.append(hexChar);
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
	
    /**
     * Unescape HTML 
     * @param htmlString
     * @return unescaped HTML
     */
    public static String unescapeHTML(String htmlString) {
    	return StringEscapeUtils.unescapeHtml(htmlString);
	}
}
