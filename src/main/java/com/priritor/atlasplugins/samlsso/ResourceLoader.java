package com.priritor.atlasplugins.samlsso;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Reads the resources shipped in the plugin jar.
 */
public final class ResourceLoader {

    public static class LoadingFailedException extends IOException {
        public LoadingFailedException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private ResourceLoader() {
    }

    /**
     * @return the resource paths (directory + "/" + file name) of the files in a resource directory
     */
    public static List<String> listFiles(String directory) {
        List<String> result = new ArrayList<>();
        URL url = ResourceLoader.class.getClassLoader().getResource(directory);
        if (url == null) {
            return result;
        }
        try {
            if ("jar".equals(url.getProtocol())) {
                JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                    String name = entries.nextElement().getName();
                    if (name.startsWith(directory + "/") && name.indexOf('/', directory.length() + 1) < 0
                            && name.length() > directory.length() + 1) {
                        result.add(name);
                    }
                }
            } else {
                File[] files = new File(url.toURI()).listFiles(File::isFile);
                for (File file : files == null ? new File[0] : files) {
                    result.add(directory + "/" + file.getName());
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new SAMLSSORuntimeException("Listing the resources in " + directory + " failed", e);
        }
        Collections.sort(result);
        return result;
    }

    public static String load(String resourcePath) throws LoadingFailedException {
        try (InputStream in = ResourceLoader.class.getClassLoader().getResourceAsStream(resourcePath)) {
            if (in == null) {
                throw new LoadingFailedException("Resource " + resourcePath + " not found", null);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new LoadingFailedException("Loading resource " + resourcePath + " failed", e);
        }
    }

    public static String stripPathAndExtension(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
