/*
 * Writes a part whose body adds nothing of its own: it calls finish, so the rest of the template's
 * settings.xml is copied unchanged.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

import com.priredex.export.birt.odt.obfuscated.ExportDocument;

/**
 * Writes the settings.xml entry of an OpenDocument package as the template holds it.
 */
public final class SettingsWriter extends AbstractOdpShapeWriter {

	@Override
	public final void writeBody(final ExportDocument document) throws XMLStreamException, IOException {
		super.finish();
	}

	public final String getPartName() {
		return "settings.xml";
	}
}
