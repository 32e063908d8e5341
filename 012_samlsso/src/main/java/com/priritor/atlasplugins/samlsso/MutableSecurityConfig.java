/*
 * Wraps the application's Seraph SecurityConfig so that the login, link login and logout URLs can
 * be swapped at runtime for the SAML plugin's servlet, while every other setting is delegated to
 * the wrapped config. The static methods install the wrapper into SecurityConfigFactory the first
 * time a redirect is enabled, then set or clear the three URL overrides. Once all three overrides
 * are null, they put the wrapped config back. The factory's current config is the shared state,
 * and each static call reads it again. The instance getters return an override when it is non-null
 * and otherwise fall back to the wrapped config.
 */
package com.priritor.atlasplugins.samlsso;

import com.atlassian.seraph.SecurityService;
import com.atlassian.seraph.auth.AuthenticationContext;
import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.auth.RoleMapper;
import com.atlassian.seraph.config.RedirectPolicy;
import com.atlassian.seraph.config.SecurityConfig;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.atlassian.seraph.controller.SecurityController;
import com.atlassian.seraph.elevatedsecurity.ElevatedSecurityGuard;
import com.atlassian.seraph.interceptor.Interceptor;
import com.atlassian.seraph.service.rememberme.RememberMeService;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A null override field means "use the wrapped config's value". Removal checks all three fields
 * together, so the wrapper stays installed while any one of them is set.
 */
public class MutableSecurityConfig implements Serializable, SecurityConfig
{
    private static final Logger logger = LoggerFactory.getLogger(MutableSecurityConfig.class);

    /**
     * The ${originalurl} placeholder is left unexpanded here, to be replaced with the URL the user
     * asked for. SamlSsoServlet reads that value back as its redirectTo parameter.
     */
    public static final String LOGIN_URL = "/plugins/servlet/samlsso?redirectTo=${originalurl}";

    public static final String LOGOUT_URL = "/plugins/servlet/samlsso/logout";

    /**
     * The config that was current when the wrapper was created. Every delegating getter and each
     * URL fallback reads from it, and removal reinstalls it in the factory.
     */
    private SecurityConfig originalSecurityConfig;

    private String loginUrl = null;

    private String linkLoginUrl = null;

    private String logoutUrl = null;

    private static final long serialVersionUID = -4326995971603201141L;

    public MutableSecurityConfig(SecurityConfig originalSecurityConfig) {
        this.originalSecurityConfig = originalSecurityConfig;
    }

    /**
     * Use {@value #LOGIN_URL} for login and linkLogin, where $originalurl contains the URL where the user wants to go.
     * Revert to original login URL and remove the MutableSecurityConfig if it is not needed anymore.
     */
    public static void redirectLoginToPlugin(boolean enable)
    {
        if (enable) {
            logger.warn("Replacing login URLs. This redirects authentication requests to {}", LOGIN_URL);
            // Passing true installs a wrapper when the factory holds some other config, so the
            // result is never null in this branch.
            MutableSecurityConfig securityConfig = getMutableSecurityConfig(true);
            securityConfig.setLoginURL(LOGIN_URL);
            securityConfig.setLinkLoginURL(LOGIN_URL);
        } else {
            // Passing false never installs a wrapper. A null result means no redirect was enabled,
            // so there is nothing to undo.
            MutableSecurityConfig securityConfig = getMutableSecurityConfig(false);
            if (securityConfig != null) {
                logger.info("Restoring default login URLs");
                securityConfig.setLoginURL(null);
                securityConfig.setLinkLoginURL(null);
                // Non-forced removal keeps the wrapper if the logout override is still set. For
                // example, turning the login redirect off while the logout redirect stays on
                // leaves logoutUrl at LOGOUT_URL, so only the two login URLs revert.
                removeMutableSecurityConfig(false);
            } else {
                logger.info("this is no MutableSecurityConfig, no login URLs to restore");
            }
        }
    }

    /**
     * Change the logout URL to {@value #LOGOUT_URL}.
     */
    public static void redirectLogoutToPlugin(boolean enable)
    {
        if (enable) {
            logger.warn("Replacing logout URL. This redirects authentication requests to {}", LOGOUT_URL);
            MutableSecurityConfig securityConfig = getMutableSecurityConfig(true);
            // Only the logout override is touched, so an enabled login redirect is unaffected.
            securityConfig.setLogoutURL(LOGOUT_URL);
        } else {
            MutableSecurityConfig securityConfig = getMutableSecurityConfig(false);
            if (securityConfig != null) {
                logger.info("Restoring default logout URL");
                securityConfig.setLogoutURL(null);
                // Removal succeeds only if both login overrides are already null; otherwise the
                // wrapper stays with just the logout URL reverted.
                removeMutableSecurityConfig(false);
            } else {
                logger.info("this is no MutableSecurityConfig, no logout URLs to restore");
            }
        }
    }

