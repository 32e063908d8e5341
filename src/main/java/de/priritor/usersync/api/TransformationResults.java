package de.priritor.usersync.api;

import java.util.LinkedHashMap;
import java.util.Map;

import de.priritor.retransform.api.AttributeTransformationResult;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The results of the attribute transformations of a synchronization, by target attribute.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TransformationResults {

    public Map<String, AttributeTransformationResult> attributeTransformationResults = new LinkedHashMap<>();

    /** A transformation rejected the user */
    public boolean isDropAll() {
        return attributeTransformationResults.values().stream().anyMatch(AttributeTransformationResult::isDropAll);
    }

    public Map<String, AttributeTransformationResult> getAttributeTransformationResults() {
        return attributeTransformationResults;
    }
}
