package de.priritor.retransform.config;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.priritor.atlasplugins.samlsso.FieldCombiner;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.StructuredData;
import de.priritor.commons.util.boundedregex.BoundedRegex;
import de.priritor.commons.util.boundedregex.RegexAndReplacement;
import de.priritor.commons.util.boundedregex.RegexAndReplacementResult;
import de.priritor.commons.util.boundedregex.TimeoutExceededException;
import de.priritor.retransform.api.AttributeTransformationResult;
import de.priritor.retransform.api.AttributeTransformer;
import de.priritor.retransform.api.TransformationFailedException;

import jakarta.annotation.Nullable;

/**
 * Turns attribute mappings into transformers, one per target attribute name.
 */
public class AttributeTransformationConfigTranslator {

    /** Targets named "PRODUCT.…" belong to that host product only */
    private static final List<String> PRODUCTS = Arrays.asList("JIRA", "CONFLUENCE", "BITBUCKET", "BAMBOO", "FECRU");

    private final List<AttributeTransformationConfig> configs;
    private String profilePrefix;
    private Map<String, List<String>> staticValues = Collections.emptyMap();
    private Map<String, List<String>> dropAllIfValuesDontMatchAnyOfThese = Collections.emptyMap();
    private Map<String, List<String>> removeValuesMatchingAnyOfThese = Collections.emptyMap();

    public AttributeTransformationConfigTranslator(List<AttributeTransformationConfig> configs) {
        this.configs = configs == null ? Collections.emptyList() : configs;
    }

    /** The host's prefix ("JIRA.PROP.", "CONFLUENCE.UD.", ...): targets of other products are left out. */
    public AttributeTransformationConfigTranslator withProfilePrefix(String profilePrefix) {
        this.profilePrefix = profilePrefix;
        return this;
    }

    /** Values added to a target's values, with a transformer of its own if no mapping sets the target. */
    public AttributeTransformationConfigTranslator withAddTheseStaticValues(Map<String, List<String>> staticValues) {
        this.staticValues = staticValues;
        return this;
    }

    /** Per target, regular expressions one of which a value must match, or the user is rejected. */
    public AttributeTransformationConfigTranslator withDropAllIfValuesDontMatchAnyOfThese(Map<String, List<String>> regexes) {
        this.dropAllIfValuesDontMatchAnyOfThese = regexes;
        return this;
    }

    /** Per target, regular expressions whose matching values are removed. */
    public AttributeTransformationConfigTranslator withRemoveValuesMatchingAnyOfThese(Map<String, List<String>> regexes) {
        this.removeValuesMatchingAnyOfThese = regexes;
        return this;
    }

    /** The mappings of this version read only the IdP's attributes; none looks users up. */
    public AttributeTransformationConfigTranslator withAtlasUserAdapter(@Nullable AtlasUserAdapter atlasUserAdapter) {
        return this;
    }

    public Map<String, AttributeTransformer> translate() {
        Map<String, AttributeTransformer> transformers = new LinkedHashMap<>();
        for (AttributeTransformationConfig config : configs) {
            String target = config.target == null ? null : config.target.name;
            if (isForThisProfile(target)) {
                transformers.put(target, attributes -> filter(target, transform(config, attributes)));
            }
        }
        staticValues.forEach((target, values) -> {
            if (isForThisProfile(target)) {
                AttributeTransformer transformer = transformers.get(target);
                transformers.put(target, attributes -> addValues(
                        transformer == null ? AttributeTransformationResult.values(new ArrayList<>()) : transformer.transform(attributes),
                        values));
            }
        });
        return transformers;
    }

    private boolean isForThisProfile(String target) {
        int dot = target == null ? -1 : target.indexOf('.');
        if (profilePrefix == null || dot < 0) {
            return true;
        }
        String product = target.substring(0, dot);
        return !PRODUCTS.contains(product) || profilePrefix.startsWith(product + ".");
    }

