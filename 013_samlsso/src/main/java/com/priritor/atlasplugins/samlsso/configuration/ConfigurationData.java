/*
 * Holds the plugin-wide SSO settings as public fields. JAXB reads them through field access and
 * Jackson serializes them to JSON, with the identity provider configurations written under a
 * wrapper element. equals and clone both walk the class's declared fields by reflection, so a
 * newly added field is compared and copied without touching either method. idpConfigurations is
 * the one field handled apart: equals compares it element by element in order, and clone copies
 * each element with its own clone. Two static helpers convert between newline-separated and
 * comma-separated text.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)        // Serialization stage. Values are inserted directly into fields of the object
@JsonIgnoreProperties(ignoreUnknown = true)  // Deserialization stage. Ignore unknown properties.
@JsonSerialize(include = JsonSerialize.Inclusion.ALWAYS) // Serialize null and empty strings too.
public final class ConfigurationData implements Cloneable
{
    /**
     * Kept out of the XML form. equals still reads this field through reflection, but both objects
     * yield the same static instance, so it never makes them differ.
     */
    @XmlTransient
    private final static Logger logger = LoggerFactory.getLogger(ConfigurationData.class);
    public String defaultRedirectUrl;
    public boolean overrideLoginUrl;
    public boolean overrideLogoutUrl;
    public String logoutUrl;
    public boolean enableUserForLogin;
    public String userGroupForEnablement;
    /**
     * Starts true, while the other booleans without an initializer start false.
     */
    public boolean redirectWithPOST = true;
    public boolean enableIdPSelection;
    public String jiraGroups;
    public String licenseString;
    public String useridTransformationRegex;
    public String useridTransformationReplacement;
    public String errorPageTemplate;
    public String loggedOutPageTemplate;
    public String idpSelectionPageTemplate;
    public String idpByEmailPageTemplate;
    public String serviceDeskErrorPageTemplate;
    public boolean enableIdPSelectionByEmailAddress;
    public String idpSelectionByEmailPageTemplate;
    public String groupsToAddUserTo;
    public String nonSsoDestinations;
    public String nonSsoUserAgents;
    public String enforceSsoDestinations;
    public String jiraIssueCollectors;
    public boolean redirectServiceDeskLogin;
    public boolean redirectDashboardUrl;
    public boolean setRememberMeCookie = false;
    /**
     * Both enforcement flags start true and clockSkew starts at 60 when no stored value overrides
     * them.
     */
    public boolean enforceResponseValidityDates = true;
    public boolean enforceResponseIDUniqueness = true;
    public int clockSkew = 60;
    public String licenseMessage;
    public boolean licensed;
    /**
     * equals compares this map with Map.equals, and clone hands the very same map instance to the
     * copy.
     */
    public Map<String, Long> directoryList;

    @Override
    public boolean equals(Object otherObject)
    {
        if (otherObject == null)
        {
            return false;
        }

        if (otherObject instanceof ConfigurationData)
        {
            ConfigurationData other = (ConfigurationData) otherObject;

            // Sizes and positions must match, so the same configurations in a different order make
            // the two objects unequal.
            if (this.idpConfigurations.size() != other.idpConfigurations.size())
            {
                return false;
            }
            for (int i = 0; i < this.idpConfigurations.size(); i++)
            {
                if (!this.idpConfigurations.get(i).equals(other.idpConfigurations.get(i)))
                {
                    return false;
                }
            }

            // Primitive fields come back boxed, so two clockSkew values of 60 compare as equal
            // Integer objects. Debug logging names only the first field found to differ.
            Field fields[] = this.getClass().getDeclaredFields();
            for (int i = 0; i < fields.length; i++)
            {
                if (fields[i].getName().equals("idpConfigurations"))
                {
                    continue;
                }
                try
                {
                    Object thisField = fields[i].get(this);
                    Object otherField = fields[i].get(other);
                    // A null on only one side means unequal. Two nulls count as equal, and the
                    // loop moves on.
                    if ((thisField == null) && (otherField != null))
                    {
                        logger.debug("{} differs", fields[i].getName());
                        return false;
                    }
                    if ((thisField != null) && (otherField == null))
                    {
                        logger.debug("{} differs", fields[i].getName());
                        return false;
                    }
                    if ((thisField != null) && (otherField != null))
                    {
                        if (!thisField.equals(otherField))
                        {
                            logger.debug("{} differs", fields[i].getName());
                            return false;
                        }
                    }
                }
                catch (Exception e)
                {
                    // Checked reflective exceptions are rethrown unchecked, so equals keeps its
                    // signature.
                    throw new RuntimeException(e);
                }
            }

            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Starts as an empty list, and equals and clone call into it without a null check.
     */
    @XmlElementWrapper(name = "idpConfigurations")
    @XmlElement(name = "idpConfiguration")
    public List<IdpConfiguration> idpConfigurations = new ArrayList<IdpConfiguration>();

    public IdpConfiguration defaultIdpConfiguration;

    @Override
    public ConfigurationData clone()
    {
        // The new object starts with its field initializers applied, including an empty
        // idpConfigurations list that the loop fills with per-element clones.
        ConfigurationData ret = new ConfigurationData();

        for (IdpConfiguration idpconfig : this.idpConfigurations)
        {
            ret.idpConfigurations.add(idpconfig.clone());
        }

        // Other instance fields are copied by plain assignment: strings and primitives end up
        // independent, but directoryList and defaultIdpConfiguration point at the same objects as
        // in the original. Static fields are skipped because the final logger cannot be set.
        Field fields[] = this.getClass().getDeclaredFields();
        for (int i = 0; i < fields.length; i++)
        {
            if (fields[i].getName().equals("idpConfigurations"))
            {
                continue;
            }
            if (Modifier.isStatic(fields[i].getModifiers()))
            {
                continue;
            }

            try
            {
                fields[i].set(ret, fields[i].get(this));
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }

        return ret;
    }

    /**
     * Trims both ends and then turns each newline into a comma, so a, newline, b, newline becomes
     * "a,b". A carriage return before a newline is kept. Null passes through as null.
     */
    protected static String newLinesToSeparators(String string)
    {
        if (string == null)
        {
            return null;
        }
        return string.trim().replaceAll("\n", ",");
    }

    /**
     * Converts the other way without trimming: "a,b" becomes a and b on separate lines. Commas
     * inside an entry are split too, and null stays null.
     */
    protected static String separatorsToNewLines(String string)
    {
        if (string == null)
        {
            return null;
        }
        return string.replaceAll(",", "\n");
    }

}
