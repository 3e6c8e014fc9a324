/*
 * Runs as a stream step that writes one w:themeFontLang element from three locales. Each attribute
 * is written only when its locale has both a language and a country, so the element can end up
 * with no attributes at all.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.LanguageTags;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * Writes w:themeFontLang of the document settings from the document's languages: the first for
 * latin text, the second for complex scripts, the third for East Asian text. A language is written
 * as "language-country" when its locale has both.
 */
final class PartContext implements StreamStep {

	private final XmlStreamHandler writer;
	private final LanguageTags languages;

	PartContext(XmlStreamHandler writer, LanguageTags languages) {
		this.writer = writer;
		this.languages = languages;
	}

	@Override
	public final void run() throws XMLStreamException {
		writer.startElement("w", "themeFontLang");
		writeLanguage("val", languages.getPrimaryLocale());
		writeLanguage("bidi", languages.getSecondaryLocale());
		writeLanguage("eastAsia", languages.getTertiaryLocale());
		writer.endElement();
	}

	private void writeLanguage(String name, Locale locale) throws XMLStreamException {
		// A null locale, or one with only a language such as "en", writes nothing; language en
		// with country US writes "en-US".
		if (locale != null && locale.getLanguage().length() > 0 && locale.getCountry().length() > 0) {
			writer.writeAttribute("w", name, locale.getLanguage() + "-" + locale.getCountry());
		}
	}
}
