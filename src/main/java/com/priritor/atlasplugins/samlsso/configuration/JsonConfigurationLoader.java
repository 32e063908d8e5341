/*
 * Turns a stored JSON configuration string into ConfigurationData. It parses the text, picks the
 * effective node (a "configurationData" or "samlConfiguration" child, else the root), upgrades
 * that tree in place from its recorded version up to version 15, and then binds it with Jackson.
 * The migrate dispatcher chains the single-step migrateVxtoVy methods from the found version
 * onward. Each step first calls updateVersion, which checks the expected version and rewrites the
 * "version" field, so the steps only work in ascending order. IdP entries are reached through
 * getIdPs, whose ObjectNodes are the live children of "idpConfigurations", so edits to them change
 * the tree. The V9→V10 step builds transformation configs through
 * createAttributeTransformationConfig, and the V10→V11 step asks the injected UserSyncService for
 * new connector ids.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.priritor.atlasplugins.samlsso.HostProduct;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticationAttribute;
import com.priritor.samlwrapper.api.SAMLWrapper;

import de.priritor.commons.util.boundedregex.RegexAndReplacement;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.Source;
import de.priritor.retransform.config.Target;
import de.priritor.retransform.config.Transformations;
import de.priritor.usersync.api.UserSyncService;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component and exported as the ConfigurationLoader service, so other
 * modules receive this implementation through that interface.
 */
@Component
@ExportAsService(ConfigurationLoader.class)
public class JsonConfigurationLoader implements ConfigurationLoader {

  private static final Logger logger = LoggerFactory.getLogger(JsonConfigurationLoader.class);
  /**
   * Top-level field holding the integer configuration version; readVersion treats its absence as
   * version 0.
   */
  private static final String KEY_VERSION = "version";

  /**
   * Top-level array of URL patterns; for Jira, the V8→V9 step adds the johnson-dismiss pattern to
   * it.
   */
  public static final String NON_SSO_DESTINATIONS = "nonSsoDestinations";
  /**
   * Per-IdP flag that the V7→V8, V8→V9 and V9→V10 steps all default to false when it is absent.
   */
  public static final String DENY_MESSAGES_SIGNED_WITH_EXPIRED_CERTIFICATES =
      "denyMessagesSignedWithExpiredCertificates";

  /**
   * One mapper serves parsing, tree-to-object binding and the valueToTree conversions that write
   * migrated values back into the tree.
   */
  private final ObjectMapper objectMapper = new ObjectMapper();
  /**
   * Needed only by migrateV10toV11, to map legacy numeric connector ids to connector UIDs.
   */
  private final UserSyncService userSyncService;

  @Inject
  public JsonConfigurationLoader(UserSyncService userSyncService) {
    this.userSyncService = userSyncService;
  }

  /**
   * Order matters: the tree is migrated before binding, so fields renamed or added by the steps
   * exist when ConfigurationData is built. Parse and binding failures (IOException) are rethrown
   * wrapped in ConfigurationLoadException.
   */
  @Override
  public ConfigurationData load(@Nonnull String jsonData, @Nonnull HostProduct hostProduct)
      throws ConfigurationLoadException {
    try {
      JsonNode effectiveJsonNode = loadEffectiveJsonNode(jsonData);
      migrate(effectiveJsonNode, hostProduct);
      return getConfigurationData(effectiveJsonNode);
    } catch (IOException e) {
      throw new ConfigurationLoadException("Loading JSON-configuration failed", e);
    }
  }

  /**
   * Binds the tree as it stands, with no migration, so callers must pass a tree that is already at
   * the current layout.
   */
  public ConfigurationData getConfigurationData(JsonNode effectiveJsonNode)
      throws JsonProcessingException {
    return objectMapper.treeToValue(effectiveJsonNode, ConfigurationData.class);
  }

