/*
 * Carries an immutable license check result whose five fields are fixed at construction and
 * exposed through getters. asMap copies them into a new mutable map keyed by the same property
 * names, one entry per field.
 */
package de.priritor.commons.license;

import java.util.HashMap;
import java.util.Map;

import jakarta.xml.bind.annotation.XmlRootElement;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Include.ALWAYS makes JSON output keep the message key even when it is null, and unknown
 * properties are ignored when reading.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.ALWAYS)
public class LicenseStatus {

    public LicenseStatus(boolean licensed, String message, boolean evaluation, boolean warning, boolean enforced) {
        this.licensed = licensed;
        this.message = message;
        this.evaluation = evaluation;
        this.warning = warning;
        this.enforced = enforced;
    }

    private final boolean licensed;
    private final String message;
    private final boolean evaluation;
    private final boolean warning;
    private final boolean enforced;

    public boolean isLicensed() {
        return licensed;
    }

    public String getMessage() {
        return message;
    }

    public boolean isEvaluation() {
        return evaluation;
    }

    public boolean isWarning() {
        return warning;
    }

    public boolean isEnforced() {
        return enforced;
    }

    /**
     * Each call builds a fresh HashMap, so callers may change the result without affecting this
     * instance; the booleans are stored autoboxed.
     */
    public Map<String,Object> asMap() {
        HashMap<String,Object> map = new HashMap<>();

        map.put("licensed",licensed);
        map.put("message",message);
        map.put("evaluation",evaluation);
        map.put("warning",warning);
        map.put("enforced",enforced);

        return map;
    }
}
