/*
 * Issues single-use login tokens that map a random string to a user id and expire a set time after
 * creation. Tokens are made with getSsoToken and redeemed with getUseridFromSsoToken, which
 * removes the entry whether or not it is still valid. Both paths first sweep expired entries from
 * the shared concurrent map. The expiry window is read at check time, so setValidTime also changes
 * the lifetime of tokens already issued.
 */
package com.priritor.atlasplugins.samlsso.bitbucket.userauth;

import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BitbucketComponent("SSOTokenStore")
public class SSOTokenStore {

    private static final Logger logger = LoggerFactory.getLogger(SSOTokenStore.class);

    private static final SSOTokenStore instance = new SSOTokenStore();

    /**
     * 24 hours in milliseconds: 1000*60*60*24 = 86,400,000, small enough to fit in an int before
     * widening.
     */
    public static final long DEFAULT_VALID_TIME = 1000 * 60 * 60 * 24;

    private long validTime = DEFAULT_VALID_TIME;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, UserWithTimestamp> tokenStore = new ConcurrentHashMap<>();

    private SSOTokenStore() {
        
    }

    public void setValidTime(long validTime) {
        this.validTime = validTime;
    }

    public static SSOTokenStore getInstance() {
        return instance;
    }

    public String getUseridFromSsoToken(String ssotoken) {
        cleanup();
        //every ssotoken can only be used once
        UserWithTimestamp ut = tokenStore.remove(ssotoken);
        if (ut == null) {
            return null;
        } else {
            // The entry is already removed above, so an expired token is discarded and cannot be
            // retried.
            if (isValid(ut))
                return ut.getUserid();
            logger.warn("SSOToken {} for user {} is expired", ssotoken, ut.getUserid());
            return null;
        }
    }

    public boolean isValid(UserWithTimestamp ut) {
        // Valid only while now is strictly before created+validTime; with the default, a token
        // created at 0 ms is rejected at 86,400,000 ms, and a null entry counts as invalid.
        return ut != null && ((ut.created + validTime) > (new Date().getTime()));
    }

    public String getSsoToken(String userid) {
        return createSsoToken("", userid);
    }

    /** A token that begins with the id of the login's tracker, so the SSO servlet finds the tracker again */
    public String getSsoToken(String userid, AuthenticationTracker tracker) {
        return createSsoToken(tracker.getTrackerId(), userid);
    }

    private String createSsoToken(String prefix, String userid) {
        cleanup();
        // 130 random bits written in base 32 give at most 26 characters after the prefix; an empty
        // prefix leaves only the random part.
        String identifier = prefix + new BigInteger(130, random).toString(32);
        tokenStore.put(identifier, new UserWithTimestamp(userid));
        return identifier;
    }

    private void cleanup() {
        int count = 0;
        // The concurrent map's iterator tolerates removal during the loop, so expired entries can
        // be dropped mid-sweep.
        for (Map.Entry<String, UserWithTimestamp> entry : tokenStore.entrySet()) {
            UserWithTimestamp ut = entry.getValue();
            if (ut != null) {
                if (!isValid(ut)) {
                    tokenStore.remove(entry.getKey());
                    count++;
                }
            }
        }
        if (count > 0)
            logger.info("Removed {} expired tokens from token store", count);
    }

    public int size() {
        return tokenStore.size();
    }

    public static class UserWithTimestamp {

        private final String userid;
        private final long created;

        public UserWithTimestamp(String userid) {
            this.userid = userid;
            // Wall-clock milliseconds, compared against the current time in isValid.
            this.created = new Date().getTime();
        }

        public String getUserid() {
            return userid;
        }

        public long getCreated() {
            return created;
        }
    }
}
