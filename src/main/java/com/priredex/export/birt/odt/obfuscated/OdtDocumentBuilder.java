/*
 * Builds the ODT body and the per-page paragraph styles. writeBody2 registers three rules: a
 * BodyWriter bounded by the meta user-defined and office text elements, an ElementWriter that
 * wraps a ParagraphWriter for office text, and SectionProperties that add soft page breaks to that
 * same element. writePage writes one paragraph style per page. That style is tied to the current
 * master page key, and ParagraphWriter refers to it by the same "BR" name.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import javax.xml.stream.XMLStreamException;

import com.priredex.export.birt37x.odp.obfuscated.AbstractContentWriter;
import com.priredex.export.birt37x.odp.obfuscated.AttributeSet;
import com.priredex.export.birt37x.odp.obfuscated.BodyWriter;
import com.priredex.export.birt37x.odp.obfuscated.ElementWriter;
import com.priredex.export.birt37x.odp.obfuscated.QualifiedName;
import com.priredex.export.birt37x.odp.obfuscated.SectionProperties;

final class OdtDocumentBuilder extends AbstractContentWriter {
    OdtDocumentBuilder() {
        super(ExportFormat.ODT);
    }

    @Override
    protected void writeBody2(ExportDocument doc) throws XMLStreamException {
        ElementLookup el = ElementLookup.forWriter(writer);
        ElementRef meta = el.elementNamed(new QualifiedName("meta", "user-defined"));
        ElementRef text = el.elementNamed(new QualifiedName("office", "text"));
        ElementPair boundary = new ElementPair(meta, text);

        BodyWriter cs = new BodyWriter(writer.reader, boundary, boundary);
        addRule(cs);

        ParagraphWriter pm = new ParagraphWriter(writer, cs, doc);
        addRule(new ElementWriter(pm, ElementRef.ALWAYS_FALSE, text));

        SectionProperties nav = new SectionProperties(writer, text);
        AttributeSet ft = new AttributeSet(writer.reader, writer.handler.writer);
        // Sets text:use-soft-page-breaks="true" on the office:text element targeted by the
        // SectionProperties rule.
        ft.put("text", "use-soft-page-breaks", "true");
        nav.attributes = ft;
        addRule(nav);
    }

    @Override
    protected void writePage(Page page) throws XMLStreamException {
        writer.startElement("style", "style");
        // The name "BR" plus the page number must match the style-name ParagraphWriter gives that
        // page's text:p; for example, page 3 gives BR3.
        writer.writeAttribute("style", "name", "BR" + page.getPageNumber());
        writer.writeAttribute("style", "parent-style-name", "Standard");
        writer.writeAttribute("style", "master-page-name", pageContext.buildKey());
        writer.writeAttribute("style", "family", "paragraph");

        // Only pages after the first get fo:break-before="page". Page 1's style BR1 has no
        // paragraph-properties child, so each later page's paragraph starts on a new page.
        if (page.getPageNumber() != 1) {
            writer.startElement("style", "paragraph-properties");
            writer.writeAttribute("fo", "break-before", "page");
            writer.endElement();
        }

        writer.endElement();
    }
}
