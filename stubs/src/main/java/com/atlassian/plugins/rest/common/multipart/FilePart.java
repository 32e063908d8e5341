// Stand-in for Atlassian's REST plugin FilePart: a file uploaded in a multipart form.
package com.atlassian.plugins.rest.common.multipart;

import java.io.IOException;
import java.io.InputStream;

public interface FilePart {

    InputStream getInputStream() throws IOException;
}
