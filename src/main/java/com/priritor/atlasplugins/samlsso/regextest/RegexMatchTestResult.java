/*
 * Holds the outcome of the regex match test: whether a pattern matched, an error message, that
 * pattern's index within its list and which list it came from.
 */
package com.priritor.atlasplugins.samlsso.regextest;

public class RegexMatchTestResult {
    public boolean matched;
    public String message;
    public int index;
    public SSOUrlType ssoUrlType;

    public enum SSOUrlType {
        FORCE_SSO_URL,
        NON_SSO_URL,
        NEITHER_FORCE_NOR_NON_SSO_URL
    }

    public RegexMatchTestResult() {
    }

    public RegexMatchTestResult(boolean matched, String message, int index, SSOUrlType ssoUrlType) {
        this.matched = matched;
        this.message = message;
        this.index = index;
        this.ssoUrlType = ssoUrlType;
    }
}