  /**
   * Loads a JsonNode from the given jsonData. If a contained node named "configurationData" or
   * "samlConfiguration" exists, that node will be returned. Otherwise the JsonNode corresponding to
   * the JsonData will be returned.
   *
   * @param jsonData The actual JSON-String
   * @return the effective JSON-node
   * @throws IOException If the json string can't be parsed for any reason
   */
  public JsonNode loadEffectiveJsonNode(String jsonData) throws IOException {
    JsonNode jsonNode = objectMapper.readTree(jsonData);
    JsonNode effectiveJsonNode;
    // Only the top level is inspected, and "configurationData" is checked first. If both wrappers
    // are present, the "samlConfiguration" child is ignored.
    if (jsonNode.has("configurationData")) {
      logger.debug("Data has a child node 'configurationData', using the data from there.");
      effectiveJsonNode = jsonNode.get("configurationData");
    } else if (jsonNode.has("samlConfiguration")) {
      logger.debug("Data has a child node 'samlConfiguration', using the data from there.");
      effectiveJsonNode = jsonNode.get("samlConfiguration");
    } else {
      effectiveJsonNode = jsonNode;
    }
    return effectiveJsonNode;
  }

  /**
   * A version equal to ConfigurationData.CURRENT_VERSION is left untouched. Versions 7 to 14 run
   * every step from their own version up to 14→15. Anything else throws, including a missing
   * version (read as 0). Example: version 11 runs 11→12, 12→13, 13→14 and 14→15, and ends at 15. A
   * non-object root is rejected by asObjectNode before the version is read.
   */
  private void migrate(JsonNode jsonNode, HostProduct hostProduct)
      throws ConfigurationMigrationException {
    ObjectNode objectNode = asObjectNode(jsonNode);
    int configVersion = readVersion(objectNode);
    if (configVersion == ConfigurationData.CURRENT_VERSION) {
      logger.debug("JSON configuration version {} is up to date, no need to migrate", configVersion);
    } else if (configVersion == 7) {
      migrateV7toV8(objectNode);
      migrateV8toV9(objectNode, hostProduct);
      migrateV9toV10(objectNode, hostProduct);
      migrateV10toV11(objectNode, hostProduct);
      migrateV11toV12(objectNode, hostProduct);
      migrateV12toV13(objectNode, hostProduct);
      migrateV13toV14(objectNode, hostProduct);
      migrateV14toV15(objectNode, hostProduct);
    } else if (configVersion == 8) {
      migrateV8toV9(objectNode, hostProduct);
      migrateV9toV10(objectNode, hostProduct);
      migrateV10toV11(objectNode, hostProduct);
      migrateV11toV12(objectNode, hostProduct);
      migrateV12toV13(objectNode, hostProduct);
      migrateV13toV14(objectNode, hostProduct);
      migrateV14toV15(objectNode, hostProduct);
    } else if (configVersion == 9) {
      migrateV9toV10(objectNode, hostProduct);
      migrateV10toV11(objectNode, hostProduct);
      migrateV11toV12(objectNode, hostProduct);
      migrateV12toV13(objectNode, hostProduct);
      migrateV13toV14(objectNode, hostProduct);
      migrateV14toV15(objectNode, hostProduct);
    }  else if (configVersion == 10) {
      migrateV10toV11(objectNode, hostProduct);
      migrateV11toV12(objectNode, hostProduct);
      migrateV12toV13(objectNode, hostProduct);
      migrateV13toV14(objectNode, hostProduct);
      migrateV14toV15(objectNode, hostProduct);
    } else if (configVersion == 11) {
      migrateV11toV12(objectNode, hostProduct);
      migrateV12toV13(objectNode, hostProduct);
      migrateV13toV14(objectNode, hostProduct);
      migrateV14toV15(objectNode, hostProduct);
    } else if (configVersion == 12) {
      migrateV12toV13(objectNode, hostProduct);
      migrateV13toV14(objectNode, hostProduct);
      migrateV14toV15(objectNode, hostProduct);
    } else if (configVersion == 13) {
      migrateV13toV14(objectNode, hostProduct);
      migrateV14toV15(objectNode, hostProduct);
    } else if (configVersion == 14) {
      migrateV14toV15(objectNode, hostProduct);
    } else {
      throw new ConfigurationMigrationException(
          "Unsupported JSON configuration version " + configVersion);
    }
  }

  /**
   * Convenience overload that never drops untransformed values (DropOption.NONE); it returns null
   * under the same conditions as the full variant.
   */
  @Nullable
  public AttributeTransformationConfig createAttributeTransformationConfig(
      JsonNode fieldNameNode,
      String defaultIfNull,
      JsonNode transformationsNode,
      Target target,
      boolean toLowerCase) {
    return createAttributeTransformationConfig(
        fieldNameNode,
        defaultIfNull,
        transformationsNode,
        target,
        toLowerCase,
        Transformations.DropOption.NONE);
  }

