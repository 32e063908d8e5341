package com.priritor.samlwrapper.api.tracker;

import java.util.Objects;

/**
 * A SAML message sent or received during a login or logout. Two informations are equal when they describe the same
 * message (direction, type and id), so a tracker replaces the earlier one when the message is added again.
 */
public class SAMLMessageInformation {

    public enum Direction {
        SENT, RECEIVED
    }

    public long timestamp;
    public Direction direction;
    /** AuthnRequest, Response, LogoutRequest or LogoutResponse */
    public String messageType;
    public String binding;
    public String id;
    public String inResponseTo;
    public String issuer;
    public String xml;

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof SAMLMessageInformation)) {
            return false;
        }
        SAMLMessageInformation that = (SAMLMessageInformation) other;
        return direction == that.direction && Objects.equals(messageType, that.messageType) && Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(direction, messageType, id);
    }
}
