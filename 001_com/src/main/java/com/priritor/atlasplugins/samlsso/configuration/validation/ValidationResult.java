package com.priritor.atlasplugins.samlsso.configuration.validation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Container for Validation Results. 
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public class ValidationResult {
    private List<String> errors = new ArrayList<>();
    private List<String> warnings = new ArrayList<>();
    private Map<String,ValidationResult> childMap = new HashMap<>();
    private List<ValidationResult> childList = new ArrayList<>();
  
    private final ObjectWriter jsonWriter = new ObjectMapper().writerWithDefaultPrettyPrinter();
      
    public ValidationResult() {};
    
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
    
    @Override
    public String toString() {
        try {
            return jsonWriter.writeValueAsString(this);
        } catch (IOException e) {
            throw new RuntimeException("Creating JSON failed", e);
        }
    }
}
