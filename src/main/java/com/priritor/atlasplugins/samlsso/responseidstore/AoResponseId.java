package com.priritor.atlasplugins.samlsso.responseidstore;

import net.java.ao.RawEntity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * The ID of a SAML Response that was accepted, and when.
 */
@Table("RESPONSEID")
public interface AoResponseId extends RawEntity<String> {

    @NotNull
    @PrimaryKey("RESPONSE_ID")
    @StringLength(255)
    String getResponseId();

    @NotNull
    @Indexed
    long getCreated();

    void setCreated(long created);
}
