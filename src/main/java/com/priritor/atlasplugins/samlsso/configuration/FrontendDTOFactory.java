/*
 * Builds the FrontendDTO for the configuration page. It takes configuration data, by default the
 * stored data, and adds read-only mode, license status and validation. It fills every selection
 * list from enum constants and injected services, overrides several defaults and records which
 * authenticator is in use. The class is abstract, so a subclass supplies the wiring;
 * getForceSsoURLs and getNonSsoUrls are the methods it can override. Each call returns a new DTO,
 * so only the injected services are shared between calls.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import de.priritor.commons.license.LicenseChecker;
import com.priritor.atlasplugins.samlsso.ReadOnlyModeDetector;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.configuration.validation.ConfigurationDataValidator;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticationAttribute;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorDetector;
import com.priritor.atlasplugins.samlsso.userauth.DirectoryAdapter;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.SAMLWrapperIdpConfiguration;
import com.priritor.samlwrapper.api.metadata.Contact;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public abstract class FrontendDTOFactory {


	private final LicenseChecker licenseChecker;
	private final ConfigurationDataValidator configurationDataValidator;
	private final PluginConfiguration pluginConfiguration;
	private final DirectoryAdapter directoryAdapter;
	private final ReadOnlyModeDetector readOnlyModeDetector;
	private final AuthenticatorDetector authenticatorDetector;


	public FrontendDTOFactory(LicenseChecker licenseChecker, ConfigurationDataValidator configurationDataValidator,
	                          PluginConfiguration pluginConfiguration, DirectoryAdapter directoryAdapter,
	                          ReadOnlyModeDetector readOnlyModeDetector, AuthenticatorDetector authenticatorDetector) {
		this.licenseChecker               = licenseChecker;
		this.configurationDataValidator   = configurationDataValidator;
		this.pluginConfiguration          = pluginConfiguration;
		this.directoryAdapter             = directoryAdapter;
		this.readOnlyModeDetector         = readOnlyModeDetector;
		this.authenticatorDetector        = authenticatorDetector;
	}


	/**
	 * Uses whatever the plugin configuration holds now; the overload throws if that is null.
	 */
	public FrontendDTO create() {
		return create(pluginConfiguration.getConfigurationData());
	}

	public FrontendDTO create(ConfigurationData configurationData) {
		// Fails at once with a message, before any service is called or a DTO is built.
		if (configurationData == null) { throw new NullPointerException("ConfigurationData cannot be null"); }
		FrontendDTO dto = new FrontendDTO();
		dto.readOnlyMode               = readOnlyModeDetector.isReadOnlyMode();
		dto.config                     = configurationData;
		dto.licenseStatus              = licenseChecker.checkLicense().asMap();
		// Validation runs on the data passed in, so a caller showing unsaved data sees errors for
		// that data and not for the stored configuration.
		dto.validation                 = configurationDataValidator.validate(configurationData, null);

		// selections lists

		Map<String, String> authenticationAttributeList = new HashMap<>();
		// Each constant's name serves as both key and value; constants A and B give the map {A=A,
		// B=B}. A HashMap keeps no particular order.
		for(AuthenticationAttribute authenticationAttribute: AuthenticationAttribute.values()){
			authenticationAttributeList.put(authenticationAttribute.name(), authenticationAttribute.name());
		}
		dto.selectionLists.authenticationAttributeList = authenticationAttributeList;


		Map<String, String> bindingList = new HashMap<>();
		for (SAMLWrapper.Binding binding : SAMLWrapper.Binding.values()) {
			bindingList.put(binding.name(), binding.name());
		}
		dto.selectionLists.bindingList = bindingList;


		Map<String, String> logoutBindingList = new HashMap<>();
		for (IdpConfiguration.LogoutBinding binding : IdpConfiguration.LogoutBinding.values()) {
			logoutBindingList.put(binding.name(), binding.name());
		}
		dto.selectionLists.logoutBindingList = logoutBindingList;

		Map<String, String> nameIdFormatList = new HashMap<>();
		for (SAMLWrapper.NameIdFormat format: SAMLWrapper.NameIdFormat.values()) {
			nameIdFormatList.put(format.name(), format.name());
		}
		dto.selectionLists.nameIdFormatList = nameIdFormatList;


		Map<String, String> contactTypeList = new HashMap<>();
		for (Contact.Type type  : Contact.Type.values()) {
			contactTypeList.put(type.name(), type.name());
		}
		dto.selectionLists.contactTypes = contactTypeList;


		Map<String, String> idpSelectionMethods = new HashMap<>();
		for (PluginConfiguration.IdpSelectionMethod type : PluginConfiguration.IdpSelectionMethod.values()) {
			// The display text is the key here, so two constants with the same display text would
			// leave only the one visited last.
			idpSelectionMethods.put(type.getDisplay(), type.name());
		}
		dto.selectionLists.idpSelectionMethods = idpSelectionMethods;


		Map<String, String> overrideLoggedOutUrlMethods = new HashMap<>();
		for (PluginConfiguration.OverrideLoggedOutUrlMethod type : PluginConfiguration.OverrideLoggedOutUrlMethod.values()) {
			overrideLoggedOutUrlMethods.put(type.getDisplay(), type.name());
		}
		dto.selectionLists.overrideLoggedOutUrlMethods = overrideLoggedOutUrlMethods;

		// Only writable directories are offered.
		dto.selectionLists.directoryList = pluginConfiguration.getWritableDirectories();
		dto.selectionLists.groupNames = directoryAdapter.getGroupNames();
		dto.selectionLists.additionalAttributeNames = getAdditionalAttributeNames();
		// Presized to the number of constants; the loop adds names in the order values() returns
		// them.
		dto.selectionLists.authenticationTrackerStatuses = new ArrayList<>(AuthenticationTracker.Status.values().length);
		for (AuthenticationTracker.Status status : AuthenticationTracker.Status.values()) {
			dto.selectionLists.authenticationTrackerStatuses.add(status.name());
		}
		dto.selectionLists.authenticationTrackerSamlStatuses = new ArrayList<>(SAMLAuthenticationTracker.SamlStatus.values().length);
		for (SAMLAuthenticationTracker.SamlStatus status : SAMLAuthenticationTracker.SamlStatus.values()) {
			dto.selectionLists.authenticationTrackerSamlStatuses.add(status.name());
		}
		// Same pattern as above, without presizing.
		dto.selectionLists.authnContextComparisonTypes = new ArrayList<>();
		for (SAMLWrapperIdpConfiguration.AuthnContextComparisonType value : SAMLWrapperIdpConfiguration.AuthnContextComparisonType.values()) {
			dto.selectionLists.authnContextComparisonTypes.add(value.name());
		}

		// defaults

		dto.defaults.defaultIdpConfiguration = pluginConfiguration.getDefaultIdpConfiguration();
		dto.defaults.forceSsoURLs            = getForceSsoURLs();
		dto.defaults.nonSsoUrls              = getNonSsoUrls();
		dto.defaults.entityId                = pluginConfiguration.getDefaultEntityId();

		// The authenticator flags and class come from the detector at call time, so each new DTO
		// reflects the current setup.
		dto.denyPasswordAuthenticator = authenticatorDetector.isDenyPasswordAuthenticator();
		dto.crowdAuthenticator        = authenticatorDetector.isCrowdAuthenticator();
		dto.authenticatorClass        = authenticatorDetector.getAuthenticatorClass();


		return dto;
	}

	/**
	 * Returns a new empty, mutable list on each call; a subclass can override it to supply URLs.
	 */
	protected List<String> getForceSsoURLs() {
		return new ArrayList<>();
	}

	@SuppressWarnings("WeakerAccess")
	public List<String> getNonSsoUrls() {
		// Built from the fixed string through Utils.splitString; create() puts it in place of the
		// empty nonSsoUrls initializer.
		return Utils.splitString("/plugins/servlet/applinks,applicationlinks");
	}

	/**
	 * Fixed attribute names, returned in insertion order as a new list on each call.
	 */
	private List<String> getAdditionalAttributeNames() {
		List<String> ret = new ArrayList<>();
		ret.add("department");
		ret.add("sonstwas");
		return ret;
	}

}
