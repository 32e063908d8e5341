package com.priritor.atlasplugins.samlsso.configuration.validation;

public interface Validator<T,Parent> {
    ValidationResult validate(T object, Parent parent);
}
