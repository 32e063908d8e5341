package com.priritor.atlasplugins.samlsso.auditlog;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Writes the audit entries of the plugin: configuration changes and single sign-on logins.
 */
@Component
public class AuditLogService {

    private static final Logger log = LoggerFactory.getLogger("com.priritor.atlasplugins.samlsso.audit");

    private final ObjectMapper objectMapper = new ObjectMapper();

    public void logConfigurationUpdate(ConfigurationData oldConfig, ConfigurationData newConfig) {
        JsonNode oldTree = oldConfig == null ? objectMapper.createObjectNode() : objectMapper.valueToTree(oldConfig);
        JsonNode newTree = objectMapper.valueToTree(newConfig);
        List<String> changed = new ArrayList<>();
        for (Iterator<String> names = newTree.fieldNames(); names.hasNext(); ) {
            String name = names.next();
            if (!newTree.get(name).equals(oldTree.get(name))) {
                changed.add(name);
            }
        }
        log.info("SAML SSO configuration updated, changed: {}", changed);
    }

    public void logLogin(String userid, String trackerId) {
        log.info("User {} logged in by single sign-on (tracker {})", userid, trackerId);
    }
}
