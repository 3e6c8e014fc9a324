/*
 * Copies a template XML part into a zip entry through AbstractZipWriter while the registered rules
 * change it. One rule drops a matched element range, one inserts new content before the end of a
 * matched element, and one rewrites the attributes of a matched element. Rules are built after
 * beginEntry and use part.writer, and finish writes out the copied part. The result is read back
 * from the zip and compared as text, without its XML declaration. In the expected text, empty
 * elements come out as start and end tag pairs.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.XMLStreamException;

import org.junit.jupiter.api.Test;

import com.priredex.export.birt.odt.obfuscated.AllCondition;
import com.priredex.export.birt.odt.obfuscated.AttributeValueCondition;
import com.priredex.export.birt.odt.obfuscated.ElementNameCondition;
import com.priredex.export.birt.odt.obfuscated.ElementPair;
import com.priredex.export.birt.odt.obfuscated.ElementRef;

/**
 * The template engine copies a template part through the rules the part writers register.
 */
class TemplateEngineTest {

	/**
	 * The graphic default style has a child, so removing it must drop the whole subtree. The page
	 * layout has two fo attributes, so one can be replaced while the other is kept.
	 */
	private static final String TEMPLATE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<office:document-styles xmlns:office=\"urn:o\" xmlns:style=\"urn:s\" xmlns:fo=\"urn:f\">"
			+ "<office:styles><style:default-style style:family=\"graphic\"><style:x/></style:default-style>"
			+ "<style:default-style style:family=\"paragraph\"/></office:styles>"
			+ "<office:automatic-styles><style:page-layout-properties fo:page-width=\"1cm\" fo:margin-top=\"2cm\"/>"
			+ "</office:automatic-styles></office:document-styles>";

	/**
	 * Supplies only the part name, which becomes the zip entry name that entry checks.
	 */
	private final AbstractZipWriter part = new AbstractZipWriter() {
		public String getPartName() {
			return "styles.xml";
		}
	};

	@Test
	void insertsReplacesAndRewritesAsTheRulesSay() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		part.beginEntry(new ByteArrayInputStream(TEMPLATE.getBytes(StandardCharsets.UTF_8)), out);
		// Final so that the inserting step below can write through it.
		final XmlStreamHandler writer = part.writer;

		// replaced: the graphic default style goes, the paragraph one stays
		ElementRef style = element("style", "default-style");
		// Matches a default-style only when its style:family is graphic. The paragraph default
		// style therefore fails the match and is copied.
		ElementRef graphic = new AllCondition(style,
				new AttributeValueCondition(writer, new Attribute(new QualifiedName("style", "family"), "graphic")));
		ElementPair range = new ElementPair(graphic, style);
		// With NOOP as the content, the expected output has the graphic default style and its
		// style:x child gone, while the paragraph one remains.
		part.addRule(new ElementWriter(StreamStep.NOOP, range, range));
		// inserted: a new style at the end of office:styles
		part.addRule(new ElementWriter(new StreamStep() {
			public void run() throws XMLStreamException {
				writer.startElement("style", "style");
				writer.writeAttribute("style", "name", "standard");
				writer.endElement();
			}
		}, ElementRef.ALWAYS_FALSE, element("office", "styles")));
		// rewritten: one attribute of the page layout replaced, one added
		SectionProperties layout = new SectionProperties(writer, element("style", "page-layout-properties"));
		// The replaced fo:page-width keeps its place before fo:margin-top, and the added
		// style:print-orientation comes after the existing attributes.
		layout.attributes.put("fo", "page-width", "21cm");
		layout.attributes.put("style", "print-orientation", "portrait");
		part.addRule(layout);
		// Finishes the copied part; closing out then flushes the compressed data into zip before
		// it is read.
		part.finish();
		out.close();

		assertEquals("<office:document-styles xmlns:office=\"urn:o\" xmlns:style=\"urn:s\" xmlns:fo=\"urn:f\">"
				+ "<office:styles><style:default-style style:family=\"paragraph\"></style:default-style>"
				+ "<style:style style:name=\"standard\"></style:style></office:styles>"
				+ "<office:automatic-styles><style:page-layout-properties fo:page-width=\"21cm\" fo:margin-top=\"2cm\""
				+ " style:print-orientation=\"portrait\"></style:page-layout-properties>"
				+ "</office:automatic-styles></office:document-styles>", entry(zip, "styles.xml"));
	}

	private ElementRef element(String prefix, String localName) {
		return new ElementNameCondition(part.writer, new QualifiedName(prefix, localName));
	}

	private static String entry(ByteArrayOutputStream zip, String name) throws Exception {
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
			assertEquals(name, in.getNextEntry().getName());
			String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// Drops everything up to the end of the XML declaration, so the comparison covers only
			// the elements.
			return xml.substring(xml.indexOf("?>") + 2);
		}
	}
}