    /**
     * Restore the original security config. Remove the MutableSecurityConfig if all URLs are set to null.
     * @param force remove all URLs to force removing the MutableSecurityConfig
     */
    public static void removeMutableSecurityConfig(boolean force) {
        MutableSecurityConfig mutableConfig = getMutableSecurityConfig(false);
        if (mutableConfig == null) {
            logger.info("This is no MutableSecurityConfig, nothing to remove");
            return;
        }

        // Clearing all three overrides first guarantees that the null check below passes and the
        // wrapper is removed.
        if (force) {
            logger.info("Removing all URLs in MutableSecurityConfig to force removing it");
            mutableConfig.setLinkLoginURL(null);
            mutableConfig.setLoginURL(null);
            mutableConfig.setLogoutURL(null);
        }

        // One remaining non-null override is enough to keep the wrapper installed.
        if (mutableConfig.linkLoginUrl == null &&
            mutableConfig.loginUrl == null &&
            mutableConfig.logoutUrl == null) 
        {
            logger.info("Removing MutableSecurityConfig");
            // After the wrapped config is reinstalled, later getMutableSecurityConfig(false) calls
            // return null until a redirect is enabled again.
            SecurityConfigFactory.setSecurityConfig(mutableConfig.getOriginalSecurityConfig());
        } else {
            logger.info("There are URLs set, not removing the MutableSecurityConfig");
        }
    }

    /**
     * Returns the login URL as set by the application, e.g. /login.jsp
     */
    public static String getOriginalLoginURL() {
        MutableSecurityConfig mutableConfig = getMutableSecurityConfig(false);
        if (mutableConfig != null)
        {
            // Reads the wrapped config directly, because the wrapper's own getLoginURL returns the
            // plugin URL while the login override is set.
            return mutableConfig.getOriginalSecurityConfig().getLoginURL();
        }
        else {
            return SecurityConfigFactory.getInstance().getLoginURL();
        }
    }

    /**
     * Get the current SecurityConfig. If it is not a MutableSecurityConfig, change the current SecurityConfig.
     * @param create if it is not a MutableSecurityConfig change it
     * @return the MutableSecurityConfig or null if it is not a MutableSecurityConfig
     */
    protected static MutableSecurityConfig getMutableSecurityConfig(boolean create) {
        SecurityConfig securityConfig = SecurityConfigFactory.getInstance();
        // The instanceof test keeps wrappers from nesting: enabling a second redirect reuses the
        // installed wrapper instead of wrapping it again.
        if (securityConfig instanceof MutableSecurityConfig) {
            return (MutableSecurityConfig) securityConfig;
        } else {
            if (create) {
                logger.info("Creating MutableSecurityConfig");
                // The factory's current config becomes the wrapped one, and the new wrapper
                // replaces it as the global config for all later lookups.
                MutableSecurityConfig newConfig = new MutableSecurityConfig(securityConfig);
                SecurityConfigFactory.setSecurityConfig(newConfig);
                return newConfig;
            }
        }
        return null;
    }

    /**
     * Return our login URL if set, otherwise return the original one.
     */
    public String getLoginURL() {
        logger.trace("getLoginUrl was called with no parameters");
        logger.trace("LoginURL is {}", this.loginUrl);
        // While the override is set, both login getters return the same value.
        if (this.loginUrl != null) {
            logger.trace("Returning my login url {}", this.loginUrl);
            return this.loginUrl;
        }
        logger.trace("Returning original login url " + originalSecurityConfig.getLoginURL());
        return originalSecurityConfig.getLoginURL();
    }

    /**
     * Return our login URL if set, otherwise return the original one.
     */
    public String getLoginURL(boolean forUserRole, boolean forPageCaps) {
        logger.trace("LoginURL is {}", this.loginUrl);
        // When the override is set, the forUserRole and forPageCaps arguments are not consulted.
        // They are passed on only in the fallback case.
        if (this.loginUrl != null) {
            logger.trace("Returning my login url {}, ignoring parameters", this.loginUrl);
            return this.loginUrl;
        }
        String originalUrl = originalSecurityConfig.getLoginURL(forUserRole, forPageCaps);
        logger.trace("Returning original login url {} for forUserRole/forPageCaps={}", originalUrl, forUserRole+"/"+forPageCaps);
        return originalUrl;
    }

    /**
     * Return our link login URL if set, otherwise return the original one.
     */
    public String getLinkLoginURL() {
        logger.trace("LinkLoginURL is {}", this.linkLoginUrl);
        // Set to the same LOGIN_URL as the login override by redirectLoginToPlugin, so both login
        // entry points lead to the SAML servlet.
        if (this.linkLoginUrl != null) {
            logger.trace("Returning my link login url {}", this.linkLoginUrl);
            return this.linkLoginUrl;
        }
        logger.trace("Returning original login url {}", originalSecurityConfig.getLinkLoginURL());
        return originalSecurityConfig.getLinkLoginURL();
    }

    /**
     * Return our logout URL if set, otherwise return the original one.
     */
    public String getLogoutURL() {
        logger.trace("Logout url is {} ", this.logoutUrl);
        // Set by redirectLogoutToPlugin, independently of the two login overrides.
        if (this.logoutUrl != null) {
            logger.trace("Returning my logout url " + this.logoutUrl);
            return this.logoutUrl;
        }
        logger.trace("Returning original logout url" + originalSecurityConfig.getLogoutURL());
        return originalSecurityConfig.getLogoutURL();
    }

