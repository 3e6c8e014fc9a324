/*
 * Base for the package writers. A subclass names its template and supplies the body visitor, the
 * whole-document parts, the per-sheet part writers and its document type; write drives them in a
 * fixed order on one ZipPackageSession opened from the template. createParts and createRelations
 * are called only after the session is open, so they can hand it to the writers they build. XML
 * and parser errors become ExportException, and nothing reaches the output stream unless every
 * step succeeds.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt.odt.obfuscated.ExportException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

/**
 * Writes a document as a package that starts from a template in resources/templates/. The body
 * writer adds the binary entries, each document part rewrites one XML part for the whole
 * document, and each sheet part rewrites one XML part per sheet.
 */
abstract class DocumentTemplate {

	final String templateName;
	/**
	 * The package being written; set by write before the hooks are called.
	 */
	ZipPackageSession session;

	DocumentTemplate(String templateName) {
		this.templateName = templateName;
	}

	abstract ElementVisitor createBody();

	abstract List<DocumentPart> createParts();

	abstract List<PartWriter> createRelations();

	abstract DocumentType getType();

	/**
	 * Each part gets its name from prepare, is loaded, written and saved. Sheet parts are told the
	 * document type first, then get the same steps for each sheet, with visitFrame naming the
	 * part and visitGroup writing it, and finally visitTextBox with the whole document.
	 */
	final void write(DocumentExporter exporter, OutputStream out) throws IOException, ExportException {
		// A fresh session is opened from the template on every call, so each write starts from the
		// unchanged template.
		session = new ZipPackageSession(ResourceLoader.getInstance().openTemplate(templateName));
		try {
			// Binary entries are added first, before any XML part that refers to them.
			createBody().visit(exporter);
			for (DocumentPart part : createParts()) {
				part.prepare(exporter);
				part.load();
				part.write(exporter);
				part.save();
			}
			// One list of writers is built and reused for every sheet, so visitFrame must set the
			// part name before load reads it.
			List<PartWriter> relations = createRelations();
			for (PartWriter part : relations) {
				part.visitNode(getType());
			}
			for (Sheet sheet : exporter.getSheets()) {
				for (PartWriter part : relations) {
					part.visitFrame(sheet);
					part.load();
					part.visitGroup(sheet);
					part.save();
				}
			}
			// After all the sheets, each writer gets a last pass over the whole document.
			for (PartWriter part : relations) {
				part.visitTextBox(exporter);
			}
		} catch (SAXException e) {
			throw new ExportException(e);
		} catch (ParserConfigurationException e) {
			throw new ExportException(e);
		} catch (TransformerException e) {
			throw new ExportException(e);
		}
		// Reached only when no step threw, so a failed export writes nothing to out; an
		// IOException from writing passes through.
		session.writeTo(out);
	}
}
