package de.priritor.commons.validate.api;

/**
 * A {@link Validator} for an object that has no parent.
 */
public interface TopLevelValidator<T> extends Validator<T, Void> {
    ValidationResult validate(T object);

    @Override
    default ValidationResult validate(T object, Void parent) {
        return validate(object);
    }
}