    /**
     * Set the login URL. If null, the original login URL will be used.
     */
    public void setLoginURL(String loginUrl) {
        logger.trace("Setting login URL to {}", loginUrl);
        // Setting null only restores delegation for this URL. Removing the wrapper from the
        // factory is left to removeMutableSecurityConfig.
        this.loginUrl = loginUrl;
    }

    /**
     * Set the link login URL. If null, the original login URL will be used.
     */
    public void setLinkLoginURL(String linkLoginUrl) {
        logger.trace("Setting link login URL to {}", linkLoginUrl);
        this.linkLoginUrl = linkLoginUrl;
    }

    /**
     * Set the logout URL. If null, the original logout URL will be used.
     */
    public void setLogoutURL(String logoutUrl) {
        logger.trace("Setting logout URL to {}", logoutUrl);
        this.logoutUrl = logoutUrl;
    }

    public SecurityConfig getOriginalSecurityConfig()
    {
        return originalSecurityConfig;
    }

    /**
     * This and the remaining interface methods forward unchanged to the wrapped config. As a
     * result, authenticators, role mapping, cookies, session invalidation and websudo behave
     * exactly as the application configured them.
     */
    @Override
    public List<SecurityService> getServices() {
        return originalSecurityConfig.getServices();
    }

    @Override
    public String getOriginalURLKey() {
        return originalSecurityConfig.getOriginalURLKey();
    }

    public Authenticator getAuthenticator() {
        return originalSecurityConfig.getAuthenticator();
    }

    public AuthenticationContext getAuthenticationContext() {
        return originalSecurityConfig.getAuthenticationContext();
    }

    public SecurityController getController() {
        return originalSecurityConfig.getController();
    }

    public RoleMapper getRoleMapper() {
        return originalSecurityConfig.getRoleMapper();
    }

    public ElevatedSecurityGuard getElevatedSecurityGuard() {
        return originalSecurityConfig.getElevatedSecurityGuard();
    }

    @Override
    public RedirectPolicy getRedirectPolicy() {
        return originalSecurityConfig.getRedirectPolicy();
    }

    @Override
    public <T extends Interceptor> List<T> getInterceptors(Class<T> desiredInterceptorClass) {
        return originalSecurityConfig.getInterceptors(desiredInterceptorClass);
    }

    /**
     * getCookieEncoding() is not declared by SecurityConfig, so it is called with reflection.
     */
    public String getCookieEncoding() {
        try {
            Class<?> originalConfigClass = originalSecurityConfig.getClass();
            // getDeclaredMethod looks only at methods declared by the wrapped object's runtime
            // class itself, not inherited ones. Any lookup, access or invocation failure is logged
            // and rethrown as a RuntimeException.
            Method methodToInvoke = originalConfigClass.getDeclaredMethod("getCookieEncoding");
            Object returnValue = methodToInvoke.invoke(originalSecurityConfig);
            return (String) returnValue;
        } catch (Exception e) {
            logger.error("Calling getCookieEncoding() on originalSecurityConfig failed", e);
            throw new RuntimeException("Calling getCookieEncoding() on originalSecurityConfig failed", e);
        }
    }

    @Override
    public String getLoginCookiePath() {
        return originalSecurityConfig.getLoginCookiePath();
    }

    @Override
    public String getLoginCookieKey() {
        return originalSecurityConfig.getLoginCookieKey();
    }

    /**
     * Destroying the wrapper destroys the wrapped config as well.
     */
    @Override
    public void destroy() {
        originalSecurityConfig.destroy();
    }

    @Override
    public String getAuthType() {
        return originalSecurityConfig.getAuthType();
    }

    @Override
    public boolean isInsecureCookie() {
        return originalSecurityConfig.isInsecureCookie();
    }
    
    @Override
    public int getAutoLoginCookieAge() {
        return originalSecurityConfig.getAutoLoginCookieAge();
    }

    @Override
    public String getLoginForwardPath() {
        return originalSecurityConfig.getLoginForwardPath();
    }

    @Override
    public RememberMeService getRememberMeService() {
        return originalSecurityConfig.getRememberMeService();
    }

    @Override
    public String getWebsudoRequestKey() {
        return originalSecurityConfig.getWebsudoRequestKey();
    }

    @Override
    public boolean isInvalidateSessionOnLogin() {
        return originalSecurityConfig.isInvalidateSessionOnLogin();
    }

    @Override
    public boolean isInvalidateSessionOnWebsudo() {
        return originalSecurityConfig.isInvalidateSessionOnWebsudo();
    }

    @Override
    public List<String> getInvalidateSessionExcludeList() {
        return originalSecurityConfig.getInvalidateSessionExcludeList();
    }

    @Override
    public List<String> getInvalidateWebsudoSessionExcludeList() {
        return originalSecurityConfig.getInvalidateWebsudoSessionExcludeList();
    }
}
