package de.priritor.atlasuser.api.directory;

/**
 * A user directory of the host.
 */
public class AtlasDirectory {

    private final Long id;
    private final String name;
    private final boolean active;
    private final boolean atlasUser;
    private final boolean writable;

    public AtlasDirectory(Long id, String name, boolean active, boolean atlasUser, boolean writable) {
        this.id = id;
        this.name = name;
        this.active = active;
        this.atlasUser = atlasUser;
        this.writable = writable;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    /** The directory is one that User Sync keeps */
    public boolean isAtlasUser() {
        return atlasUser;
    }

    /** Users can be created in it */
    public boolean isWritable() {
        return writable;
    }
}
