package de.priritor.commons.validate.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jakarta.xml.bind.annotation.XmlElement;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

/**
 * Container for Validation Results. 
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ValidationResult {
    private List<String> errors = new ArrayList<>();
    private List<String> warnings = new ArrayList<>();
    private Map<String,ValidationResult> childMap = new HashMap<>();
    private List<ValidationResult> childList = new ArrayList<>();
  
    private final ObjectWriter jsonWriter = new ObjectMapper().writerWithDefaultPrettyPrinter();
      
    public ValidationResult() {};

    public static ValidationResult create() {
        return new ValidationResult();
    }
    
    /**
     * Constructor with initial load
     *
     * @param errorMsg If not null, this message gets added to a new list of error-messages
     * @param warnMsg  If not null, this message gets added to a new list of warnings
     */
    public ValidationResult(String errorMsg, String warnMsg) {
        if(errorMsg != null) {
            errors.add(errorMsg);
        }
        if(warnMsg != null) {
            warnings.add(warnMsg);
        }
    }
    
    /**
     * When adding to a list of children, set the result at a specific index
     * This will fill the list to the required size
     */
    public ValidationResult add(int index, ValidationResult child) {
        while(index >= childList.size())
            childList.add(null);
        
        childList.set(index, child);
        return this;
    }
    
    /**
     * When adding to a list of children, set the messages at a specific index
     * This will fill the list to the required size
     */
    public ValidationResult add(int index, String errorMessage, String warnMessage) {
        return add(index, new ValidationResult(errorMessage, warnMessage));
    }

    public ValidationResult add(int index, String errorMessage) {
        return add(index, errorMessage, null);
    }
    
    /**
     * Add a message to the list of Errors
     */
    public ValidationResult addMessage(String msg) {
        this.errors.add(msg);
        return this;
    }
    
    public ValidationResult addWarning(String warning) {
        this.warnings.add(warning);
        return this;
    }
    
    /**
     * Add a child when using a list of children
     */
    public ValidationResult add(ValidationResult child) {        
        childList.add(child);
        return this;
    }
    
    /**
     * Add a result with a key, for a map of results.
     * If run multiple times with the same key, only the last one gets added
     */
    public ValidationResult add(String key, ValidationResult child) {
        childMap.put(key, child);
        return this;
    }
    
    /**
     * Add a result with a key, for a map of results.
     * If run multiple times with the same key, only the last one gets added. 
     * The result message are your error and warning messages
     */
    public ValidationResult add(String key, String errorMessage, String warnMessage) {
        childMap.put(key, new ValidationResult(errorMessage, warnMessage));
        return this;
    }

    public ValidationResult add(String key, String errorMessage) {
        return add(key, errorMessage, null);
    }
    
    @XmlElement
    public List<String> getErrors() {
        return errors;
    }
    
    @XmlElement
    public List<String> getWarnings() {
        return warnings;
    }

    @XmlElement
    public Map<String,ValidationResult> getMap() {
        return childMap;
    }

    @XmlElement
    public List<ValidationResult> getList() {
        return childList;
    }
    
    public boolean isValid() {
        boolean thisIsValid = this.errors.isEmpty();
        
        for(ValidationResult mapResult : this.childMap.values())
            thisIsValid = thisIsValid && mapResult.isValid();
        
        for(ValidationResult listResult : this.childList) {
            if(listResult != null)
                thisIsValid = thisIsValid && listResult.isValid();
        }
        
        return thisIsValid;
    }

    /**
     * A copy of this tree without warnings and without the children that are valid
     */
    public ValidationResult reduceToErrors() {
        ValidationResult reduced = create();
        reduced.errors.addAll(errors);
        childMap.forEach((key, child) -> {
            if (!child.isValid())
                reduced.add(key, child.reduceToErrors());
        });
        for (int i = 0; i < childList.size(); i++) {
            ValidationResult child = childList.get(i);
            if (child != null && !child.isValid())
                reduced.add(i, child.reduceToErrors());
        }
        return reduced;
    }

    /**
     * The errors of this tree on one level, each child's errors under its path (e.g. "idps[1].certificate")
     */
    public ValidationResult simplifyToErrors() {
        ValidationResult simplified = create();
        collectErrors(null, simplified);
        return simplified;
    }

    private void collectErrors(String path, ValidationResult target) {
        if (path == null) {
            target.errors.addAll(errors);
        } else if (!errors.isEmpty()) {
            ValidationResult atPath = create();
            atPath.errors.addAll(errors);
            target.add(path, atPath);
        }
        childMap.forEach((key, child) -> child.collectErrors(path == null ? key : path + "." + key, target));
        for (int i = 0; i < childList.size(); i++) {
            if (childList.get(i) != null)
                childList.get(i).collectErrors((path == null ? "" : path) + "[" + i + "]", target);
        }
    }
    
    @Override
    public String toString() {
        try {
            return jsonWriter.writeValueAsString(this);
        } catch (IOException e) {
            throw new RuntimeException("Creating JSON failed", e);
        }
    }
}
