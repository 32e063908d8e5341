/*
 * Contract for checking an object within its parent object's context.
 */
package de.priritor.commons.validate.api;

public interface Validator<T,Parent> {
    ValidationResult validate(T object, Parent parent);
}
