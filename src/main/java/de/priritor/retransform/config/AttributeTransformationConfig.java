package de.priritor.retransform.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One attribute mapping: source to target, with optional transformations. A required mapping whose source is missing
 * says so in its result.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AttributeTransformationConfig {

    public Source source;
    public Target target = Target.createEmpty();
    public Transformations transformations;
    public boolean required;

    public AttributeTransformationConfig() {
    }

    private AttributeTransformationConfig(Source source, Target target, Transformations transformations, boolean required) {
        this.source = source;
        this.target = target;
        this.transformations = transformations;
        this.required = required;
    }

    public static AttributeTransformationConfig create(String sourceAttribute) {
        return new AttributeTransformationConfig(Source.createSingle(sourceAttribute), Target.createEmpty(), null, false);
    }

    public static AttributeTransformationConfig create(String sourceAttribute, Target.Type targetType, String targetName) {
        return new AttributeTransformationConfig(Source.createSingle(sourceAttribute), Target.create(targetType, targetName),
                null, false);
    }

    public static AttributeTransformationConfig createRequired(Source source, Target target) {
        return createRequired(source, target, null);
    }

    public static AttributeTransformationConfig createRequired(Source source, Target target, Transformations transformations) {
        return new AttributeTransformationConfig(source, target, transformations, true);
    }

    public Target getTarget() {
        return target;
    }
}
