/*
 * Opens a named resource that belongs to the same archive or folder as this class. It first builds
 * a jar: URL from the class's code source location. If opening that fails, as when the location is
 * a directory rather than an archive, it searches context class loader resources of that name and
 * takes the first whose URL contains the location text. If neither works it throws IOException
 * naming the resource.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

public final class ResourceStreams {

    public static InputStream openResource(String resourceName) throws IOException {
        Class clazz = ResourceStreams.class;
        String clazzBasePath = clazz.getProtectionDomain().getCodeSource().getLocation().toString();

        try {
            InputStream result = new URL("jar:" + clazzBasePath + "!/" + resourceName).openStream();
            return result;
        } catch (Exception e) {
            Thread currentThread = Thread.currentThread();
            ClassLoader loader = currentThread.getContextClassLoader();
            Enumeration<URL> file = loader.getResources(resourceName);
            while (file.hasMoreElements()) {
                URL url = file.nextElement();
                // A substring test on the full location text, so a resource under a folder
                // location such as file:/app/classes/ matches when its URL starts with that text.
                if (url.toString().contains(clazzBasePath)) {
                    return url.openStream();
                }
            }
        }
        throw new IOException(resourceName + " not found");
    }
}
