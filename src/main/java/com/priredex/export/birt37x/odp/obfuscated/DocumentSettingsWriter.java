/*
 * When the run properties of the document context carry language tags, a writer rule is registered
 * that targets the w:settings element and its w:themeFontLang child, using the same stream writer
 * and those tags. After that, finish from the base class runs. The entry name, the part name and
 * PART_NAME all hold the same path, word/settings.xml.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.ExportDocument;
import com.priredex.export.birt.odt.obfuscated.DocumentContext;
import com.priredex.export.birt.odt.obfuscated.LanguageTags;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

import com.priredex.export.birt.odt.obfuscated.ElementLookup;
import com.priredex.export.birt.odt.obfuscated.VmlWriter;
import com.priredex.export.birt.odt.obfuscated.ElementRef;

public final class DocumentSettingsWriter extends AbstractOdpShapeWriter {
   private static final String PART_NAME = "word/settings.xml";

   public final String getEntryName() {
      return "word/settings.xml";
   }

   public final String getPartName() {
      return "word/settings.xml";
   }

   @Override
   public final void writeBody(ExportDocument document) throws XMLStreamException, IOException {
      DocumentContext defaults = document.getContext();
      TextStyle runProps = defaults.runProps;
      LanguageTags languages = runProps.pen;
      // With no language tags, no rule is registered, and the settings part is only finished.
      if(languages != null) {
         ElementLookup factory = ElementLookup.forWriter(this.writer);
         QualifiedName settingsName = new QualifiedName("w", "settings");
         ElementRef settings = factory.elementNamed(settingsName);
         QualifiedName themeFontLangName = new QualifiedName("w", "themeFontLang");
         ElementRef themeFontLang = factory.elementNamed(themeFontLangName);
         // The rule fires between the start and end triggers built from the settings and
         // themeFontLang elements. The PartContext gives it the same writer and the language tags.
         VmlWriter elements = new VmlWriter(settings, themeFontLang);
         PartContext partContext = new PartContext(this.writer, languages);
         ElementWriter entryWriter = new ElementWriter(partContext, elements.startTrigger(), elements.endTrigger());
         this.addRule(entryWriter);
      }

      // This runs on both branches, so the part is finished whether or not a rule was added.
      super.finish();
   }
}
