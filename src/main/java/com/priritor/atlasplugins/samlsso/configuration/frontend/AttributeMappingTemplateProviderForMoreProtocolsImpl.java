/*
 * Loads attribute mapping templates from bundled JSON resources once, during construction, into a
 * per-protocol map, and then serves them. For each protocol type except NONE, every JSON file in
 * that protocol's template folder other than defaults.json becomes one entry, keyed by its
 * stripped file name. That folder's defaults.json is then merged into every entry, filling in only
 * the target types and target names that are missing. Any IOException while reading or parsing
 * aborts construction with a SAMLSSORuntimeException. The getters return the live internal map,
 * not a copy.
 */
package com.priritor.atlasplugins.samlsso.configuration.frontend;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.priritor.atlasplugins.samlsso.SAMLSSORuntimeException;
import com.priritor.atlasplugins.samlsso.configuration.ProtocolType;

import de.priritor.retransform.frontend.AttributeMappingTemplate;
import de.priritor.retransform.frontend.AttributeMappingTemplateMap;
import de.priritor.retransform.frontend.AttributeMappingTemplateMap.TargetNameMap;
import de.priritor.retransform.frontend.TargetTypeMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import static com.priritor.atlasplugins.samlsso.ResourceLoader.listFiles;
import static com.priritor.atlasplugins.samlsso.ResourceLoader.load;
import static com.priritor.atlasplugins.samlsso.ResourceLoader.stripPathAndExtension;

/**
 * Implementation of the AttributeMappingTemplateProviderForMoreProtocols interface
 */
@Component
@ExportAsService
public class AttributeMappingTemplateProviderForMoreProtocolsImpl implements AttributeMappingTemplateProviderForMoreProtocols {

    /**
     * Filled only during construction. loadTargetTypeMap creates the value for a protocol when it
     * loads that protocol's first template file.
     */
    private final Map<ProtocolType, AttributeMappingTemplateMap> templates = new EnumMap<>(ProtocolType.class);
    private final static String TEMPLATE_PATH = "data/attributeMappingTemplates";

    public AttributeMappingTemplateProviderForMoreProtocolsImpl() {
        Arrays.stream(ProtocolType.values()).forEach(type -> {
            if (type != ProtocolType.NONE) {
                // Order matters: all template files of a type must be loaded before applyDefaults
                // runs, because defaults are merged only into entries that already exist in the
                // map.
                loadTargetTypes(type);
                applyDefaults(type);
            }
        });
    }

    /**
     * load all json-templates
     */
    private void loadTargetTypes(ProtocolType type) {
        // Keeps names matching the regex .*\.json$, so "x.json" passes and "x.json.bak" does not.
        // defaults.json is skipped here because applyDefaults reads it on its own.
        final List<String> filenames = listFiles(TEMPLATE_PATH + "/" + type.name()).stream()
            .filter(name -> name.matches(".*\\.json$"))
            .filter(name -> !name.equals("defaults.json"))
            .collect(Collectors.toList());

        for (String filename : filenames) {
            loadTargetTypeMap(type, filename);
        }
    }

    /**
     * apply default target types & names for mapping entries to all idP target types, if they are absent in
     * the current idP target types map
     */
    private void applyDefaults(ProtocolType type) {
        // Merges on two levels. A target type the IdP lacks gets the whole default TargetNameMap.
        // An existing target type gets only the default target names it lacks, via putIfAbsent.
        // For example, defaults {user:{email:[a]}} merged into IdP {user:{name:[b]}} gives
        // {user:{name:[b], email:[a]}}. The default map and list objects are inserted by
        // reference, so every IdP entry that receives one shares the same instance.
        try {
            final String json = load(TEMPLATE_PATH + "/" + type.name() + "/" + "defaults.json");
            TargetTypeMap defaultTargetTypes = new ObjectMapper().readValue(json, TargetTypeMap.class);

            for (TargetTypeMap idpTargetTypes : templates.get(type).values()) {
                for (Entry<String, TargetNameMap> defaultTargetTypeEntry : defaultTargetTypes.entrySet()) {
                    String defaultTargetTypeKey = defaultTargetTypeEntry.getKey();
                    TargetNameMap defaultTargetNameMap = defaultTargetTypeEntry.getValue();

                    if (!idpTargetTypes.containsKey(defaultTargetTypeKey)) {
                        idpTargetTypes.put(defaultTargetTypeKey, defaultTargetNameMap);
                    } else {
                        TargetNameMap currentIdPTargetNameMap = idpTargetTypes.get(defaultTargetTypeKey);
                        for (Entry<String, List<AttributeMappingTemplate>> defaultMappingTemplateEntry : defaultTargetNameMap.entrySet()) {
                            String defaultTargetNameKey = defaultMappingTemplateEntry.getKey();
                            List<AttributeMappingTemplate> templateList = defaultMappingTemplateEntry.getValue();
                            currentIdPTargetNameMap.putIfAbsent(defaultTargetNameKey, templateList);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Wrapped in an unchecked exception so that a failed read or parse stops the
            // constructor, and with it the component.
            throw new SAMLSSORuntimeException("Loading AttributeMappingTemplatesFailed", e);
        }
    }

    /**
     * load json-file and store it in the map
     */
    private void loadTargetTypeMap(ProtocolType type, String filename) {
        try {
            final String json = load(filename);
            TargetTypeMap targetTypeMap = new ObjectMapper().readValue(json, TargetTypeMap.class);

            // A later file whose stripped name matches an earlier one replaces that earlier entry
            // in the protocol's map.
            AttributeMappingTemplateMap map = this.templates.get(type);
            if (map != null) {
                map.put(stripPathAndExtension(filename), targetTypeMap);
                this.templates.put(type, map);
            } else {
                AttributeMappingTemplateMap tmp = new AttributeMappingTemplateMap();
                tmp.put(stripPathAndExtension(filename), targetTypeMap);
                this.templates.put(type, tmp);
            }
        } catch (IOException e) {
            // The message includes the file name so the failing resource can be identified.
            throw new SAMLSSORuntimeException("Loading AttributeMappingTemplates from file " + filename + " failed", e);
        }
    }

    @Override
    public Map<ProtocolType, AttributeMappingTemplateMap> getTemplatesForAllProtocols() {
        // Returns the internal map itself, so any change a caller makes alters the shared state
        // that every other caller sees.
        return templates;
    }

    @Override
    public AttributeMappingTemplateMap getTemplates(ProtocolType protocolType) {
        // Returns null for NONE and for any protocol type that has no entry.
        return this.templates.get(protocolType);
    }

    @Override
    public AttributeMappingTemplateMap getAttributeMappingTemplates() {
        // Returns a new, empty map on every call. The loaded templates are reachable only through
        // the two protocol-aware getters above.
        return new AttributeMappingTemplateMap();
    }
}
