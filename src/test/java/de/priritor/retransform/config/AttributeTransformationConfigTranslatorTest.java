package de.priritor.retransform.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.commons.data.StructuredData;
import de.priritor.commons.util.boundedregex.RegexAndReplacement;
import de.priritor.retransform.api.AttributeTransformer;

class AttributeTransformationConfigTranslatorTest {

    /** Mappings as the stored configuration holds them, translated as a running SAML IdP configuration does. */
    @Test
    void storedMappingsTransformTheIdpAttributes() throws Exception {
        List<AttributeTransformationConfig> configs = Arrays.asList(
                AttributeTransformationConfig.create("ATTR_NAMEID", Target.Type.SYSTEM, "ATTR_NAME"),
                AttributeTransformationConfig.createRequired(Source.createFieldCombiner("{givenName} {sn}"), Target.createSystem("ATTR_FULLNAME")),
                AttributeTransformationConfig.createRequired(Source.createSingle("memberOf"), Target.createSystem("ATTR_GROUPS"),
                        Transformations.createRegexAndReplacement(true, Transformations.DropOption.DROP_VALUE_IF_NOT_APPLIED,
                                Collections.singletonList(new RegexAndReplacement("cn=(.*),ou=groups", "$1")))),
                AttributeTransformationConfig.createRequired(Source.createSingle("mail"), Target.createSystem("ATTR_EMAIL")));
        ObjectMapper objectMapper = new ObjectMapper();
        List<AttributeTransformationConfig> stored = objectMapper.readValue(objectMapper.writeValueAsString(configs),
                new TypeReference<List<AttributeTransformationConfig>>() {});

        Map<String, AttributeTransformer> transformers = new AttributeTransformationConfigTranslator(stored)
                .withProfilePrefix("JIRA.PROP.").withAddTheseStaticValues(Collections.emptyMap())
                .withDropAllIfValuesDontMatchAnyOfThese(Collections.emptyMap())
                .withRemoveValuesMatchingAnyOfThese(Collections.emptyMap()).withAtlasUserAdapter(null).translate();
        StructuredData attributes = StructuredData.create(Map.of("ATTR_NAMEID", List.of("jdoe"), "givenName", List.of("John"),
                "sn", List.of("Doe"), "memberOf", List.of("CN=Developers,OU=Groups", "cn=jdoe,ou=people")));

        assertEquals(List.of("jdoe"), transformers.get("ATTR_NAME").transform(attributes).getValues());
        assertEquals("John Doe", transformers.get("ATTR_FULLNAME").transform(attributes).getFirstValue());
        assertEquals(List.of("developers"), transformers.get("ATTR_GROUPS").transform(attributes).getValues());
        assertTrue(transformers.get("ATTR_EMAIL").transform(attributes).isDrop());
        assertTrue(transformers.get("ATTR_EMAIL").transform(attributes).getMessage().contains("mail"));
    }
}
