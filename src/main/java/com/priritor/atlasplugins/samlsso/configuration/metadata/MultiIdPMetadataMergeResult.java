/*
 * Immutable outcome of merging one common metadata source, which covers several IdPs, into a
 * ConfigurationData. It carries a success flag, the resulting configuration, a validation outcome,
 * a message, and the ids of the IdPs that were changed, added or removed. Whether anything changed
 * is worked out from the three id lists rather than stored, and each count is simply a list size.
 * The reload job builds one of these per run and wraps it in a MultiMetadataStatus so it can be
 * persisted.
 */
package com.priritor.atlasplugins.samlsso.configuration.metadata;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;

import de.priritor.commons.validate.api.ValidationResult;

import jakarta.annotation.Nonnull;

import java.util.Collections;
import java.util.List;

@JsonAutoDetect
public class MultiIdPMetadataMergeResult
{
    @Nonnull
    private final String message;

    @Nonnull
    private final ConfigurationData configurationData;

    @Nonnull
    private final ValidationResult validationResult;

    @Nonnull
    private final List<String> changedIds;

    @Nonnull
    private final List<String> addedIds;

    @Nonnull
    private final List<String> removedIds;

    private final boolean success;

    /**
     * The lists are kept exactly as passed and are not copied, so a caller that later mutates them
     * also changes this result. MultiMetadataStatus takes its own copies.
     */
    public MultiIdPMetadataMergeResult(final boolean success, @Nonnull final ConfigurationData configurationData,
                                       @Nonnull final ValidationResult validationResult, @Nonnull final String message, @Nonnull final List<String> changedIds, @Nonnull final List<String> addedIds, @Nonnull final List<String> removedIds)
    {
        this.success = success;
        this.configurationData = configurationData;
        this.validationResult = validationResult;
        this.message = message;
        this.changedIds = changedIds;
        this.addedIds = addedIds;
        this.removedIds = removedIds;
    }

    /**
     * Used when no merge was attempted. success is true and all three id lists are empty, so
     * isChanged returns false and every count is zero.
     */
    @Nonnull
    public static MultiIdPMetadataMergeResult createdUnchanged(@Nonnull final ConfigurationData configurationData, @Nonnull final String message)
    {
        return new MultiIdPMetadataMergeResult(true, configurationData , ValidationResult.create(), message, Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
    }

    @Nonnull
    public String getMessage()
    {
        return message;
    }

    @Nonnull
    public ConfigurationData getConfigurationData()
    {
        return configurationData;
    }

    @Nonnull
    public ValidationResult getValidationResult()
    {
        return validationResult;
    }

    /**
     * Returns true as soon as any one of the three lists has an entry, regardless of success. For
     * example, a single removed id with nothing added or changed still counts as a change.
     */
    public boolean isChanged()
    {
        return !changedIds.isEmpty() || !addedIds.isEmpty() || !removedIds.isEmpty();
    }

    public boolean isSuccess()
    {
        return success;
    }



    public int getChangedCount()
    {
        return changedIds.size();
    }

    public int getAddedCount()
    {
        return addedIds.size();
    }

    public int getRemovedCount()
    {
        return removedIds.size();
    }

    @Nonnull
    public List<String> getChangedIds()
    {
        return changedIds;
    }

    @Nonnull
    public List<String> getAddedIds()
    {
        return addedIds;
    }

    @Nonnull
    public List<String> getRemovedIds()
    {
        return removedIds;
    }
}