  /**
   * The field name comes from fieldNameNode. A missing, JSON-null or blank node falls back to
   * defaultIfNull, and if that is also null the result is null. Example: "  " with default
   * "ATTR_NAMEID" yields a single source ATTR_NAMEID. transformationsNode is read as a list of
   * regex/replacement pairs. If at least one usable pair remains, the config carries those
   * transformations together with toLowerCase and option. Otherwise the plain config is returned,
   * and toLowerCase and option are then lost.
   */
  AttributeTransformationConfig createAttributeTransformationConfig(
      JsonNode fieldNameNode,
      String defaultIfNull,
      JsonNode transformationsNode,
      Target target,
      boolean toLowerCase,
      Transformations.DropOption option) {
    String fieldName;
    if (fieldNameNode == null
        || fieldNameNode.isNull()
        || fieldNameNode.asText() == null
        || fieldNameNode.asText().trim().isEmpty()) {
      if (defaultIfNull == null) {
        return null;
      }
      fieldName = defaultIfNull;
    } else {
      fieldName = fieldNameNode.asText();
    }
    Source source;
    // A name containing "{" is treated as a template that combines several fields; any other name
    // is a single source field.
    if (fieldName.contains("{")) {
      source = Source.createFieldCombiner(fieldName);
    } else {
      source = Source.createSingle(fieldName);
    }

    if (transformationsNode != null) {
      // read transformations
      try {
        // traverse() lets Jackson read the subtree directly as a typed list, without serialising
        // it back to text first.
        List<RegexAndReplacement> useridTransformationRegex =
            objectMapper.readValue(
                transformationsNode.traverse(),
                new TypeReference<List<RegexAndReplacement>>() {});
        // A pair is kept only if its regex is non-empty and its replacement is non-null and
        // non-empty. Example: [{"regex":"(.*)@x","replacement":""}] is filtered out entirely,
        // which leads to the plain config below.
        if (useridTransformationRegex != null && !useridTransformationRegex.isEmpty()) {
          // filter for non-empty regex and non-empty replacements
          useridTransformationRegex =
              useridTransformationRegex.stream()
                  .filter(
                      rnr ->
                          !rnr.getRegex().isEmpty()
                              && rnr.getReplacement() != null
                              && !rnr.getReplacement().isEmpty())
                  .collect(Collectors.toList());
          if (!useridTransformationRegex.isEmpty()) {
            Transformations transformations =
                Transformations.createRegexAndReplacement(
                    toLowerCase, option, useridTransformationRegex);
            return AttributeTransformationConfig.createRequired(source, target, transformations);
          }
        }
      } catch (IOException e) {
        // A transformations node that cannot be read as the expected list is only logged; the
        // method then falls through to the untransformed config instead of failing the migration.
        logger.warn("Reading tranformation for {} failed", fieldName, e);
      }
    }
    return AttributeTransformationConfig.createRequired(source, target);
  }

  /**
   * For Jira only, the step derives redirectServiceDeskPortals from the old fields, which are left
   * in place. If redirectServiceDeskLogin is false or missing, the value is NONE. If it is true
   * and serviceDeskPortalsToRedirect is missing or empty, the value is ALL. If it is true and that
   * field is non-empty, the value is SELECTED. Other host products only get the version bump.
   */
  private void migrateV14toV15(ObjectNode configurationDataNode, HostProduct hostProduct)
      throws ConfigurationMigrationException {
    updateVersion(configurationDataNode, 14, 15);

    if (hostProduct == HostProduct.JIRA) {
      // service desk redirects
      String KEY_REDIRECT_SERVICE_DESK_PORTALS = "redirectServiceDeskPortals";
      JsonNode redirectServiceDeskLoginNode = configurationDataNode.get("redirectServiceDeskLogin");
      boolean redirectServiceDeskLogin =
          (redirectServiceDeskLoginNode != null && redirectServiceDeskLoginNode.asBoolean());

      if (!redirectServiceDeskLogin) {
        // no redirect, so we set redirectServiceDeskPortals to NONE
        configurationDataNode.set(
            KEY_REDIRECT_SERVICE_DESK_PORTALS,
            TextNode.valueOf(ConfigurationData.RedirectServiceDeskPortals.NONE.name()));
      } else {
        // check if serviceDeskPortalsToRedirect is null or empty
        JsonNode serviceDeskPortalsToRedirect =
            configurationDataNode.get("serviceDeskPortalsToRedirect");
        // JsonNode.isEmpty() is true for an empty array or object, so "[]" counts the same as a
        // missing field and yields ALL.
        if (serviceDeskPortalsToRedirect == null || serviceDeskPortalsToRedirect.isEmpty()) {
          // no portals selected, so we redirect ALL
          configurationDataNode.set(
              KEY_REDIRECT_SERVICE_DESK_PORTALS,
              TextNode.valueOf(ConfigurationData.RedirectServiceDeskPortals.ALL.name()));
        } else {
          // portals selected, so we redirect SELECTED
          configurationDataNode.set(
              KEY_REDIRECT_SERVICE_DESK_PORTALS,
              TextNode.valueOf(ConfigurationData.RedirectServiceDeskPortals.SELECTED.name()));
        }
      }
    }
  }

