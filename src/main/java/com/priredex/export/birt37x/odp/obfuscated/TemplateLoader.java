package com.priredex.export.birt37x.odp.obfuscated;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Helper class for loading templates
 */
public final class TemplateLoader {

	private static TemplateLoader instance;

	private static final String TEMPLATE_PATH_PREFIX = "templates/";
	private static final String RESOURCE_PATH_PREFIX = "resources/";

	private TemplateLoader() {
	}

	/**
	 * Get TemplateLoader instance.
	 * 
	 * @return singleton instance of TemplateLoader
	 */
	public static final TemplateLoader getInstance() {
		if (instance == null) {
			instance = new TemplateLoader();
		}
		return instance;
	}

	public static InputStream openResource(final String resourcePath) throws IOException {
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		// Resolved through the thread's context class loader under "resources/". A missing
		// resource gives a null URL, so openStream throws NullPointerException.
		URL res = classLoader.getResource(RESOURCE_PATH_PREFIX + resourcePath);
		return res.openStream();
	}

	/**
	 * Get an InputStream for a Template. Call close() on stream after done with
	 * reading data.
	 * 
	 * @param zipEntryName
	 *            file name of template
	 * @return InputStream of the template
	 * @throws IOException
	 *             if a stream opening error occurs
	 */
	public final InputStream openTemplate(String zipEntryName) throws IOException {
		// For example "styles.xml" resolves to "resources/templates/styles.xml".
		return openResource(TEMPLATE_PATH_PREFIX + zipEntryName);
	}
}
