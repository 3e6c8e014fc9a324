/*
 * Decides once, at construction, whether the package is a presentation by checking for
 * ppt/presentation.xml, and prepare picks that part or word/settings.xml to match. write stores
 * the exporter's locale as a BCP 47 tag. Presentations get it on the lang attribute of every
 * a:defRPr; documents get it on the w:val of w:themeFontLang.
 */
package com.priredex.export.birt23x;

import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Writes the report's language into word/settings.xml as the language of the document's text; a
 * presentation keeps it in the default text style of ppt/presentation.xml.
 */
final class SettingsWriter extends PartWriterBase implements DocumentPart {

	private static final String PRESENTATION = "ppt/presentation.xml";

	private final boolean presentation;

	SettingsWriter(ZipPackageSession session) {
		super(session);
		// Checked against the package as it stands when the writer is built; parts added later do
		// not change the choice.
		presentation = session.getPackage().contains(PRESENTATION);
	}

	@Override
	public void prepare(DocumentExporter exporter) {
		partName = presentation ? PRESENTATION : "word/settings.xml";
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
		if (presentation) {
			// getElementsByTagName matches the qualified name at any depth, so every a:defRPr gets
			// the tag; Locale.US, for example, gives "en-US".
			NodeList runDefaults = xmlDocument.getElementsByTagName("a:defRPr");
			for (int i = 0; i < runDefaults.getLength(); i++) {
				((Element) runDefaults.item(i)).setAttribute("lang", locale.toLanguageTag());
			}
			return;
		}
		Node settings = XmlUtil.findDescendant(xmlDocument, "w:settings");
		Element language = (Element) XmlUtil.findNode(settings, "w:themeFontLang");
		if (language == null) {
			language = xmlDocument.createElement("w:themeFontLang");
			settings.appendChild(language);
		}
		// An existing w:val is overwritten and the element's other attributes are kept;
		// Locale.GERMANY gives "de-DE".
		language.setAttribute("w:val", locale.toLanguageTag());
	}
}