  /**
   * Only the version number changes in this step; the tree's fields are untouched.
   */
  private void migrateV13toV14(ObjectNode configurationDataNode, HostProduct hostProduct)
      throws ConfigurationMigrationException {
    updateVersion(configurationDataNode, 13, 14);
  }

  /**
   * For OIDC IdPs, this step replaces the single "userInfoEndpoint" with a "userInfoEndpoints"
   * list. A missing value gives an empty list, and so does JSON null, because NullNode.asText()
   * returns "null". Other values give a one-element list. IdPs with no protocolType, or any other
   * type, are not changed.
   */
  public void migrateV12toV13(ObjectNode configurationDataNode, HostProduct hostProduct)
      throws ConfigurationMigrationException {
    updateVersion(configurationDataNode, 12, 13);
    logger.warn("Add changes to update from V12 to V13 for {} here...", hostProduct);
    getIdPs(configurationDataNode)
        .forEach(
            idp -> {
              JsonNode idpType = idp.get("protocolType");
              // The type is compared against the enum's toString(). IdPs coming out of V11→V12
              // carry "SAML", so only entries that were already OIDC are converted.
              if (idpType != null && idpType.asText().equals(ProtocolType.OIDC.toString())) {
                JsonNode oldUserInfoEndpoint = idp.remove("userInfoEndpoint");
                if (oldUserInfoEndpoint == null || oldUserInfoEndpoint.asText().equalsIgnoreCase("null")) {
                  idp.set("userInfoEndpoints", objectMapper.valueToTree(Collections.emptyList()));
                } else {
                  idp.set(
                          "userInfoEndpoints",
                          objectMapper.valueToTree(Collections.singletonList(oldUserInfoEndpoint.asText())));
                }
              }
            });
  }

  /**
   * Adds showSelectionPageWhenEmailCookie=false, overwriting any existing value. It then renames
   * the top-level overrideLoginUrl to redirectToSso. For each IdP it sets protocolType to "SAML"
   * and renames entityId to idpId. A missing source field is only logged, so the migration still
   * continues.
   */
  public void migrateV11toV12(ObjectNode configurationDataNode, HostProduct hostProduct)
      throws ConfigurationMigrationException {
    updateVersion(configurationDataNode, 11, 12);
    // default value of the new field
    configurationDataNode.set(
        "showSelectionPageWhenEmailCookie", BooleanNode.valueOf(false));
    // remove() returns the old node, so the value moves to its new key unchanged, type included.
    JsonNode oldRedirectToSsoFlag = configurationDataNode.remove("overrideLoginUrl");
    if (oldRedirectToSsoFlag != null) {
      configurationDataNode.set("redirectToSso", oldRedirectToSsoFlag);
    } else {
      logger.error(
          "overrideLoginUrl field did not exist during config migration. This should never happen.");
    }
    // drag entityID into new idpId and add protocolType
    List<ObjectNode> idps = getIdPs(configurationDataNode);
    idps.forEach(
        idp -> {
          idp.set("protocolType", TextNode.valueOf("SAML"));
          JsonNode entityId = idp.remove("entityId");
          if (entityId != null) {
            idp.set("idpId", entityId);
          } else {
            logger.error(
                "There is no entityId. This should not happen. The IdP looks like this: {}", idp);
          }
        });
  }

