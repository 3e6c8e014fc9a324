/*
 * Opens classpath resources under resources/ through the current thread's context class loader;
 * templates live one level deeper, under resources/templates/.
 */
package com.priredex.export.birt23x;

import java.io.IOException;
import java.io.InputStream;

class ResourceLoader {

	private static ResourceLoader instance;

	private ResourceLoader() {
	}

	private static final String RESOURCE_DIR = "resources/";

	private static final String TEMPLATE_DIR = "templates/";

	static final ResourceLoader getInstance() {
		if (instance == null) {
			instance = new ResourceLoader();
		}
		return instance;
	}

	InputStream openResource(final String resource) throws IOException {
		// When the resource is absent, getResource returns null, and the chained openStream call
		// then throws NullPointerException rather than IOException.
		return Thread.currentThread().getContextClassLoader().getResource(ResourceLoader.RESOURCE_DIR.concat(resource)).openStream();
	}

	InputStream openTemplate(final String name) throws IOException {
		// For example, "template.docx" resolves to resources/templates/template.docx.
		return this.openResource(ResourceLoader.TEMPLATE_DIR.concat(name));
	}

}
