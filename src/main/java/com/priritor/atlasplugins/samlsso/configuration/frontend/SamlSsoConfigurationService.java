/*
 * Serves the sysadmin configuration UI of the SSO plugin: it reads, validates and stores the
 * running ConfigurationData and assembles everything the frontend needs to render and edit it.
 * getFrontendDTO is the main path: it loads the current configuration, validates it, and bundles
 * it with backend facts, selection lists, default values and the initial client-side state into
 * one DTO. Reads and writes all go through the running configuration held by samlSsoService, so
 * what update stores is exactly what getConfiguration and later DTOs return. Support and analytics
 * requests are answered by collecting trackers, a de-defaulted and sanitized configuration, and
 * data from helper services.
 */
package com.priritor.atlasplugins.samlsso.configuration.frontend;

import com.atlassian.sal.api.user.UserProfile;
import com.priritor.atlasplugins.samlsso.Defaults;
import com.priritor.atlasplugins.samlsso.Platform7Util;
import com.priritor.atlasplugins.samlsso.ReadOnlyModeDetector;
import com.priritor.atlasplugins.samlsso.ResourceLoader;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.configuration.AnalyticsProvider;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationDataSanitizer;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationDefaultSetter;
import com.priritor.atlasplugins.samlsso.configuration.IdPType;
import com.priritor.atlasplugins.samlsso.configuration.ProtocolType;
import com.priritor.atlasplugins.samlsso.configuration.validation.ConfigurationDataValidator;
import com.priritor.atlasplugins.samlsso.oidcandoauth.oauth2.OAuth2SpecificHelpers;
import com.priritor.atlasplugins.samlsso.oidcandoauth.oidc.OidcSpecificHelpers;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorDetector;
import com.priritor.samlwrapper.api.PluginProperties;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.SAMLWrapperConfiguration;
import com.priritor.samlwrapper.api.SAMLWrapperIdpConfiguration;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTrackerRepository;

