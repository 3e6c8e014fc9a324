package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.ExportDocument;
import com.priredex.export.birt.odt.obfuscated.DocumentContext;
import com.priredex.export.birt.odt.obfuscated.LanguageTags;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

/**
 * Writes the word/settings.xml part. The entry name and the part name are the same path.
 */
final class DocumentSettingsWriter extends AbstractWriter {
   private static final String PART_NAME = "word/settings.xml";

   public final String getEntryName() {
      return "word/settings.xml";
   }

   public final String getPartName() {
      return "word/settings.xml";
   }

   @Override
   final void writeBody(ExportDocument document) throws XMLStreamException, IOException {
      DocumentContext defaults = document.getContext();
      // defaults.runProps must be non-null, because it is dereferenced without a check.
      TextStyle runProps = defaults.runProps;
      LanguageTags languages = runProps.pen;
      if(languages != null) {
         XmlFactory factory = XmlFactory.of(this.context);
         QualifiedName settingsName = new QualifiedName("w", "settings");
         XmlElement settings = factory.create(settingsName);
         QualifiedName themeFontLangName = new QualifiedName("w", "themeFontLang");
         XmlElement themeFontLang = factory.create(themeFontLangName);
         ElementPair elements = new ElementPair(settings, themeFontLang);
         // The languages are handed to the part context so the entry writer can fill in
         // w:themeFontLang under w:settings.
         PartContext partContext = new PartContext(this.context, languages);
         ManifestEntryWriter entryWriter = new ManifestEntryWriter(partContext, elements.getFirst(), elements.getSecond());
         this.write(entryWriter);
      }

      super.finish();
   }
}
