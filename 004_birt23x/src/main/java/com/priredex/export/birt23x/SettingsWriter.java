package com.priredex.export.birt23x;

import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes the report's language into word/settings.xml as the language of the document's text.
 */
final class SettingsWriter extends PartWriterBase implements DocumentPart {

	SettingsWriter(ZipPackageSession session) {
		super(session);
	}

	@Override
	public void prepare(DocumentExporter exporter) {
		partName = "word/settings.xml";
	}

	/**
	 * Without a locale the template's settings stay as they are.
	 */
	@Override
	public void write(DocumentExporter exporter) {
		Locale locale = exporter.getLocale();
		if (locale == null) {
			return;
		}
		Node settings = XmlUtil.findDescendant(xmlDocument, "w:settings");
		Element language = (Element) XmlUtil.findNode(settings, "w:themeFontLang");
		if (language == null) {
			language = xmlDocument.createElement("w:themeFontLang");
			settings.appendChild(language);
		}
		language.setAttribute("w:val", locale.toLanguageTag());
	}
}
