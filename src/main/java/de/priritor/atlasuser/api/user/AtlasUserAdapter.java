package de.priritor.atlasuser.api.user;

/**
 * Reads, creates and updates the host's users.
 */
public interface AtlasUserAdapter {

    /** The one user the reference names; FAILED if there is none or more than one. */
    AtlasUserResult readFirstUniqueUser(AtlasUserReference reference);

    /** Creates the user named by the reference (in its directory, or the first that can take it) with the attributes. */
    AtlasUserResult create(AtlasUser user);

    /** Gives the user named by the reference the attributes, leaving those it does not name. */
    AtlasUserResult update(AtlasUser user);
}