    private static AttributeTransformationResult transform(AttributeTransformationConfig config, StructuredData attributes)
            throws TransformationFailedException {
        List<String> values = readSource(config.source, attributes.asMap());
        if (values.isEmpty()) {
            return AttributeTransformationResult.drop(config.required
                    ? "Required attribute " + config.source.value + " is missing" : null);
        }
        return AttributeTransformationResult.values(config.transformations == null ? values : apply(config.transformations, values));
    }

    private static List<String> readSource(Source source, Map<String, List<String>> attributes) throws TransformationFailedException {
        List<String> values = new ArrayList<>();
        if (source == null || source.value == null) {
            return values;
        }
        if (source.type == Source.Type.FIELD_COMBINER) {
            try {
                for (String field : FieldCombiner.getFieldNames(source.value)) {
                    if (attributes.get(field) != null && !attributes.get(field).isEmpty()) {
                        values.add(FieldCombiner.replaceFields(source.value, attributes).trim());
                        break;
                    }
                }
            } catch (ParseException e) {
                throw new TransformationFailedException("Invalid pattern " + source.value + ": " + e.getMessage(), e);
            }
        } else if (attributes.get(source.value) != null) {
            attributes.get(source.value).stream().filter(value -> value != null).forEach(values::add);
        }
        return values;
    }

    private static List<String> apply(Transformations transformations, List<String> values) throws TransformationFailedException {
        List<String> transformed = new ArrayList<>();
        for (String value : values) {
            if (transformations.toLowerCase) {
                value = value.toLowerCase(Locale.ROOT);
            }
            List<RegexAndReplacement> regexAndReplacements = transformations.regexAndReplacements;
            if (regexAndReplacements == null || regexAndReplacements.isEmpty()) {
                transformed.add(value);
                continue;
            }
            RegexAndReplacementResult result = RegexAndReplacement.apply(value, regexAndReplacements);
            if (!result.success) {
                throw new TransformationFailedException("Transforming " + value + " failed: " + result.message);
            }
            if (result.result != null) {
                if (!result.result.isEmpty()) {
                    transformed.add(result.result);
                }
            } else if (transformations.dropOption != Transformations.DropOption.DROP_VALUE_IF_NOT_APPLIED) {
                transformed.add(value);
            }
        }
        return transformed;
    }

    private AttributeTransformationResult filter(String target, AttributeTransformationResult result) throws TransformationFailedException {
        if (result.isDrop()) {
            return result;
        }
        List<String> values = new ArrayList<>();
        for (String value : result.getValues()) {
            if (!matchesAny(value, removeValuesMatchingAnyOfThese.get(target))) {
                values.add(value);
            }
        }
        List<String> allowed = dropAllIfValuesDontMatchAnyOfThese.get(target);
        if (allowed != null) {
            boolean anyAllowed = false;
            for (String value : values) {
                anyAllowed = anyAllowed || matchesAny(value, allowed);
            }
            if (!anyAllowed) {
                return AttributeTransformationResult.dropAll("No value of " + target + " is allowed");
            }
        }
        return AttributeTransformationResult.values(values);
    }

    private static boolean matchesAny(String value, List<String> regexes) throws TransformationFailedException {
        if (regexes != null) {
            for (String regex : regexes) {
                try {
                    if (BoundedRegex.matches(regex, value, RegexAndReplacement.TIMEOUT_MILLIS)) {
                        return true;
                    }
                } catch (TimeoutExceededException e) {
                    throw new TransformationFailedException("Matching " + value + " against " + regex + " took too long", e);
                }
            }
        }
        return false;
    }

    private static AttributeTransformationResult addValues(AttributeTransformationResult result, List<String> values) {
        if (result.isDropAll()) {
            return result;
        }
        List<String> combined = new ArrayList<>(result.isDrop() ? Collections.emptyList() : result.getValues());
        values.stream().filter(value -> !combined.contains(value)).forEach(combined::add);
        return AttributeTransformationResult.values(combined);
    }
}