  /**
   * For each IdP with a numeric "userSyncConnector", this step writes a string
   * "userSyncConnectorUID". The id -1 becomes "None", and any other id is resolved through
   * UserSyncService. The old field stays, and IdPs without it are skipped. A non-numeric value
   * reads as 0 through asInt and is looked up as 0.
   */
  public void migrateV10toV11(ObjectNode configurationDataNode, HostProduct hostProduct)
      throws ConfigurationMigrationException {
    updateVersion(configurationDataNode, 10, 11);
    logger.debug("Add changes to update from V10 to V11 for {} here...", hostProduct);
    // userSyncConnector migration
    List<ObjectNode> idps = getIdPs(configurationDataNode);
    idps.forEach(
        idp -> {
          if (idp.get("userSyncConnector") != null) {
            int oldId = idp.get("userSyncConnector").asInt();
            if (oldId == -1) {
              idp.set("userSyncConnectorUID", TextNode.valueOf("None"));
            } else {
              // The lookup needs an initialised UserSync. Initialisation happens lazily, and only
              // for the first IdP that needs it while the service is still uninitialised.
              if (!userSyncService.isUserSyncInitialized()) {
                logger.debug("UserSync is not initialized yet, thus init it");
                userSyncService.initUserSync();
                logger.debug(
                    "Is UserSync initialized now? {}", userSyncService.isUserSyncInitialized());
              }
              String newConnectorId = userSyncService.getConnectorUIDforLegacyId(oldId);
              logger.debug("Migrating old connector id {} to {}", oldId, newConnectorId);
              idp.set("userSyncConnectorUID", TextNode.valueOf(newConnectorId));
            }
          }
        });
  }

