package de.priritor.retransform.api;

import de.priritor.commons.data.StructuredData;

/**
 * Computes the values of one target attribute (e.g. a user's e-mail address) from the attributes an IdP sent.
 */
public interface AttributeTransformer {

    AttributeTransformationResult transform(StructuredData attributes) throws TransformationFailedException;
}
