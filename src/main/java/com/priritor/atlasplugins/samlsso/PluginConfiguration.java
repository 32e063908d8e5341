/*
 * Reads and writes the plugin's SSO settings in the global SAL plugin settings store, each under
 * Defaults.SETTINGS_BASE plus a short key. Booleans are stored as the presence of a value, strings
 * are removed when null or empty, and several getters substitute a value from Defaults when
 * nothing is stored. The setters are protected and are called from the nested ConfigTransfer,
 * which copies the whole configuration into a flat bean with transferFrom and writes it back with
 * transferTo. After a write, transferTo notifies the registered listeners once. License state
 * comes from the LicenseChecker passed to the constructor.
 */
package com.priritor.atlasplugins.samlsso;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;

import java.lang.reflect.Field;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.opensaml.xml.security.x509.X509Util;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginConfiguration{
	private static final Logger logger = LoggerFactory.getLogger(PluginConfiguration.class);

	/**
	 * Global settings rather than per-project ones; every get and set below goes through this
	 * store with the SETTINGS_BASE prefix.
	 */
	private final PluginSettings pluginSettings;

	private final LicenseChecker licenseChecker;

	/**
	 * Notified by fireConfigurationUpdated after transferTo writes a full configuration;
	 * addListener keeps duplicates out.
	 */
	private final Collection<PluginConfigurationListener> configurationListeners;

    /**
     * Only the settings factory and the license checker are kept. Both fields must be assigned
     * before the closing toString call, because that call reads every setting and asks
     * licenseChecker for the license state.
     */
    public PluginConfiguration(UserManager userManager, PluginSettingsFactory pluginSettingsFactory, TransactionTemplate transactionTemplate, LicenseChecker licenseChecker) {
    	logger.debug("Constructing PluginConfiguration");
		pluginSettings = pluginSettingsFactory.createGlobalSettings();
		this.licenseChecker = licenseChecker;

		configurationListeners=new ArrayList<PluginConfigurationListener>();
		logger.info(toString());
	}

	/**
	 * The stored key is setLoginUrl, not the method's name. Keys are persisted, so renaming one
	 * makes existing values unreadable.
	 */
	public boolean isOverrideLoginUrl() {
		return getBoolean("setLoginUrl");
	}

	protected void setOverrideLoginUrl(boolean overrideLoginURL) {
		set("setLoginUrl",overrideLoginURL);
	}

	public boolean isOverrideLogoutUrl() {
		return getBoolean("overrideLogOutURL");
	}

	protected void setOverrideLogoutUrl(boolean overrideLogOutURL) {
		set("overrideLogOutURL",overrideLogOutURL);
	}

	public boolean isRedirectDashboardUrl() {
		return getBoolean("redirectDashboardURL");
	}

	protected void setRedirectDashboardUrl(boolean redirectDashboardURL) {
		set("redirectDashboardURL",redirectDashboardURL);
	}

	public boolean isEnableUserForLogin() {
		return getBoolean("enableUserForLogin");
	}

	protected void setEnableUserForLogin(boolean enable) {
		set("enableUserForLogin",enable);
	}

	public boolean isRedirectWithPOST() {
		return getBoolean("redirectWithPOST");
	}

	protected void setRedirectWithPOST(boolean redirectWithPOST) {
		set("redirectWithPOST",redirectWithPOST);
	}

	public boolean isRedirectServiceDeskLogin() {
		return getBoolean("redirectServiceDeskLogin");
	}

	protected void setRedirectServiceDeskLogin(boolean redirectServiceDeskLogin) {
		set("redirectServiceDeskLogin",redirectServiceDeskLogin);
	}

	
	public boolean isOmitRequestedAuthnContext() {
		return getBoolean("omitRequestedAuthnContext");
	}

	protected void setOmitRequestedAuthnContext(boolean omitRequestedAuthnContext) {
		set("omitRequestedAuthnContext",omitRequestedAuthnContext);
	}
	
	public String getLogoutUrl() {
		return getString("logoutUrl");
	}

	/**
	 * A null value, an empty value, or the built-in logout path all clear the key. For example,
	 * passing /plugins/servlet/samlsso/logout leaves isCustomLogoutUrl false.
	 */
	protected void setLogoutUrl(String logoutUrl) {
		if (logoutUrl==null || logoutUrl.isEmpty() || logoutUrl.equals(Defaults.SSO_LOGOUT_URL)){
			clear("logoutUrl");
		} else {
			set("logoutUrl", logoutUrl);
		}
	}

	/**
	 * True only when setLogoutUrl stored a value other than the built-in logout path.
	 */
	public boolean isCustomLogoutUrl() {
		return getLogoutUrl()!=null;
	}

	public String getIdpUrl() {
		return getString("idpUrl");
	}

	protected void setIdpUrl(String idpUrl) {
		set("idpUrl", idpUrl);
	}

	/**
	 * The string setter clears empty values, so an unset URL and a blanked URL both yield /.
	 */
	public String getDefaultRedirectUrl(){
		String ret = getString("defaultRedirectUrl");
		if (ret==null){
			logger.debug("default redirect URL is not set, using {}",Defaults.DEFAULT_REDIRECT_URL);
			return Defaults.DEFAULT_REDIRECT_URL;
		} else {
			return ret;
		}
	}

	protected void setDefaultRedirectUrl(String defaultRedirectUrl){
		set("defaultRedirectUrl",defaultRedirectUrl);
	}

	public String getRelayStateParameterName(){
		String ret = getString("relayStateParameterName");
		if (ret==null){
			logger.debug("Relay state parameter name is not set, returning default {}",Defaults.DEFAULT_RELAYSTATE_PARAMETER);
			return Defaults.DEFAULT_RELAYSTATE_PARAMETER;
		} else {
			return ret;
		}
	}

	protected void setRelayStateParameterName(String relayStateParameterName){
		set("relayStateParameterName",relayStateParameterName);
	}

	public String getUseridTransformationRegex() {
		return getString("useridTransformationRegex");
	}

	protected void setUseridTransformationRegex(String useridTransformationRegex) {
		set("useridTransformationRegex",useridTransformationRegex);
	}

	public String getUseridTransformationReplacement() {
		return getString("useridTransformationReplacement");
	}

	protected void setUseridTransformationReplacement(String useridTransformationReplacement) {
		set("useridTransformationReplacement",useridTransformationReplacement);
	}

	public String getGroupsToAddUserTo() {
		return getString("groupsToAddUserTo");
	}

	protected void setGroupsToAddUserTo(String groupsToAddUserTo) {
		set("groupsToAddUserTo",groupsToAddUserTo);
	}

	/**
	 * Splits the raw setting; when the setting is unset the value is null, which gives an empty
	 * list.
	 */
	public List<String> getGroupsToAddUserToList(){
		return splitString(getGroupsToAddUserTo());
	}
	
	public String getNonSsoUserAgents() {
		String ret = getString("nonSsoUserAgents");
		if (ret==null){
			return Defaults.NON_SSO_USER_AGENTS;
		} else {
			return ret;
		}
	}

	protected void setNonSsoUserAgents(String nonSsoUserAgents) {
		set("nonSsoUserAgents",nonSsoUserAgents);
	}

	public List<String> getNonSsoUserAgentsList(){
		return splitString(getNonSsoUserAgents());
	}

	public String getNonSsoDestinations() {
		String ret = getString("nonSsoDestinations");
		if (ret==null){
			return Defaults.NON_SSO_DESTINATIONS;
		} else {
			return ret;
		}
	}

	protected void setNonSsoDestinations(String nonSsoDestination) {
		set("nonSsoDestinations",nonSsoDestination);
	}

	public List<String> getNonSsoDestinationsList(){
		return splitString(getNonSsoDestinations());
	}

	/**
	 * A null input gives an immutable empty list; any other input gives a new mutable ArrayList.
	 * String.split keeps inner empty entries, drops trailing ones and trims nothing. For example,
	 * a,,b gives [a, , b], a,b, gives [a, b], and a, b gives a second entry with a leading space.
	 */
	protected List<String> splitString(String string){
		List<String> ret;
		if(string==null){
			ret=Collections.emptyList();
		} else {
			ret = new ArrayList<String>();
			String[] splitted = string.split(Defaults.LIST_SEPARATOR);
			for (int i = 0; i < splitted.length; i++) {
				ret.add(splitted[i]);
			}
		}
		return ret;
	}

	public String getLicenseString() {
		return getString("licenseString");
	}

	protected void setLicenseString(String licenseString) {
		set("licenseString", licenseString);
	}

	/**
	 * Returns null when no license checker was supplied; otherwise the checker validates the
	 * stored license string.
	 */
	public String getLicenseMessage() {
		if(licenseChecker==null){
			return null;
		} else {
			return licenseChecker.checkOwnLicense(getLicenseString()).getMessage();
		}
	}

	/**
	 * Reports false instead of failing when no checker exists. Unlike getLicenseMessage, it calls
	 * checkLicense without passing the stored string.
	 */
	public boolean isLicensed(){
		if(licenseChecker==null){
			return false;
		} else {
			return licenseChecker.checkLicense().isLicensed();
		}
	}

	/**
	 * A stored template replaces the default wholesale. The setter clears null or empty input, so
	 * a blank template falls back to Defaults.
	 */
	public String getErrorPageTemplate(){
		String template = getString("errorPageTemplate");
		if (template==null){
			return Defaults.DEFAULT_ERRORPAGETEMPLATE;
		} else {
			return template;
		} 
	}

	protected void setErrorPageTemplate(String errorPageTemplate){
		if (errorPageTemplate==null || errorPageTemplate.isEmpty()){
			clear("errorPageTemplate");
		} else {
			set("errorPageTemplate",errorPageTemplate);
		}
	}

	public String getLoggedOutPageTemplate(){
		String template = getString("loggedOutPageTemplate");
		if (template==null){
			return Defaults.DEFAULT_LOGGEDOUTPAGETEMPLATE;
		} else {
			return template;
		}
	}

	protected void setLoggedOutPageTemplate(String loggedOutPageTemplate){
		if (loggedOutPageTemplate==null || loggedOutPageTemplate.isEmpty()){
			clear("loggedOutPageTemplate");
		} else {
			set("loggedOutPageTemplate",loggedOutPageTemplate);
		}
	}

	/**
	 * Blank or whitespace-only input clears the certificate. Otherwise the trimmed text is decoded
	 * first and stored only if it yields a certificate. An empty decode result makes next() throw,
	 * and like any decode error this is caught, so the previous value stays.
	 */
	protected void setBase64encodedCertificate(String base64encodedCertificate) {
		if (base64encodedCertificate==null || base64encodedCertificate.trim().isEmpty()){
			clear("base64encodedCertificate");
		} else {
			base64encodedCertificate=base64encodedCertificate.trim();
			try {
				Collection<X509Certificate> certs = X509Util.decodeCertificate(base64encodedCertificate.getBytes());
				X509Certificate certificate=certs.iterator().next();
				if (certificate != null){
					set("base64encodedCertificate",base64encodedCertificate);
				}
			} catch (Exception e) {
				// Keep the existing certificate
				logger.error("Decoding certificate failed, keeping existing value", e);
			}
		}
	}

	public String getBase64encodedCertificate() {
		return getString("base64encodedCertificate");
	}

	/**
	 * Always returns display text: a notice when nothing is set, the toString of the first decoded
	 * certificate, or a failure notice.
	 */
	public String getReadableCertificate(){
		String encoded = getBase64encodedCertificate();
		if (encoded==null){
			return "No Certificate set";
		}
		try{
			Collection<X509Certificate> certs = X509Util.decodeCertificate(encoded.getBytes());
			X509Certificate certificate=certs.iterator().next();
			return certificate.toString();
		} catch (Exception e) {
			logger.error("Decoding certificate failed",e);
			return "Decoding cetificate failed";
		}
	}

	private void clear(String key) {
		pluginSettings.remove(Defaults.SETTINGS_BASE + key);
	}

	/**
	 * Booleans are stored by presence: true writes YES and false removes the key, so an unset key
	 * reads as false.
	 */
	private void set(String key, boolean value){
		if(value){
			pluginSettings.put(Defaults.SETTINGS_BASE+key,"YES");
		} else {
			pluginSettings.remove(Defaults.SETTINGS_BASE+key);
		}
	}

	/**
	 * Any stored value counts as true, not only YES.
	 */
	private boolean getBoolean(String key){
		return pluginSettings.get(Defaults.SETTINGS_BASE+key) != null;
	}

	/**
	 * Null or empty input removes the key, so keys written here never read back as an empty
	 * string.
	 */
	private void set(String key, String value){
		if (value==null || value.isEmpty()){
			clear(key);
		} else {
			pluginSettings.put(Defaults.SETTINGS_BASE + key, value);
		}
	}

	/**
	 * Returns null when the key is unset; callers substitute a default where they have one.
	 */
	private String getString(String key){
		return (String) pluginSettings.get(Defaults.SETTINGS_BASE + key);
	}

	/**
	 * contains relies on the listener's equals, so an equal listener is registered only once.
	 */
	public void addListener(PluginConfigurationListener listener){
		if (!configurationListeners.contains(listener)){
			configurationListeners.add(listener);
			logger.debug("Added ConfigurationListener");
		} else {
			logger.debug("ConfigurationListener is already registered, skipping.");
		}
		logger.debug("{} ConfigurationListeners are registered",configurationListeners.size());
	}

	public void removeListener(PluginConfigurationListener listener){
		configurationListeners.remove(listener);
	}

	/**
	 * Called only from ConfigTransfer.transferTo, once, after all setters have run, so listeners
	 * see the complete new configuration.
	 */
	private void fireConfigurationUpdated(){
		for (Iterator<PluginConfigurationListener> iterator = configurationListeners.iterator(); iterator.hasNext();) {
			PluginConfigurationListener listener = iterator.next();
			listener.configurationUpdated();
		}
	}

	/**
	 * Builds a fresh ConfigTransfer snapshot each time, so every call reads the whole store and
	 * queries the license checker.
	 */
	public String toString(){
		ConfigTransfer configTransfer = new ConfigTransfer();
		configTransfer.transferFrom(this);
		return configTransfer.toString();
	}

	/**
	 * Flat bean for moving the whole configuration as XML or JSON. Fields are bound directly, and
	 * unknown JSON properties are ignored. transferFrom fills readableCertificate, licenseMessage
	 * and licensed, but transferTo does not write them back.
	 */
	@XmlRootElement
	@XmlAccessorType(XmlAccessType.FIELD)
	@JsonIgnoreProperties(ignoreUnknown=true)
	public final static class ConfigTransfer{

		@XmlTransient
		private final static Logger logger = LoggerFactory.getLogger(ConfigTransfer.class);

		public String idpUrl;
		public String defaultRedirectUrl;
		public boolean overrideLoginUrl;
		public boolean overrideLogoutUrl;
		public String logoutUrl;
		public boolean omitRequestedAuthnContext;
		public boolean enableUserForLogin;
		public boolean redirectWithPOST;
		public String relayStateParameterName;
		public String jiraGroups;
		public String licenseString;
		public String useridTransformationRegex;
		public String useridTransformationReplacement;
		public String errorPageTemplate;
		public String loggedOutPageTemplate;
		public String groupsToAddUserTo;
		public String nonSsoDestinations;
		public String nonSsoUserAgents;
		public boolean redirectServiceDeskLogin;
		public boolean redirectDashboardUrl;
		public String base64encodedCertificate;
		public String readableCertificate;
		public String licenseMessage;
		public boolean licensed;

		/**
		 * Reads through the public getters, so unset templates, the redirect URL, the relay state
		 * name and the non-SSO lists arrive as their defaults. Writing such a transfer back with
		 * transferTo stores those defaults as explicit values, except the built-in logout path,
		 * which setLogoutUrl clears.
		 */
		public void transferFrom(PluginConfiguration pluginConfiguration){
			defaultRedirectUrl=pluginConfiguration.getDefaultRedirectUrl();
			errorPageTemplate=pluginConfiguration.getErrorPageTemplate();
			loggedOutPageTemplate=pluginConfiguration.getLoggedOutPageTemplate();
			groupsToAddUserTo=pluginConfiguration.getGroupsToAddUserTo();
			nonSsoDestinations=pluginConfiguration.getNonSsoDestinations();
			nonSsoUserAgents=pluginConfiguration.getNonSsoUserAgents();
			idpUrl = pluginConfiguration.getIdpUrl();
			licenseString = pluginConfiguration.getLicenseString();
			logoutUrl = pluginConfiguration.getLogoutUrl();
			relayStateParameterName = pluginConfiguration.getRelayStateParameterName();
			useridTransformationRegex = pluginConfiguration.getUseridTransformationRegex();
			useridTransformationReplacement = pluginConfiguration.getUseridTransformationReplacement();
			enableUserForLogin = pluginConfiguration.isEnableUserForLogin();
			omitRequestedAuthnContext = pluginConfiguration.isOmitRequestedAuthnContext();
			overrideLoginUrl = pluginConfiguration.isOverrideLoginUrl();
			overrideLogoutUrl = pluginConfiguration.isOverrideLogoutUrl();
			redirectDashboardUrl = pluginConfiguration.isRedirectDashboardUrl();
			redirectServiceDeskLogin = pluginConfiguration.isRedirectServiceDeskLogin();
			redirectWithPOST = pluginConfiguration.isRedirectWithPOST();
			base64encodedCertificate = pluginConfiguration.getBase64encodedCertificate();
			readableCertificate = pluginConfiguration.getReadableCertificate();
			licenseMessage = pluginConfiguration.getLicenseMessage();
			licensed = pluginConfiguration.isLicensed();
		}

		/**
		 * Writes each field through the protected setters, which clear keys for null or empty
		 * strings and for false booleans. The certificate is written last before the notification,
		 * so if it fails to decode the old certificate stays while the other fields are already
		 * written. Listeners are notified once at the end.
		 */
		public void transferTo(PluginConfiguration pluginConfiguration){
			pluginConfiguration.setDefaultRedirectUrl(defaultRedirectUrl);
			pluginConfiguration.setErrorPageTemplate(errorPageTemplate);
			pluginConfiguration.setLoggedOutPageTemplate(loggedOutPageTemplate);
			pluginConfiguration.setGroupsToAddUserTo(groupsToAddUserTo);
			pluginConfiguration.setNonSsoDestinations(nonSsoDestinations);
			pluginConfiguration.setNonSsoUserAgents(nonSsoUserAgents);
			pluginConfiguration.setIdpUrl(idpUrl);
			pluginConfiguration.setLicenseString(licenseString);
			pluginConfiguration.setLogoutUrl(logoutUrl);
			pluginConfiguration.setRelayStateParameterName(relayStateParameterName);
			pluginConfiguration.setUseridTransformationRegex(useridTransformationRegex);
			pluginConfiguration.setUseridTransformationReplacement(useridTransformationReplacement);
			pluginConfiguration.setEnableUserForLogin(enableUserForLogin);
			pluginConfiguration.setOmitRequestedAuthnContext(omitRequestedAuthnContext);
			pluginConfiguration.setOverrideLoginUrl(overrideLoginUrl);
			pluginConfiguration.setOverrideLogoutUrl(overrideLogoutUrl);
			pluginConfiguration.setRedirectDashboardUrl(redirectDashboardUrl);
			pluginConfiguration.setRedirectServiceDeskLogin(redirectServiceDeskLogin);
			pluginConfiguration.setRedirectWithPOST(redirectWithPOST);
			pluginConfiguration.setBase64encodedCertificate(base64encodedCertificate);
			pluginConfiguration.fireConfigurationUpdated();
		}

		/**
		 * Lists the public fields by reflection, so new public fields appear automatically; the
		 * JDK does not fix the order getFields returns. A field that cannot be read prints its
		 * error instead of stopping the dump.
		 */
		public String toString(){
			Field[] fields = getClass().getFields();
			StringBuffer ret = new StringBuffer();
			ret.append("====== Configuration =======\n");
			for(int i=0;i<fields.length;i++){
				ret.append(fields[i].getName());
				ret.append(": ");
				try{
					ret.append(fields[i].get(this));
				} catch (Exception e){
					ret.append("Failed: "+e.getMessage());
				}
				ret.append("\n");
			}
			ret.append("============================");
			return ret.toString();
		}

		/**
		 * Overloads Object.equals rather than overriding it, so it runs only when the argument's
		 * static type is ConfigTransfer. It compares every public field, including the derived
		 * certificate text and license state. Two nulls count as equal, and booleans are compared
		 * as boxed values.
		 */
		public boolean equals(ConfigTransfer other){
			if (other == null){
				return false;
			}
			Field[] fields = getClass().getFields();
			for(int i=0;i<fields.length;i++){
				try{
					Object thisField = fields[i].get(this);
					Object otherField = fields[i].get(other);
					if (thisField==null && otherField!=null){
						return false;
					}
					if (thisField!=null && otherField==null){
						return false;
					}
					if (thisField!=null && otherField!=null){
						if(!thisField.equals(otherField)){
							return false;
						}
					}
				} catch(Exception e){
					logger.error("Reading field"+fields[i]+"failed: ",e);
					return false;
				}
			}
			return true;
		}
	}
}
