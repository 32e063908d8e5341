package com.priritor.atlasplugins.samlsso.userauth;

/**
 * Service for avoiding the XSRF checks.
 */
public interface XsrfCheckAvoider {

    /**
     * Implementations may do nothing, as the no-op component does.
     */
    void avoidXsrfCheck();

}