  /**
   * Rebuilds each IdP from the old flat attribute fields. It sets idpType from entityId and
   * defaults the expired-certificate flag. It derives findByAttributeName, the UserSync lookup
   * transformation and an ordered attributeTransformations list. It also forces enableUserCreation
   * to false when a required mapping is missing. Old fields are not removed, and entityId must
   * still exist here because V11→V12 renames it afterwards.
   */
  public void migrateV9toV10(ObjectNode configurationDataNode, HostProduct hostProduct)
      throws ConfigurationMigrationException {
    updateVersion(configurationDataNode, 9, 10);
    logger.debug("Add changes to update from V9 to V10 for {} here...", hostProduct);

    List<ObjectNode> idps = getIdPs(configurationDataNode);

    for (ObjectNode idp : idps) {

      // idpType set forced by entityId
      JsonNode entityIdNode = idp.get("entityId");
      if (entityIdNode != null) {
        idp.set("idpType", TextNode.valueOf(guessIdpType(entityIdNode.asText()).name()));
      }

      // Deny Invalid Signatures
      if (idp.get("denyMessagesSignedWithExpiredCertificates") == null) {
        idp.put("denyMessagesSignedWithExpiredCertificates", false);
      }

      // message attribute migration

      // what to find user by
      String findByAttributeName = "ATTR_NAME"; // default for old versions
      JsonNode authenticationAttributeNode = idp.get("authenticationAttribute");
      if (authenticationAttributeNode == null
          || authenticationAttributeNode.isNull()
          || authenticationAttributeNode.asText() == null
          || authenticationAttributeNode.asText().trim().isEmpty()) {
        // keep default from above
      } else {
        String authenticationAttribute = authenticationAttributeNode.asText();
        if (AuthenticationAttribute.EMAIL.name().equals(authenticationAttribute)) {
          findByAttributeName = "ATTR_EMAIL";
        }
        if (AuthenticationAttribute.ADDITIONALID.name().equals(authenticationAttribute)) {
          findByAttributeName = "ATTR_ADDITIONAL_ID";
        }
      }
      // set what to find user by
      idp.set("findByAttributeName", objectMapper.valueToTree(findByAttributeName));

      // userSyncLookupTranformationConfig (what to search in UserSync)
      AttributeTransformationConfig userSyncLookupTranformationConfig =
          createAttributeTransformationConfig(
              idp.get("attributeForUserSyncLookup"),
              "ATTR_NAMEID",
              idp.get("userSyncLookupTransformations"),
              Target.createEmpty(),
              false);
      if (userSyncLookupTranformationConfig == null) {
        // it must be at least ATTR_NAMEID
        userSyncLookupTranformationConfig = AttributeTransformationConfig.create("ATTR_NAMEID");
      }
      idp.set(
          "userSyncLookupTransformation",
          objectMapper.valueToTree(userSyncLookupTranformationConfig));

      List<AttributeTransformationConfig> attributeTransformationConfigs = new ArrayList<>();

      // useridTranformationConfig (what to search in JIRA/crowd-database)
      AttributeTransformationConfig useridTransformationConfig = null;
      // If the flag is missing or true, the NameID is mapped unchanged to ATTR_NAME. In that
      // branch, lowercaseConvert and useridTransformations are ignored.
      if (idp.get("useridMatchesNameId") == null || idp.get("useridMatchesNameId").asBoolean()) {
        // if useridMatchesNameId is null or set to true, take NameId as is.
        useridTransformationConfig =
            AttributeTransformationConfig.create("ATTR_NAMEID", Target.Type.SYSTEM, "ATTR_NAME");
        attributeTransformationConfigs.add(useridTransformationConfig);
      } else {
        // if useridMatchesNameId is false, ensure some useridAttribute is set
        boolean toLowerCase =
            idp.get("lowercaseConvert") != null && idp.get("lowercaseConvert").asBoolean();
        useridTransformationConfig =
            createAttributeTransformationConfig(
                idp.get("useridAttribute"),
                "ATTR_NAMEID",
                idp.get("useridTransformations"),
                Target.createSystem("ATTR_NAME"),
                toLowerCase);
        if (useridTransformationConfig != null) {
          // Since a default of ATTR_NAMEID will always be provided, this will probably always be
          // set.
          attributeTransformationConfigs.add(useridTransformationConfig);
        }
      }

      // emailTransformationConfig (email-address)
      // use the email attribute from the SAML-assertion; if "findByAttributeName" is "ATTR_EMAIL",
      // fall back to the NameID when no email attribute is configured.
      String emailAttributeDefaultValue =
          "ATTR_EMAIL".equals(findByAttributeName) ? "ATTR_NAMEID" : null;
      AttributeTransformationConfig emailTransformationConfig =
          createAttributeTransformationConfig(
              idp.get("emailAttribute"),
              emailAttributeDefaultValue,
              null,
              Target.createSystem("ATTR_EMAIL"),
              false);
      if (emailTransformationConfig != null) {
        attributeTransformationConfigs.add(emailTransformationConfig);
      }

      // fullnameTransformationConfig (fullname)
      AttributeTransformationConfig fullNameTransformationConfig =
          createAttributeTransformationConfig(
              idp.get("fullnameAttribute"),
              null,
              null,
              Target.createSystem("ATTR_FULLNAME"),
              false);
      if (fullNameTransformationConfig != null) {
        attributeTransformationConfigs.add(fullNameTransformationConfig);
      }

      // additionalIdTranformationConfig (crowd additional id). (This default causes error if
      // value is not set, ensure "" is configured for no value.)
      String additionalIdAttributeDefaultValue =
          "ATTR_ADDITIONAL_ID".equals(findByAttributeName) ? "ATTR_NAMEID" : null;
      AttributeTransformationConfig additionalIdTransformationConfig =
          createAttributeTransformationConfig(
              idp.get("additionalIdAttribute"),
              additionalIdAttributeDefaultValue,
              null,
              Target.createCrowd("ATTR_ADDITIONAL_ID"),
              false);
      if (additionalIdTransformationConfig != null) {
        attributeTransformationConfigs.add(additionalIdTransformationConfig);
      }

      // IDP for group creation
      // groupTransformationConfig (group names)
      AttributeTransformationConfig groupTransformationConfig =
          createAttributeTransformationConfig(
              idp.get("groupAttribute"),
              null,
              idp.get("groupTransformations"),
              Target.createSystem("ATTR_GROUPS"),
              (idp.get("lowercaseConvertGroups") != null
                  && (idp.get("lowercaseConvertGroups").asBoolean())),
              (idp.get("skipUntransformedGroups") != null
                      && idp.get("skipUntransformedGroups").asBoolean())
                  ? Transformations.DropOption.DROP_VALUE_IF_NOT_APPLIED
                  : Transformations.DropOption.NONE);
      if (groupTransformationConfig != null) {
        attributeTransformationConfigs.add(groupTransformationConfig);
      }

      // Customer Org Transformation
      AttributeTransformationConfig customerOrgTransformationConfig =
          createAttributeTransformationConfig(
              idp.get("organizationAttribute"),
              null,
              idp.get("organizationTransformations"),
              Target.createSystem("JIRA.ATTR_ORGANIZATIONS"),
              false,
              (idp.get("skipUntransformedOrganizations") != null
                      && idp.get("skipUntransformedOrganizations").asBoolean())
                  ? Transformations.DropOption.DROP_VALUE_IF_NOT_APPLIED
                  : Transformations.DropOption.NONE);
      if (customerOrgTransformationConfig != null) {
        attributeTransformationConfigs.add(customerOrgTransformationConfig);
      }

      // set attributeTransformations
      idp.set(
          "attributeTransformations", objectMapper.valueToTree(attributeTransformationConfigs));

      // set enableUserCreation in case of missing configuration
      if (fullNameTransformationConfig == null
          || emailTransformationConfig == null
          || useridTransformationConfig == null) {
        idp.set("enableUserCreation", objectMapper.valueToTree(false));
      }
    }
  }

