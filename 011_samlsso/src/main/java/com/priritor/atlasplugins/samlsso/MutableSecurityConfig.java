/*
 * Wraps the SecurityConfig held by SecurityConfigFactory so that the login, link-login and logout
 * URLs can be overridden at runtime, while every other setting comes from the wrapped config. The
 * static redirect methods install the wrapper the first time a redirect is enabled. They change
 * its URL fields through reflective calls on whatever SecurityConfigFactory.getInstance()
 * currently returns, and they put the wrapped config back once every URL has been cleared. Login
 * and logout redirection share one wrapper, so turning one off leaves the wrapper in place while
 * the other is still set. The instance getters return an override when its field is non-null and
 * fall back to the wrapped config otherwise.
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
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MutableSecurityConfig implements Serializable, SecurityConfig {
	
	private static final Logger logger= LoggerFactory.getLogger(MutableSecurityConfig.class);
	
	/**
	 * The redirectTo query parameter is what SamlSsoServlet reads as the address to return to
	 * after the IdP round trip; the ${originalurl} placeholder is kept literally in this string.
	 */
	public static final String LOGIN_URL = "/plugins/servlet/samlsso?redirectTo=${originalurl}";
	public static final String LOGOUT_URL = "/plugins/servlet/samlsso/logout";
	
	/**
	 * The config that was installed when this wrapper was built; it is set once in the
	 * constructor, receives every call not overridden here, and is what
	 * removeMutableSecurityConfig reinstates.
	 */
	private SecurityConfig originalSecurityConfig;
	/**
	 * Each of these three overrides is null while inactive; null makes the matching getter fall
	 * back to the wrapped config, and areAnyURLsSet is true only while at least one of them is
	 * non-null.
	 */
	private String loginUrl = null;
	private String linkLoginUrl = null;
	private String logoutUrl = null;

	private static final long serialVersionUID = -4326995971603201141L;

	/**
	 * constructor,
	 * Remember the original SecurityConfig
	 * @param originalSecurityConfig
	 */
	public MutableSecurityConfig (SecurityConfig originalSecurityConfig) {
		this.originalSecurityConfig = originalSecurityConfig;
	}
	
	/**
	 * Enabling wraps the current factory config unless it already exposes setLoginURL, so repeated
	 * calls never stack wrappers, and then points both login URLs at the plugin. Disabling clears
	 * both and unwraps only when no URL is left. For example, with logout also redirected,
	 * disabling login leaves logoutUrl set, areURLsActive returns true, and the wrapper stays
	 * until redirectLogoutToPlugin(false).
	 */
	public static void redirectLoginToPlugin(boolean enable) {
		if (enable) {
			logger.warn("Replacing login URLs. This redirects authentication requests to {}", LOGIN_URL);
			if (!isMutableSecurityConfigEnabled()) {
				// if not, create one and set it
				logger.info("Creating MutableSecurityConfig");
				MutableSecurityConfig newConfig = new MutableSecurityConfig(SecurityConfigFactory.getInstance());
				SecurityConfigFactory.setSecurityConfig(newConfig);
			}
			// Setter failures are logged but not returned, so a caller cannot tell whether the
			// override took effect.
			if (!callSetter("setLoginURL", LOGIN_URL)) {
				logger.error("Setting Login URL failed!");
			}
			if (!callSetter("setLinkLoginURL", LOGIN_URL)) {
				logger.error("Setting Link Login URL failed!");
			}
		} else {
			if (isMutableSecurityConfigEnabled()) {
				logger.info("Restoring original login URLs");
				// Null resets each field so the getters fall back to the wrapped config.
				callSetter("setLoginURL", null);
				callSetter("setLinkLoginURL", null);
				if (!areURLsActive()) {
					removeMutableSecurityConfig();
				}
			} else {
				logger.debug("MutablesSecurityConfig is not enabled, nothing to do.");
			}

		}
	}
	
	/**
	 * Mirrors redirectLoginToPlugin for the single logout URL, sharing the same wrapper; disabling
	 * removes the wrapper only if neither login URL is still set.
	 */
	public static void redirectLogoutToPlugin(boolean enable) {
		if (enable) {
			logger.warn("Replacing logout URL. This redirects users to {} or the configured external URL after logging out.", LOGOUT_URL);
			
			if (!isMutableSecurityConfigEnabled()) {
				logger.info("Creating MutableSecurityConfig");
				MutableSecurityConfig newConfig = new MutableSecurityConfig(SecurityConfigFactory.getInstance());
				SecurityConfigFactory.setSecurityConfig(newConfig);
			}
			if (!callSetter("setLogoutURL", LOGOUT_URL)) {
				logger.error("Setting Logout URL failed!");
			}
			
		} else {
			if (isMutableSecurityConfigEnabled()) {
				logger.info("Restoring original logout URL");
				callSetter("setLogoutURL", null);
				if (!areURLsActive()) {
					removeMutableSecurityConfig();
				}
			} else {
				logger.debug("MutablesSecurityConfig is not enabled, nothing to do.");
			}
		}
	}
	
	/**
	 * removes the MutableSecurityConfig and restores the original SecurityConfig
	 */
	public static void removeMutableSecurityConfig() {
		// Null here means the installed config has no getOriginalSecurityConfig method, which is
		// how a config that is not a wrapper is told apart.
		SecurityConfig securityConfig = staticGetOriginalSecurityConfig();
		if (securityConfig != null) {
			logger.debug("Restoring original SecurityConfig");
			SecurityConfigFactory.setSecurityConfig(securityConfig);
		} else {
			logger.debug("This is no MutableSecurityConfig, nothing to restore.");
		}
	}
	
	/**
	 * Looks the setter up by name as a public one-argument String method on the current factory
	 * instance, so it works on any config exposing such a method, not only this class. It returns
	 * false after logging on a missing method or a reflective failure; for
	 * InvocationTargetException, the setter's own exception is what gets logged.
	 */
	private static boolean callSetter(String setterName, String value) {
        Object obj = SecurityConfigFactory.getInstance();
		Class<?> objClass = obj.getClass();
		
		try {
			Method setterMethod = objClass.getMethod(setterName, new Class[] {String.class});
			setterMethod.invoke(obj, value);
			return true;
		} catch (NoSuchMethodException e) {
			logger.error("there is not setter method {}", setterName);
		} catch (IllegalAccessException e) {
			logger.error("IllegalAccessException calling callSetter with {} ", setterName, e);
		} catch (IllegalArgumentException e) {
			logger.error("IllegalArgumentException calling callSetter with {} ", setterName, e);
		} catch (InvocationTargetException e) {
			logger.error("InvocationTargetException calling callSetter with {} ", setterName, e.getCause());
		}
		return false;
	}
	
	
	/**
	 * Reports whether the installed config is a wrapper with any override still set; a config
	 * without areAnyURLsSet counts as having none. Any reflective failure other than a missing
	 * method is rethrown unchecked.
	 */
	private static boolean areURLsActive() {
        Object obj = SecurityConfigFactory.getInstance();
		Class<?> objClass = obj.getClass();
		
		try {
			Method method = objClass.getMethod("areAnyURLsSet");
			// invoke returns a boxed Boolean, which this cast unboxes.
			boolean result = (boolean) method.invoke(obj);
			logger.trace("areAnyURLsSet returned {}", result);
			return result;
		} catch (NoSuchMethodException e) {
			logger.trace("There is no method areAnyURLsSet, returning false");
			return false;
		} catch (Exception e) {
			// This should not happen
			throw new RuntimeException(e);
		}
		
	}
	
	/**
	 * Returns the wrapped config if the installed one is a wrapper, else null; an exception inside
	 * the call or an access error is rethrown as a RuntimeException.
	 */
	private static SecurityConfig staticGetOriginalSecurityConfig() {
        Object obj = SecurityConfigFactory.getInstance();
		Class<?> objClass = obj.getClass();
		
		try {
			Method getOriginalSecrityConfigMethod = objClass.getMethod("getOriginalSecurityConfig");
			SecurityConfig innerSecurityConfig = (SecurityConfig) getOriginalSecrityConfigMethod.invoke(obj); 
			logger.trace("Returning the original SecurityConfig");
			return innerSecurityConfig;
		} catch (NoSuchMethodException e) {
			logger.trace("There is no method getOriginalSecurityConfig, so we are no MutableSecurityConfig and just returning null");
			return null;
		} catch (InvocationTargetException e) {
			logger.error("InvocationTargetException occured readingt original security config", e.getCause());
			throw new RuntimeException(e.getCause());
		} catch (IllegalAccessException e) {
			logger.error("IllegalAccessException occured reading original security config", e.getCause());
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * returns the loginURL of the original SecurityComponent
	 */
	public static String getOriginalLoginURL () {
		// Asks the wrapped config directly, so a plugin override held in loginUrl is never
		// returned here; without a wrapper, the installed config is itself the original one.
		SecurityConfig securityConfig = staticGetOriginalSecurityConfig();
		if (securityConfig != null) {// we are a MutableSecurityConfig, so this is already the original SecurityConfig
			logger.trace("Returning the login URL from the original SecurityConfig");
			return securityConfig.getLoginURL();
		} else {
			logger.trace("There is not MutableSecurityConfig, returing the loginURL from the SecurityConfig-instance");
			return SecurityConfigFactory.getInstance().getLoginURL();
		}
	}

	/**
	 * Only the presence of a public setLoginURL(String) is checked, so any installed config
	 * exposing that method is treated as a wrapper by the static methods here.
	 */
	public static boolean isMutableSecurityConfigEnabled () {
        Object obj = SecurityConfigFactory.getInstance();
		Class<?> objClass = obj.getClass();
		
		try {
			objClass.getMethod("setLoginURL", new Class[] {String.class});
			logger.trace("This is a MutableSecurityConfig, it has the setLoginURL method");
			return true;
		} catch (NoSuchMethodException e) {
			logger.trace("SecurityConfig does not have the setLoginURL method, so this is no MutableSecurityConfig");
			return false;
		}
	}
	

	/**
	 * These setters are reached through callSetter by name; if one is renamed, callSetter logs an
	 * error, returns false and the field keeps its value.
	 */
	public void setLoginURL(String loginUrl) {
		logger.trace("Setting login URL to {}" , loginUrl);
		this.loginUrl = loginUrl;
	}
	
	public void setLinkLoginURL (String linkLoginUrl) {
		logger.trace("Setting link login URL to {}" , linkLoginUrl);
		this.linkLoginUrl = linkLoginUrl;
	}
	
	public void setLogoutURL (String logoutUrl) {
		logger.trace("Setting logout URL to {}", logoutUrl);
		this.logoutUrl = logoutUrl;
	}
	
	/**
	 * Looked up by name in staticGetOriginalSecurityConfig, so it must stay public and keep this
	 * name for unwrapping to work.
	 */
	public SecurityConfig getOriginalSecurityConfig () {
		return originalSecurityConfig;
	}
	
	/**
	 * Called reflectively by areURLsActive to decide whether disabling one redirect may remove the
	 * wrapper.
	 */
	public boolean areAnyURLsSet() {
		return ((loginUrl != null ) || (linkLoginUrl != null) || (logoutUrl != null));
	}
	
	/**
	 * only trace logging
	 */
	@Override
	public String getLoginURL () {
		// Prefers the plugin override; with loginUrl null, the wrapped config's value is returned
		// unchanged.
		logger.trace("getLoginUrl was called with no parameters");
		logger.trace("LoginURL is {}", loginUrl);
		if (loginUrl != null) {
			logger.trace("Returning my login url {}", loginUrl);
			return loginUrl;
		} else {
			logger.trace("Returning original login url " + originalSecurityConfig.getLoginURL());
			return originalSecurityConfig.getLoginURL();
		}
	}

	/**
	 * only trace logging
	 */
	@Override
	public String getLoginURL(boolean forUserRole, boolean forPageCaps) {
		// While an override is set, both flags are ignored and the same URL is returned for every
		// case; only the fallback passes them on to the wrapped config.
		logger.trace("LoginURL is {}", loginUrl);
		if (loginUrl != null) {
			logger.trace("Returning my login url {}, ignoring parameters", loginUrl);
			return loginUrl;
		} else {
			String originalUrl = originalSecurityConfig.getLoginURL(forUserRole, forPageCaps);
			logger.trace("Returning original login url {} for forUserRole/forPageCaps={}", originalUrl, forUserRole + "/" + forPageCaps);
			return originalUrl;
		}
	}
	
	/**
	 * only trace logging
	 */
	@Override
	public String getLinkLoginURL() {
		logger.trace("LinkLoginURL is {}", linkLoginUrl);
		if (linkLoginUrl != null) {
			logger.trace("Returning my link login url {}", linkLoginUrl);
			return linkLoginUrl;
		} else {
			logger.trace("Returning original login url {}", originalSecurityConfig.getLinkLoginURL());
			return originalSecurityConfig.getLinkLoginURL();
		}
	}

	/**
	 * only trace logging
	 */
	@Override
	public String getLogoutURL() {
		// Same fallback rule as the login getters, applied to the logout URL that
		// redirectLogoutToPlugin sets.
		logger.trace("Logout url is {} ",logoutUrl);
		if (logoutUrl != null) {
			logger.trace("Returning my logout url " + logoutUrl);
			return logoutUrl;
		} else {
			logger.trace("Returning original logout url" + originalSecurityConfig.getLogoutURL());
			return originalSecurityConfig.getLogoutURL();
		}
	}

	
	// from here on, everything is delegated to the original SecurityConfig
	@Override
	public List<SecurityService> getServices() {
		return originalSecurityConfig.getServices();
	}

	@Override
	public String getOriginalURLKey() {
		return originalSecurityConfig.getOriginalURLKey();
	}

	@Override
	public Authenticator getAuthenticator() {
		return originalSecurityConfig.getAuthenticator();
	}

	@Override
	public AuthenticationContext getAuthenticationContext() {
		return originalSecurityConfig.getAuthenticationContext();
	}

	@Override
	public SecurityController getController() {
		return originalSecurityConfig.getController();
	}

	@Override
	public RoleMapper getRoleMapper() {
		return originalSecurityConfig.getRoleMapper();
	}

	@Override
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
	 * not part of the SecurityConfig interface, so it is delegated via reflection
	 */
	public String getCookieEncoding() { 
		// getDeclaredMethod finds only methods declared by the wrapped config's exact runtime
		// class, not inherited ones. A missing method, an access failure or an exception from the
		// call is logged and rethrown unchecked, so callers get no fallback value.
		try {
			Class<?> originalConfigClass = originalSecurityConfig.getClass();
			Method methodToInvoke;
			methodToInvoke = originalConfigClass.getDeclaredMethod("getCookieEncoding");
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

	@Override
	public void destroy() {
		// Destroying the wrapper also destroys the wrapped config that it would hand back on
		// unwrapping.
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
