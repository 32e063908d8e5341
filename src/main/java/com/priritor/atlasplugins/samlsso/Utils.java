/*
 * Static helpers used across the plugin: comma splitting, joining, truncation and blank handling,
 * email domain extraction, JSON output through one indenting ObjectMapper, a no-cache
 * CacheControl, flattening an AuthenticationTracker into a sorted map, a user-not-found message,
 * and major version parsing. The private constructor prevents instances, so every member is
 * reached statically.
 */
package com.priritor.atlasplugins.samlsso;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.priritor.atlasplugins.samlsso.configuration.SamlRunningIdPConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;

import de.priritor.usersync.api.LabelValue;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.ws.rs.core.CacheControl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {

    private Utils() {
    }

    /**
     * createIntendedJson, asJson and asJsonString all use this mapper, so every JSON string
     * produced here is pretty-printed.
     */
    private final static ObjectMapper om = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
    public static final String CC_NO_CACHE_VALUE = "no-cache, no-store, must-revalidate";
    /**
     * Parsed once from CC_NO_CACHE_VALUE, so the header string and the CacheControl object stay in
     * step.
     */
    public static final CacheControl ccNoCache = CacheControl.valueOf(CC_NO_CACHE_VALUE);
    /**
     * Returned by readMajorVersionNumber when the version cannot be read.
     */
    public static final int DEFAULT_VERSION = 999;

    private static final Logger logger = LoggerFactory.getLogger(Utils.class);

    @Nullable
    public static String getDomainPartFromEmailAddress(@Nullable final String emailAddress) {
        if(emailAddress == null) {
            return null;
        }
        if (!emailAddress.contains("@")) {
            return emailAddress;
        }
        String[] splitted = emailAddress.split("@");
        return splitted[splitted.length - 1];
    }

    /**
     * Splits on commas, trims each piece and drops blank pieces. Null or blank input gives an
     * empty list. Example: " a, ,b " yields [a, b].
     */
    public static List<String> splitString(String string) {
        List<String> ret;
        if ((string == null) || string.trim().isEmpty()) {
            ret = new ArrayList<>();
        } else {
            ret = new ArrayList<>();
            String[] splitted = string.split(",");
            for (String s : splitted) {
                if (!s.trim().isEmpty()) {
                    ret.add(s.trim());
                }
            }
        }
        return ret;
    }

    public static String unescapeHTML(String htmlString) {
        return StringEscapeUtils.unescapeHtml4(htmlString);
    }

    /**
     * Wraps each element's toString in surroundWith and puts delimiter between elements. A null
     * list gives null and an empty list gives "". A null surroundWith or delimiter adds nothing.
     * Example: [x, y] with ", " and "'" gives "'x', 'y'".
     */
    public static String join(List<? extends Object> stringList, String delimiter, String surroundWith) {
        if (stringList == null) {
            return null;
        }
        if (stringList.isEmpty()) {
            return "";
        }
        if (surroundWith == null) {
            surroundWith = "";
        }
        StringBuilder sb;
        if (stringList.size() == 1) {
            sb = new StringBuilder();
            sb.append(surroundWith).append(stringList.get(0).toString()).append(surroundWith);
            return sb.toString();
        }
        sb = new StringBuilder();
        sb.append(surroundWith).append(stringList.get(0)).append(surroundWith);
        for (int i = 1; i < stringList.size(); i++) {
            if (delimiter != null) {
                sb.append(delimiter);
            }
            sb.append(surroundWith).append(stringList.get(i).toString()).append(surroundWith);
        }
        return sb.toString();
    }

    /**
     * Keeps the first length characters and logs the full original value as a warning. Null or
     * empty input, or a length below 1, comes back unchanged.
     */
    public static String truncate(String value, int length) {
        if (value == null || value.isEmpty() || length < 1) {
            return value;
        }
        if (value.length() > length) {
            String ret = value.substring(0, length);
            logger.warn("Truncating {} to {}", value, length);
            return ret;
        }
        return value;
    }

    /**
     * Whitespace-only strings become null. Null stays null, and any other value is returned
     * untrimmed.
     */
    public static String nullForEmpty(String value) {
        if (value == null) {
            return value;
        }
        if (value.trim().isEmpty())
            return null;
        return value;
    }

    public static String createIntendedJson(Object data) throws IOException {
        return om.writeValueAsString(data);
    }

    public static String asJson(Object data) throws JsonProcessingException {
        return om.writeValueAsString(data);
    }

    /**
     * Never throws. On a serialization failure it returns the exception message in place of JSON,
     * so a caller gets a string either way.
     */
    public static String asJsonString(Object data) {
        try {
            return asJson(data);
        } catch (JsonProcessingException e) {
            return e.getMessage();
        }
    }

    /**
     * Comparison ignores case. A null iterable or a null search string gives false.
     */
    public static boolean containsIgnoreCase(Iterable<String> iterable, String string) {
        if (iterable != null && string != null) {
            for (String element : iterable) {
                if (element.equalsIgnoreCase(string)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Returns an immutable one-entry map under the key "message", with null replaced by "".
     */
    public static Map<String, String> createMessageForJson(String msg) {
        return Collections.singletonMap("message", msg == null ? "" : msg);
    }

    /**
     * When labels repeat, later entries overwrite earlier ones. A null list gives an empty mutable
     * map.
     */
    public static <L, V> Map<L, V> asMap(List<LabelValue<L, V>> labelValueList) {
        Map<L, V> ret = new HashMap<>();
        if (labelValueList == null) {
            return ret;
        }
        labelValueList.forEach(item -> ret.put(item.getLabel(), item.getValue()));
        return ret;
    }


    /**
     * Copies chosen tracker fields into a TreeMap so the keys serialize in alphabetical order. It
     * also adds a download link made of absoluteBaseUrl, the fixed support-information REST path
     * and the tracker id as the idList parameter.
     */
    public static Map<String, Object> reduceTracker(@Nonnull AuthenticationTracker tracker, @Nonnull String absoluteBaseUrl) {
        Map<String, Object> toReturn = new TreeMap<>();
        toReturn.put("trackerId", tracker.getTrackerId());
        toReturn.put("created", tracker.getCreated());
        toReturn.put("lastModified", tracker.getLastModified());
        toReturn.put("originalUrl", tracker.getOriginalUrl());
        toReturn.put("userId", tracker.getUserId());
        toReturn.put("status", tracker.getStatus());
        toReturn.put("samlStatus", tracker.getSamlStatus());
        toReturn.put("samlRequestId", tracker.getSamlRequestId());
        toReturn.put("exceptionInfos", tracker.getExceptionInfos());

        toReturn.put("trackerDownloadLink", absoluteBaseUrl + "/rest/samlsso-admin/1.0/reconfigure/supportinformation/admin?idList=" + tracker.getTrackerId());

        return toReturn;
    }


    @Nonnull
    public static String createAuthenticationErrorMessage(@Nonnull AuthenticationTracker tracker, String userIdFromIdP, @Nonnull SamlRunningIdPConfiguration samlRunning) {
        String errorMessage = "The user '%s' could not be found on your system via the received %s. In order to log in as a user, the user must be present on your system. Please ask your administrator to check tracker %s for more info.";
        String attributeName;
        // ATTR_EMAIL is worded as "email address" and ATTR_NAME as "username". Any other attribute
        // name appears in the message as is.
        switch (samlRunning.getFindByAttributeName()) {
            case "ATTR_EMAIL" -> attributeName = "email address";
            case "ATTR_NAME" -> attributeName = "username";
            default -> attributeName = samlRunning.getFindByAttributeName();
        }
        return String.format(errorMessage, userIdFromIdP, attributeName, tracker.getTrackerId());
    }


    /**
     * Parses the text before the first dot, so "9.4.2" gives 9. An empty string, or a first part
     * that is not an int such as "v9", logs a warning and gives DEFAULT_VERSION (999).
     */
    public static int readMajorVersionNumber(@Nonnull String version) {
        if (version.isEmpty()) {
            logger.warn("Version is empty, returning default version {}", DEFAULT_VERSION);
            return DEFAULT_VERSION;
        }
        try {
            return Integer.parseInt(version.split("\\.")[0]);
        } catch (Exception e) {
            logger.warn("Could not parse version number from '{}', returning default version {}", version, DEFAULT_VERSION);
            return DEFAULT_VERSION;
        }
    }
}