  private static void migrateV8toV9(ObjectNode configurationDataNode, HostProduct hostProduct)
      throws ConfigurationMigrationException {
    // nonSsoDestinations: ensure .*/secure/johnson/events/dismiss is included
    // denyMessagesSignedWithExpiredCertificates: default to false if not set explicitly
    updateVersion(configurationDataNode, 8, 9);

    if (hostProduct == HostProduct.JIRA) {
      JsonNode nonSsoNode = configurationDataNode.get(NON_SSO_DESTINATIONS);
      if (nonSsoNode == null) {
        nonSsoNode = JsonNodeFactory.instance.arrayNode();
      }
      if (!(nonSsoNode instanceof ArrayNode)) {
        throw new ConfigurationMigrationException("nonSsoDestiations is no ArrayNode");
      }

      ArrayNode nonSsoArrayNode = (ArrayNode) nonSsoNode;
      List<String> nonSsoUrls = new ArrayList<>();
      // textValue() is null for non-text entries, so only string entries can match the required
      // pattern.
      nonSsoNode.forEach(node -> nonSsoUrls.add(node.textValue()));
      if (!nonSsoUrls.contains(".*/secure/johnson/events/dismiss")) {
        nonSsoArrayNode.add(".*/secure/johnson/events/dismiss");
        // remove + add - workaround probably not needed but setting didn't
        // update otherwise
        configurationDataNode.remove(NON_SSO_DESTINATIONS);
        configurationDataNode.set(NON_SSO_DESTINATIONS, nonSsoArrayNode);
      }
    }

    for (ObjectNode idpObjectNode : getIdPs(configurationDataNode)) {
      // default on denyMessagesSignedWithExpiredCertificates
      if (idpObjectNode.get(DENY_MESSAGES_SIGNED_WITH_EXPIRED_CERTIFICATES) == null) {
        idpObjectNode.put(DENY_MESSAGES_SIGNED_WITH_EXPIRED_CERTIFICATES, false);
      }
    }
  }

  /**
   * Maps includeProtocolBindingInRequest=true to SAME_AS_REQUEST and false or missing to NONE,
   * then removes the old flag. autoReloadMetadata is forced to false, overwriting any existing
   * value, and the expired-certificate flag is defaulted.
   */
  private static void migrateV7toV8(ObjectNode configurationDataNode)
      throws ConfigurationMigrationException {
    updateVersion(configurationDataNode, 7, 8);
    for (ObjectNode idpObjectNode : getIdPs(configurationDataNode)) {
      SAMLWrapper.ProtocolBindingOfResponse protocolBindingOfResponse =
          getBoolean(idpObjectNode, "includeProtocolBindingInRequest")
              ? SAMLWrapper.ProtocolBindingOfResponse.SAME_AS_REQUEST
              : SAMLWrapper.ProtocolBindingOfResponse.NONE;
      idpObjectNode.put("protocolBindingOfResponse", protocolBindingOfResponse.name());
      idpObjectNode.remove("includeProtocolBindingInRequest");
      idpObjectNode.put("autoReloadMetadata", false);
      if (idpObjectNode.get(DENY_MESSAGES_SIGNED_WITH_EXPIRED_CERTIFICATES) == null) {
        idpObjectNode.put(DENY_MESSAGES_SIGNED_WITH_EXPIRED_CERTIFICATES, false);
      }
    }
  }

