/*
 * Gathers configuration properties and license data for the component from two places: resources
 * on the context class loader, and files in the directory that holds this code's own archive or
 * class folder. loadConfig first merges every classpath copy of the properties resource, then
 * overlays a file of the same name from that directory, so that file wins on key clashes.
 * loadLicenses passes each readable .lic file in that directory to the given holder, then each
 * resource listed by LicenseSource, and skips single failing licenses. getJarDirectory is the
 * shared step that locates the directory for both.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.CodeSource;
import java.util.Enumeration;
import java.util.Properties;

public final class DocumentFinalizer {

    private static final String ROOT_PREFIX = "com/priredex/";
    private static final String CONFIG_FILE_NAME = "EmitterConfig.properties";

    /**
     * Returns the merged properties; a missing or unreadable file leaves the classpath values as
     * they were.
     */
    static Properties loadConfig() {
        final String path = getJarDirectory();
        Properties properties = loadClasspathConfig();

        File jar = new File(path + File.separatorChar + CONFIG_FILE_NAME);
        try {
            // Properties.load replaces keys already read from the classpath, so values in this
            // file take precedence over them.
            properties.load(new FileInputStream(jar));
        } catch (FileNotFoundException ignored) {
            //nop
        } catch (IOException ignored) {
            //nop
        }
        return properties;
    }

    private static Properties loadClasspathConfig() {
        Properties properties = new Properties();
        try {
            Thread currentThread = Thread.currentThread();
            ClassLoader loader = currentThread.getContextClassLoader();
            // getResources returns every match the loader can see; each is loaded in turn, so a
            // later copy overwrites keys of an earlier one, and an IOException ends the loop but
            // keeps what was read so far.
            Enumeration<URL> file = loader.getResources(ROOT_PREFIX + CONFIG_FILE_NAME);
            while (file.hasMoreElements()) {
                properties.load(file.nextElement().openStream());
            }
        } catch (IOException ignore) {
            //nop
        }
        return properties;
    }

    /**
     * The holder's loadLicense decides whether a stream is accepted; a LicenseException2 or
     * IOException from it only skips that one file.
     */
    public static void loadLicenses(LicenseHolder license) {
        try {
            String path = getJarDirectory();
            File currentFile = new File(path);
            // listFiles returns null when the path is not a readable directory; the exception that
            // follows is caught by the outer block, so the directory scan is skipped and the
            // resource step below still runs.
            for (File f : currentFile.listFiles()) {
                if (f.getName().endsWith(".lic") && !f.isDirectory() && f.canRead()) {
                    try {
                        FileInputStream in = new FileInputStream(f);
                        license.loadLicense(in);
                    } catch (LicenseException2 ignore) {
                        //nop
                    } catch (IOException ignore) {
                        //nop
                    }
                }
            }
        } catch (Exception ignore) {
            //nop
        }

        // Kept in its own try so resource licenses are still loaded when the directory scan
        // failed.
        try {
            loadLicenseResources(license);
        } catch (Exception ignore) {
            //nop
        }
    }

    /**
     * Cuts the code source path after its last slash, so a location ending in lib/x.jar gives the
     * lib/ folder with the trailing slash kept; a location that is itself a folder ending in a
     * slash is returned whole.
     */
    private static String getJarDirectory() {
        CodeSource src = DocumentFinalizer.class.getProtectionDomain().getCodeSource();
        URL url = src.getLocation();
        //get the path of folder that contains the jar
        String path = url.getPath().substring(0, url.getPath().lastIndexOf("/") + 1);
        try {
            //---decode "%20" to " "(whitespace)
            path = URLDecoder.decode(path, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
            //nop
        }
        return path;
    }

    /**
     * NoClassDefFoundError is caught as well, so if the class LicenseSource depends on cannot be
     * loaded at run time this step is skipped instead of failing the caller.
     */
    private static void loadLicenseResources(LicenseHolder license) {
        try {
            LicenseSource source = new LicenseSource();
            Enumeration<URL> file = source.getLicenseResources();
            while (file.hasMoreElements()) {
                URL url = file.nextElement();
                try {
                    InputStream in = source.getLicenseStream(url);
                    license.loadLicense(in);
                } catch (LicenseException2 ignore) {
                    //nop
                } catch (IOException ignore) {
                    //nop
                }
            }
        } catch (Exception ignore) {
            //nop
        } catch (NoClassDefFoundError ignore) {
            //nop
        }
    }

    /**
     * Tries the resource inside the archive at the code location through a jar: URL first; on
     * failure it scans class loader resources of that name and opens the first whose URL contains
     * the location text, otherwise throws IOException.
     */
    private static InputStream openResource(String resourceName) throws IOException {
        Class clazz = DocumentFinalizer.class;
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
                if (url.toString().contains(clazzBasePath)) {
                    return url.openStream();
                }
            }
        }
        throw new IOException(resourceName + " not found");
    }

}