import de.priritor.atlascompat.api.AtlasCompatApiFactory;
import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.atlasuser.impl.CrowdApiDirectoryAdapter;
import de.priritor.commons.license.LicenseChecker;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.reconfigure.LabelValue;
import de.priritor.reconfigure.OptionGroup;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.reconfigure.api.ConfigurationLoadFailedException;
import de.priritor.reconfigure.api.ConfigurationSaveFailedException;
import de.priritor.reconfigure.api.ConfigurationService;
import de.priritor.reconfigure.api.FrontendDTO;
import de.priritor.reconfigure.frontenddefinition.DynamicFragmentProvider;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.Target;
import de.priritor.retransform.frontend.AttributeMappingOptionProvider;
import de.priritor.usersync.api.ConnectorSupportInformation;
import de.priritor.usersync.api.SupportInformationGenerator;
import de.priritor.usersync.api.UserSyncService;
import de.priritor.usersync.frontend.UserSyncFrontendService;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class SamlSsoConfigurationService implements ConfigurationService<ConfigurationData> {

    private final SamlSsoService samlSsoService;
    private final LicenseChecker licenseChecker;
    private final ConfigurationDataValidator configurationDataValidator;
    private final ReadOnlyModeDetector readOnlyModeDetector;
    private final AuthenticatorDetector authenticatorDetector;
    private final UserSyncService userSyncService;
    private final DirectoryAdapter directoryAdapter;
    private final AttributeMappingOptionProvider attributeMappingOptionProvider;
    private final AttributeMappingTemplateProviderForMoreProtocols attributeMappingTemplateProvider;
    private final UserSyncFrontendService userSyncFrontendService;


    /**
     * Both the display name and the id of the placeholder connector are "None", so
     * createConnectorList adds an entry whose key and value are identical.
     */
    public static final String NONE_CONNECTOR_NAME = "None";
    public static final String NONE_CONNECTOR_UID = "None";

    /**
     * Tracker status values offered as the default selection for the tracker table's status filter
     * (published under defaults, while the frontend state starts with that filter set to null).
     */
    private static final List<String> statusFilter = Arrays.asList(
            "NEW", "IN_PROGRESS", "LOGGED_IN", "LOGGED_OUT", "SESSION_PRESENT", "LOGIN_PAGE", "FAILED", "ERROR");
    /**
     * Same role as statusFilter, but for the SAML-specific tracker statuses shown under the
     * samlStatusFilter key.
     */
    private static final List<String> samlStatusFilter = Arrays.asList(
            "NEW", "CREATED_REQUEST", "SENT_REQUEST", "RECEIVED_RESPONSE", "PROCESSED_RESPONSE", "ERROR");

    private final AuthenticationTrackerRepository authenticationTrackerRepository;
    private final SupportInformationGenerator supportInformationGenerator;
    private final ConfigurationDefaultSetter configurationDefaultSetter;
    private final ConfigurationDataSanitizer configurationDataSanitizer;
    private final CrowdApiDirectoryAdapter crowdApiDirectoryAdapter;
    private final AnalyticsProvider analyticsProvider;
    private final AtlasCompatApiFactory atlasCompatApiFactory;
    private final Platform7Util platform7Util;


    /**
     * Instantiate a new instance of SamlSsoConfigurationService.
     */
    @Inject
    public SamlSsoConfigurationService(
            SamlSsoService samlSsoService,
            LicenseChecker licenseChecker,
            ConfigurationDataValidator configurationDataValidator,
            ReadOnlyModeDetector readOnlyModeDetector,
            AuthenticatorDetector authenticatorDetector,
            UserSyncService userSyncService,
            UserSyncFrontendService userSyncFrontendService,
            DirectoryAdapter directoryAdapter,
            AttributeMappingOptionProvider attributeMappingOptionProvider,
            AttributeMappingTemplateProviderForMoreProtocols attributeMappingTemplateProvider,
            AuthenticationTrackerRepository authenticationTrackerRepository,
            SupportInformationGenerator supportInformationGenerator,
            ConfigurationDefaultSetter configurationDefaultSetter,
            ConfigurationDataSanitizer configurationDataSanitizer,
            CrowdApiDirectoryAdapter crowdApiDirectoryAdapter,
            AnalyticsProvider analyticsProvider,
            AtlasCompatApiFactory atlasCompatApiFactory,
            Platform7Util platform7Util

    ) {
        this.samlSsoService = samlSsoService;
        this.licenseChecker = licenseChecker;
        this.configurationDataValidator = configurationDataValidator;
        this.readOnlyModeDetector = readOnlyModeDetector;
        this.authenticatorDetector = authenticatorDetector;
        this.userSyncService = userSyncService;
        this.userSyncFrontendService = userSyncFrontendService;
        this.directoryAdapter = directoryAdapter;
        this.attributeMappingOptionProvider = attributeMappingOptionProvider;
        this.attributeMappingTemplateProvider = attributeMappingTemplateProvider;
        this.authenticationTrackerRepository = authenticationTrackerRepository;
        this.supportInformationGenerator = supportInformationGenerator;
        this.configurationDefaultSetter = configurationDefaultSetter;
        this.configurationDataSanitizer = configurationDataSanitizer;
        this.crowdApiDirectoryAdapter = crowdApiDirectoryAdapter;
        this.analyticsProvider = analyticsProvider;
        this.atlasCompatApiFactory = atlasCompatApiFactory;
        this.platform7Util = platform7Util;
    }


    @Override
    public String getPluginFamily() {
        return "samlsso";
    }

    @Override
    public Predicate<UserProfile> getRequiredPrivilege(PrivilegeChecker.PrivilegeFactory privilegeFactory, PrivilegeChecker.AccessMode accessMode, String uipath) {
        return privilegeFactory.isSysadmin();
    }

    /**
     * Groups the given IdP types into one option group per deployment. Groups follow the order in
     * which each deployment first appears in idps, while the options inside a group follow the
     * enum's declaration order, because they are re-read from IdPType.values() and filtered by
     * membership. Duplicates in idps therefore yield neither duplicate groups nor duplicate
     * options; an empty list yields no groups.
     */
    private List<OptionGroup<String>> buildIdpListForFrontend(List<IdPType> idps) {
        List<OptionGroup<String>> ret = new ArrayList<>();
        idps.stream().map(IdPType::deployment)
                .distinct()
                .forEach(deployment -> {
                    List<LabelValue<String>> options = Arrays.stream(IdPType.values())
                            .filter(idps::contains)
                            .filter(idpType -> idpType.deployment() == deployment)
                            .map(idpType -> new LabelValue<>(idpType.label(), idpType.name()))
                            .collect(Collectors.toList());
                    // Each group is labelled with the deployment label, and each option pairs the
                    // type's label with its enum name, which is the value the frontend sends back.
                    ret.add(new OptionGroup<>(deployment.label(), options));
                });
        return ret;
    }

    private List<OptionGroup<String>> createIdPTypeList() {
        // Passing every enum constant means every deployment that any IdP type uses gets a group.
        List<IdPType> idps = Arrays.stream(IdPType.values()).collect(Collectors.toList());
        return buildIdpListForFrontend(idps);
    }

    @Override
    public FrontendDTO<ConfigurationData> getFrontendDTO(HttpServletRequest httpServletRequest, UserProfile userProfile, String uipath) throws ConfigurationLoadFailedException {
        // The DTO is built from the live running configuration, not from stored data, so unsaved
        // runtime changes to it are reflected too.
        ConfigurationData configurationData = samlSsoService.getRunningConfiguration().getConfigurationData();
        // The validation result is sent with the DTO so the page can show problems in the current
        // configuration straight away; the same null second argument is used by validate, so both
        // give the same verdict for the same data.
        ValidationResult validationResult = configurationDataValidator.validate(configurationData, null);
        authenticatorDetector.isCrowdAuthenticator();
        authenticatorDetector.isDenyPasswordAuthenticator();
        // Only directories that are active, writable and not flagged as AtlasUser directories are
        // offered, each as a label/value pair of directory name and numeric id.
        List<LabelValue<Long>> directories = directoryAdapter.getDirectories()
                .stream()
                .filter(dir -> dir.isActive() && !dir.isAtlasUser() && dir.isWritable())
                .map(directory -> new LabelValue<>(directory.getName(), directory.getId()))
                .collect(Collectors.toList());
        String pluginVersion = PluginProperties.get("pluginVersion");
        // Keeps only the text before the first hyphen, so a value such as "abc-def-g" becomes
        // "abc"; a value without a hyphen is left as is.
        if (pluginVersion.contains("-")) pluginVersion = pluginVersion.substring(0, pluginVersion.indexOf('-'));
        Map<String, Object> miscInfos = new HashMap<>();
        // The metadata and SP certificate URLs are the absolute SSO URL with the suffixes
        // "/metadata" and "/spcert" appended.
        miscInfos.put("pluginMetadataUrl", samlSsoService.getAbsoluteSsoURL() + "/metadata");
        miscInfos.put("pluginEndpointUrl", samlSsoService.getAbsoluteSsoURL());
        miscInfos.put("pluginServiceProviderCertificatePemUrl", samlSsoService.getAbsoluteSsoURL() + "/spcert");
        miscInfos.put("oidcServletUrl", OidcSpecificHelpers.getFullPathToOidcServlet(samlSsoService.getAbsoluteBaseUrl()));
        miscInfos.put("oau2ServletUrl", OAuth2SpecificHelpers.getFullPathToOAuth2Servlet(samlSsoService.getAbsoluteBaseUrl()));
        String wizardInfosJson;
        try {
            // A failure to load this resource aborts the whole DTO with
            // ConfigurationLoadFailedException instead of returning a page without wizard data.
            wizardInfosJson = ResourceLoader.load("data/wizardInfos.json");
        } catch (ResourceLoader.LoadingFailedException e) {
            throw new ConfigurationLoadFailedException("Loading data/wizardInfos.json failed", e);
        }
        // Collects read-only facts about the host system (read-only mode, authenticator kind,
        // eligible directories, version, URLs, mapping options and templates, connector
        // descriptions, cookie restriction) that the frontend displays but cannot edit.
        SamlSsoBackendState backendState = new SamlSsoBackendState(
                readOnlyModeDetector.isReadOnlyMode(), authenticatorDetector.isCrowdAuthenticator(), authenticatorDetector.isDenyPasswordAuthenticator(),
                directories,
                pluginVersion,
                miscInfos,
                wizardInfosJson,
                attributeMappingOptionProvider.getOptions(),
                attributeMappingTemplateProvider.getTemplatesForAllProtocols(),
                samlSsoService.getAbsoluteNoSsoUrl(),
                userSyncFrontendService.getConnectorDescriptions(),
                platform7Util.isUpdatingCookiesRestricted()
        );

        Map<String, Object> selectionLists = new HashMap<>();
        selectionLists.put("connectors", createConnectorList());
        // These three enum lists are maps keyed by each constant's string form with the constant
        // itself as value; being HashMaps, they carry no ordering.
        selectionLists.put("authnContextComparisonType", Arrays.stream(SAMLWrapperIdpConfiguration.AuthnContextComparisonType.values()).collect(Collectors.toMap(String::valueOf, e -> e)));
        selectionLists.put("nameIdFormat", Arrays.stream(SAMLWrapper.NameIdFormat.values()).collect(Collectors.toMap(String::valueOf, e -> e)));
        selectionLists.put("protocolBinding", Arrays.stream(SAMLWrapper.ProtocolBindingOfResponse.values()).collect(Collectors.toMap(String::valueOf, e -> e)));
        // Unlike the enum maps above, this is an ordered list, so the options appear as true,
        // false, then "don't include" for NONE.
        ArrayList<LabelValue<SAMLWrapperConfiguration.TrueFalseNone>> trueFalseNone = new ArrayList<>();
        trueFalseNone.add(new LabelValue<>("true", SAMLWrapperConfiguration.TrueFalseNone.TRUE));
        trueFalseNone.add(new LabelValue<>("false", SAMLWrapperConfiguration.TrueFalseNone.FALSE));
        trueFalseNone.add(new LabelValue<>("don't include", SAMLWrapperConfiguration.TrueFalseNone.NONE));
        selectionLists.put("trueFalseNone", trueFalseNone);
        selectionLists.put("allIdpTypes", createIdPTypeList());
        // EnumMap keeps the IdP types in declaration order and maps each one to the protocols its
        // protocol() method reports.
        Map<IdPType, List<ProtocolType>> idpsWithSupportedProtocols = new EnumMap<>(IdPType.class);
        Arrays.stream(IdPType.values()).forEach(idpType -> idpsWithSupportedProtocols.put(idpType, idpType.protocol()));
        selectionLists.put("idpsWithSupportedProtocols", idpsWithSupportedProtocols);
        selectionLists.put("contactType", Arrays.asList("other", "technical", "administrative", "support", "billing"));
        List<LabelValue<String>> portalIdsAndNames = new ArrayList<>();
        // When the service desk API is absent from the Optional, the portal list stays empty but
        // is still published. Portal ids are converted to strings and used as values, with portal
        // names as labels.
        atlasCompatApiFactory.getJiraServiceDeskApi().ifPresent(api -> api.getPortalIdsAndNames().forEach((id, name) -> portalIdsAndNames.add(new LabelValue<>(name, String.valueOf(id)))));
        selectionLists.put("portalIdsAndNames", portalIdsAndNames);

        // Default values the frontend can fall back on or offer for resetting fields; the entity
        // id and SSO URL lists come from the running configuration, the rest are constants.
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("idpSelectionPageTemplate", Defaults.DEFAULT_IDPSELECTIONPAGETEMPLATE);
        defaults.put("idpByEmailPageTemplate", Defaults.DEFAULT_IDP_BY_EMAIL_PAGETEMPLATE);
        defaults.put("idpByEmailPageJavaScript", Defaults.DEFAULT_IDP_BY_EMAIL_JAVASCRIPT);
        defaults.put("errorPageTemplate", Defaults.DEFAULT_ERRORPAGETEMPLATE);
        defaults.put("serviceDeskErrorPageTemplate", Defaults.DEFAULT_SERVICEDESK_ERRORPAGETEMPLATE);
        defaults.put("loggedInPageTemplate", Defaults.DEFAULT_LOGGEDINPAGETEMPLATE);
        defaults.put("loggedOutPageTemplate", Defaults.DEFAULT_LOGGEDOUTPAGETEMPLATE);
        defaults.put("idpButtonsPageTemplate", Defaults.DEFAULT_IDP_BUTTONS_PAGETEMPLATE);
        defaults.put("entityId", samlSsoService.getRunningConfiguration().getDefaultEntityId());
        defaults.put("enforceSsoUrls", samlSsoService.getRunningConfiguration().getDefaultEnforceSsoUrls());
        defaults.put("nonSsoUrls", samlSsoService.getRunningConfiguration().getDefaultNonSsoUrls());
        defaults.put("nonSsoUserAgents", samlSsoService.getRunningConfiguration().getDefaultNonSsoUserAgents());
        defaults.put("defaultRedirectUrl", "/");
        defaults.put("responseIdStorageIntervalInHours", 48);
        defaults.put("trackerCleanupInterval", 60);
        // Quartz-style cron expression with fields for second, minute, hour, day of month, month
        // and day of week: second 0 and minute 0 of every hour.
        defaults.put("trackerCleanupCronExpression", "0 0 * * * ?");
        defaults.put("metadataReloadInterval", 1440);
        // Null-safe navigation through the parsed metadata down to the first UIInfo display name
        // of the IdP descriptor; if any step is missing, the Elvis operator falls back to the
        // literal "IdP $id".
        defaults.put("idpNameFromMetadataExpression", "md.data\n    ?.'md:EntityDescriptor'?._value\n    ?.'md:IDPSSODescriptor'?._value\n    ?.'md:Extensions'\n    ?.'mdui:UIInfo'?._value\n    ?.'mdui:DisplayName'?._value\n    ?.getAt(0)\n    ?: \"IdP $id\"");
        defaults.put("statusFilter", statusFilter);
        defaults.put("samlStatusFilter", samlStatusFilter);
        // The default user-id mapping takes the NameID attribute and targets the system attribute
        // named by ATTR_NAME.
        defaults.put("userIdDefaultAttribute", AttributeTransformationConfig.create("ATTR_NAMEID", Target.Type.SYSTEM, "ATTR_NAME"));
        defaults.put("sessionCookieName", configurationDefaultSetter.getSessionIdCookieName());
        // Long literals are used so these two defaults are boxed as Long rather than Integer in
        // the Object map.
        defaults.put("oidcJwksCacheExpiresInMinutes", 10L);
        defaults.put("oidcJwksCacheSize", 5L);
        defaults.put("redirectCheckerBlockedStrings", Defaults.DEFAULT_ILLEGAL_REDIRECT_STRINGS);


        // Initial client-side state under the "sso" namespace; the null entries create the keys so
        // the frontend starts with them present but unset.
        Map<String, Object> ssoFrontendStateNamespace = new HashMap<>();
        ssoFrontendStateNamespace.put("newIdpType", null);
        Map<String, Object> filters = new HashMap<>();
        filters.put("statusFilter", null);
        filters.put("samlStatusFilter", null);
        filters.put("fromCreated", null);
        filters.put("fromLastModified", null);
        Map<String, Object> trackerTable = new HashMap<>();
        trackerTable.put("trackerTableResponse", null);
        // The tracker table page size starts as the string "10", not a number, alongside an empty
        // query-string map and all filters unset.
        trackerTable.put("trackerTableLimit", "10");
        trackerTable.put("trackerTableQueryString", new HashMap<>());
        trackerTable.put("filters", filters);
        ssoFrontendStateNamespace.put("trackerTable", trackerTable);
        // The IdP id for a new tracker starts at -1.
        ssoFrontendStateNamespace.put("idpIdForNewTracker", -1);
        Map<String, String> idpTypesPretty = new HashMap<>();
        Arrays.stream(IdPType.values()).forEach(value -> {
            // OTHER is shown with the generic name "IdP" instead of its own label; every other
            // type is keyed by its string form and shown with its label.
            if (value.equals(IdPType.OTHER)) {
                idpTypesPretty.put(value.toString(), "IdP");
            } else {
                idpTypesPretty.put(value.toString(), value.label());
            }
        });
        ssoFrontendStateNamespace.put("idpTypesPretty", idpTypesPretty);
        Map<String, Object> frontendState = new HashMap<>();
        frontendState.put("sso", ssoFrontendStateNamespace);
        // The whole frontend-state map is passed to the user-sync frontend service before it is
        // wrapped in the DTO, so whatever that call puts into it travels with the "sso" namespace.
        userSyncFrontendService.addUserSyncFrontendState(frontendState);

        // The license is checked again each time the DTO is built, so its result reflects the
        // license state at the moment the page loads.
        return new SamlSsoFrontendDto(configurationData, licenseChecker.checkLicense(), validationResult, backendState, selectionLists, defaults, frontendState);
    }

    @Override
    public ValidationResult validate(ConfigurationData configurationData, String uipath) {
        // The uipath argument is not used; validation always covers the whole configuration.
        return configurationDataValidator.validate(configurationData, null);
    }

    @Override
    public ConfigurationData update(
            ConfigurationData configurationData,
            ValidationResult validationResult,
            String uipath,
            UserProfile userProfile
    ) throws ConfigurationSaveFailedException {
        // The running configuration applies the new data itself, and the method then re-reads the
        // data from it. The caller therefore gets the state the running configuration actually
        // holds after the update, not merely the object it passed in.
        samlSsoService.getRunningConfiguration().update(configurationData);

        return samlSsoService.getRunningConfiguration().getConfigurationData();
    }

    @Override
    public ConfigurationData getConfiguration(HttpServletRequest request, UserProfile userProfile, String uiPath) {
        // Returns the same live data that getFrontendDTO embeds; request, user and path do not
        // affect the result.
        return samlSsoService.getRunningConfiguration().getConfigurationData();
    }

    /**
     * The map is copied into a new HashMap before the "None" entry is added, so the map built from
     * the user-sync service is not changed by the insert. An existing entry under the key "None"
     * is overwritten by the placeholder.
     */
    public Map<String, String> createConnectorList() {
        Map<String, String> availableConnectorNamesAndIds = Utils.asMap(userSyncService.getAvailableConnectorNamesAndUniqueIds());
        Map<String, String> ret = new HashMap<>(availableConnectorNamesAndIds);
        ret.put(NONE_CONNECTOR_NAME, NONE_CONNECTOR_UID);
        return ret;
    }

    @Override
    public DynamicFragmentProvider getDynamicFragmentProvider() {
        // The dynamic fragments and the validation of frontend-state fragments are both passed
        // straight to the user-sync frontend service.
        return userSyncFrontendService.getDynamicFrontendProvider();
    }

    @Nullable
    @Override
    public ValidationResult validateFrontendStateFragment(String jsonString, String uiPath, String frontendStatePath) throws IOException {
        return userSyncFrontendService.validateFrontendStateFragment(jsonString, uiPath, frontendStatePath);
    }


    @Override
    public Map<String, Object> getSupportInformation(HttpServletRequest request, UserProfile userProfile, String uiPath, Map<String, Object> supportInformation, List<String> trackerIds) {
        // A null map is replaced by a new one; otherwise the caller's map is filled in place and
        // the same instance is returned.
        if (supportInformation == null) {
            supportInformation = new HashMap<>();
        }
        // Trackers are looked up only when ids were given; ids that the repository does not
        // resolve (a null result) are skipped, so the list can be shorter than trackerIds or even
        // empty.
        if (trackerIds != null && !trackerIds.isEmpty()) {
            List<AuthenticationTracker> trackers = new ArrayList<>();
            trackerIds.forEach(id -> {
                AuthenticationTracker tracker = authenticationTrackerRepository.get(id, false);
                if (tracker != null) {
                    trackers.add(tracker);
                }
            });
            supportInformation.put("authenticationTrackers", trackers);
        }
        // Ordered by creation time and bounded by the current time, with 50 as the result limit,
        // so at most fifty trackers are returned.
        List<AuthenticationTracker> lastFiftyTrackers = authenticationTrackerRepository.find(
                0L,
                System.currentTimeMillis(),
                0L,
                0L,
                null,
                null,
                SAMLAuthenticationTrackerRepository.OrderBy.CREATED,
                0,
                50,
                true,
                null
        );
        // Each tracker is stored in its reduced form built with the absolute base URL, not as the
        // full tracker object used for the requested ids above.
        supportInformation.put("lastFiftyTrackers", lastFiftyTrackers.stream().map(trk -> Utils.reduceTracker(trk, samlSsoService.getAbsoluteBaseUrl())).collect(Collectors.toList()));


        List<ConnectorSupportInformation> connectorSupportInformation = supportInformationGenerator.generate(true);
        ConfigurationData configData = samlSsoService.getRunningConfiguration().getConfigurationData();
        // Defaults are cleared before export so that the support data shows mainly the values that
        // differ from the defaults.
        ConfigurationData configDataWithoutDefaults = configurationDefaultSetter.clearDefaults(configData);
        // Sanitizing runs on the de-defaulted object right before that same object is stored under
        // "samlConfiguration", so the exported configuration is the sanitized one; its return
        // value, if any, is not used.
        configurationDataSanitizer.sanitize(configDataWithoutDefaults);
        supportInformation.put("samlConfiguration", configDataWithoutDefaults);
        supportInformation.put("authenticatorClass", authenticatorDetector.getAuthenticatorClass());
        supportInformation.put("userSyncConfiguration", connectorSupportInformation);
        supportInformation.put("directories", crowdApiDirectoryAdapter.getDirectoriesForSupportInformation());

        return supportInformation;
    }

    @Override
    public int getAnalyticsConsentLevel() throws ConfigurationLoadFailedException {
        // Reads the consent level from the running configuration, so it follows the latest update.
        return samlSsoService.getRunningConfiguration().getAnalyticsConsentLevel();
    }

    @Override
    public Map<String, Object> getAnalyticsData(int consentLevel) throws ConfigurationLoadFailedException {
        // Builds the analytics data for the requested consent level and does not compare it with
        // the stored level itself.
        return analyticsProvider.createAnalyticsData(consentLevel);
    }

    @Override
    public boolean isWebSudoRequired(PrivilegeChecker.AccessMode accessMode, HttpServletRequest request, UserProfile userProfile, String uiPath) {
        // Returns true for every access mode, request, user and path, so every access to this
        // configuration needs web sudo.
        return true;
    }
}
