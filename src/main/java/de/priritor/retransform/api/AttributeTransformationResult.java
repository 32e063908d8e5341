package de.priritor.retransform.api;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The outcome of one transformation: the values for the target attribute, or that the attribute is not to be set
 * (drop), or that the user is to be rejected (drop all), each with an optional message.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AttributeTransformationResult {

    public List<String> values = new ArrayList<>();
    public boolean drop;
    public boolean dropAll;
    public String message;

    public AttributeTransformationResult() {
    }

    public static AttributeTransformationResult values(List<String> values) {
        AttributeTransformationResult result = new AttributeTransformationResult();
        result.values = values;
        return result;
    }

    public static AttributeTransformationResult drop(String message) {
        AttributeTransformationResult result = new AttributeTransformationResult();
        result.drop = true;
        result.message = message;
        return result;
    }

    public static AttributeTransformationResult dropAll(String message) {
        AttributeTransformationResult result = drop(message);
        result.dropAll = true;
        return result;
    }

    /** The attribute is not to be set */
    public boolean isDrop() {
        return drop;
    }

    /** The user is to be rejected */
    public boolean isDropAll() {
        return dropAll;
    }

    public String getMessage() {
        return message;
    }

    public List<String> getValues() {
        return values;
    }

    @JsonIgnore
    public String getFirstValue() {
        return values == null || values.isEmpty() ? null : values.get(0);
    }
}
