// Stand-in for Atlassian Crowd's DirectoryInstanceLoader: the runtime directory behind a configured one.
package com.atlassian.crowd.directory.loader;

import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryInstantiationException;

public interface DirectoryInstanceLoader {

    RemoteDirectory getDirectory(Directory directory) throws DirectoryInstantiationException;
}