  /**
   * A missing key gives false; otherwise Jackson's asBoolean coercion decides, so for example the
   * text "true" counts as true.
   */
  private static boolean getBoolean(JsonNode parent, String key) {
    return parent.get(key) != null && parent.get(key).asBoolean();
  }

  /**
   * A missing idpConfigurations gives an empty list, so each migration step's IdP part does
   * nothing. A JSON null is a NullNode rather than Java null, so it fails the array check and
   * throws. Each element must be an object, and the error message names the index of the offending
   * entry.
   */
  private static List<ObjectNode> getIdPs(JsonNode configurationDataNode)
      throws ConfigurationMigrationException {
    JsonNode idpNodeParent = configurationDataNode.get("idpConfigurations");
    if (idpNodeParent == null) {
      // no IdPs configured
      return Collections.emptyList();
    }
    if (!(idpNodeParent instanceof ArrayNode)) {
      throw new ConfigurationMigrationException("idpConfigurations is no ArrayNode");
    }
    List<ObjectNode> ret = new ArrayList<>();
    for (int i = 0; i < idpNodeParent.size(); i++) {
      JsonNode idpJsonNode = idpNodeParent.get(i);
      if (!(idpJsonNode instanceof ObjectNode)) {
        throw new ConfigurationMigrationException("idpconfiguration " + i + " is no ObjectNode");
      }
      ret.add((ObjectNode) idpJsonNode);
    }
    return ret;
  }

  /**
   * Guards the root before migration: Java null and non-object nodes such as arrays both throw,
   * and the message names the actual node class.
   */
  public static ObjectNode asObjectNode(JsonNode jsonNode) throws ConfigurationMigrationException {
    if (jsonNode == null) {
      throw new ConfigurationMigrationException("JsonNode must not be null");
    }
    if (!(jsonNode instanceof ObjectNode)) {
      throw new ConfigurationMigrationException(
          "JsonNode must be an ObjectNode but is a " + jsonNode.getClass().getName());
    }
    return (ObjectNode) jsonNode;
  }

  /**
   * A missing field returns 0, which migrate rejects. Otherwise asInt coerces the value, so the
   * text "12" reads as 12, and JSON null or non-numeric text reads as 0.
   */
  public static int readVersion(JsonNode configNode) {
    JsonNode versionNode = configNode.get(KEY_VERSION);
    if (versionNode == null) {
      // no version set, assuming version 0
      return 0;
    }
    return versionNode.asInt();
  }

  /**
   * This guard lets each step run only on a tree at exactly its source version. Example:
   * migrateV9toV10 on a tree at version 10 throws "Version 9 was expected, but actual version was
   * 10" and changes nothing.
   */
  public static void updateVersion(
      ObjectNode configurationDataNode, int expectedVersion, int newVersion)
      throws ConfigurationMigrationException {
    int actualVersion = readVersion(configurationDataNode);
    if (actualVersion != expectedVersion) {
      throw new ConfigurationMigrationException(
          "Version " + expectedVersion + " was expected, but actual version was " + actualVersion);
    }
    configurationDataNode.remove(KEY_VERSION);
    configurationDataNode.put(KEY_VERSION, newVersion);
  }

  /**
   * Checks substrings in a fixed order, and the first match wins. An entity id containing
   * "sts.windows.net" gives AZURE, while a null or blank id, or one matching none of the
   * substrings, gives OTHER.
   */
  public static IdPType guessIdpType(String entityId) {
    if (entityId == null || entityId.trim().isEmpty()) {
      return IdPType.OTHER;
    } else if (entityId.contains("okta.com")) {
      return IdPType.OKTA;
    } else if (entityId.contains("accounts.google.com")) {
      return IdPType.GSUITE;
    } else if (entityId.contains("/adfs/services/trust")) {
      return IdPType.ADFS;
    } else if (entityId.contains("sts.windows.net")) {
      return IdPType.AZURE;
    } else if (entityId.contains("onelogin.com")) {
      return IdPType.ONELOGIN;
    } else {
      return IdPType.OTHER;
    }
  }
}
