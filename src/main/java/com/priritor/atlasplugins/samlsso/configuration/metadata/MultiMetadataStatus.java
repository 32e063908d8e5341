/*
 * Serializable snapshot of the last common-metadata reload, stored on ConfigurationData. It can be
 * built from a merge result, copied from another status, or created by Jackson from stored JSON.
 * When writing, Jackson also emits the derived getters as lastUpdatedUTC and changed.
 * ignoreUnknown lets those extra properties be skipped when the JSON is read back.
 */
package com.priritor.atlasplugins.samlsso.configuration.metadata;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nonnull;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties( ignoreUnknown = true )
public class MultiMetadataStatus
{
    private final String message;

    private final List<String> changedIds;

    private final List<String> addedIds;

    private final List<String> removedIds;

    private final long lastUpdated;

    private final boolean success;

    /**
     * Each list is copied into a new ArrayList, so the status owns its lists. A null list throws
     * NullPointerException here, so stored JSON must contain all three arrays.
     */
    @JsonCreator
    public MultiMetadataStatus( @JsonProperty( "success" ) boolean success, @JsonProperty( "message" ) String message, @JsonProperty( "changedIds" ) List<String> changedIds, @JsonProperty( "addedIds" ) List<String> addedIds, @JsonProperty( "removedIds" ) List<String> removedIds, @JsonProperty( "lastUpdated" ) long lastUpdated )
    {
        this.success = success;
        this.message = message;
        this.changedIds = new ArrayList<>( changedIds );
        this.addedIds = new ArrayList<>( addedIds );
        this.removedIds = new ArrayList<>( removedIds );
        this.lastUpdated = lastUpdated;
    }

    /**
     * Stamps the snapshot with the current time in epoch milliseconds. lastUpdated therefore
     * records when the status was created.
     */
    public MultiMetadataStatus(MultiIdPMetadataMergeResult mergeResult) {
        this(mergeResult.isSuccess(), mergeResult.getMessage(), mergeResult.getChangedIds(), mergeResult.getAddedIds(), mergeResult.getRemovedIds(), Instant.now().toEpochMilli());
    }

    /**
     * Keeps the other status's timestamp instead of taking a new one.
     */
    public MultiMetadataStatus( @Nonnull MultiMetadataStatus other )
    {
        this( other.isSuccess(), other.getMessage(), other.getChangedIds(), other.getAddedIds(), other.getRemovedIds(), other.getLastUpdated() );
    }

    public String getMessage()
    {
        return message;
    }

    public List<String> getChangedIds()
    {
        return changedIds;
    }

    public List<String> getAddedIds()
    {
        return addedIds;
    }

    public List<String> getRemovedIds()
    {
        return removedIds;
    }

    public long getLastUpdated()
    {
        return lastUpdated;
    }

    /**
     * Renders lastUpdated as ISO-8601 UTC text ending in Z. Fractional seconds appear only when
     * the millisecond part is non-zero.
     */
    public String getLastUpdatedUTC()
    {
        return DateTimeFormatter.ISO_INSTANT.format( Instant.ofEpochMilli( lastUpdated ) );
    }

    public boolean isChanged()
    {
        return !changedIds.isEmpty() || !addedIds.isEmpty() || !removedIds.isEmpty();
    }

    public boolean isSuccess()
    {
        return success;
    }
}
