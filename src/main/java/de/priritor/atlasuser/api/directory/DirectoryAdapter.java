package de.priritor.atlasuser.api.directory;

import java.util.List;

/**
 * The host's user directories.
 */
public interface DirectoryAdapter {

    List<? extends AtlasDirectory> getDirectories();
}
