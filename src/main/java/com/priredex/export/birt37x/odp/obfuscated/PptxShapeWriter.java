/*
 * Writes a drawing shape as `sp` markup for PPTX or XLSX output through a shared XML stream
 * writer. writePresetGeometry emits the non-visual block (id from zOrder, name, optional shape
 * hyperlink, optional lock element), delegates the shape properties to the inherited
 * writeShapeProperties, and then writes a txBody holding bodyPr, lstStyle and every paragraph with
 * its runs when the shape has frame extras. Paragraph and run properties go through one
 * ParagraphWriter and one RunPropertiesWriter2, which the constructor builds from the context
 * defaults and which are reused for every shape. Each start call is paired with an end call, so
 * nesting must stay balanced across the helpers. The export format changes the macro and textlink
 * attributes, the nvPr element, the direction and anchor values and the hyperlink attributes.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.DocumentContext;
import com.priredex.export.birt.odt.obfuscated.TextDirection;

import javax.xml.stream.XMLStreamException;

final class PptxShapeWriter extends DrawingShapeWriter {

	/**
	 * Built once from the context's run defaults; every a:rPr written by this class goes through
	 * it.
	 */
	private RunPropertiesWriter2 runWriter;
	/**
	 * Built once from the context's paragraph defaults; every a:pPr written by this class goes
	 * through it.
	 */
	private ParagraphWriter paragraphWriter;

	/**
	 * styleDefaults is dereferenced here for paragraphProps and runProps, so it must be non-null.
	 */
	PptxShapeWriter(XmlStreamHandler elementWriter, ExportFormat exportType, DocumentContext styleDefaults) {
		super(elementWriter, exportType);
		paragraphWriter = new ParagraphWriter(elementWriter, exportType, styleDefaults.paragraphProps);
		runWriter = new RunPropertiesWriter2(elementWriter, exportType, styleDefaults.runProps);
	}

	/**
	 * Element order follows the DrawingML shape schema: nvSpPr, then the shape properties, then
	 * txBody; reordering these calls would give markup out of schema order.
	 */
	@Override
	final void writePresetGeometry(Shape shape) throws XMLStreamException {
		writer.startElement(prefix, "sp");

		// EXCEL: macro, textlink
		if (exportType == ExportFormat.XLSX) {
			// XLSX drawings get empty macro and textlink attributes, written right after sp is
			// started and before any child element.
			writer.writeAttribute("macro", "");
			writer.writeAttribute("textlink", "");
		}

		// <p:nvSpPr>
		writer.startElement(prefix, "nvSpPr");
		// <p:cNvPr id="1" name="Left Up Arrow 4"/>
		writer.startElement(prefix, "cNvPr");
		// The id is the shape's zOrder, e.g. zOrder 25 gives id="25", so two shapes with the same
		// zOrder get the same id.
		writer.writeAttribute("id", String.valueOf(shape.zOrder));
		writer.writeAttribute("name", shape.label);

		// The shape hyperlink is nested inside cNvPr, so it has to be written before cNvPr closes
		// below.
		if (shape.hasKind()) {
			writeHyperlink(writer, exportType, shape.anchor);
		}

		writer.endElement(); // cNvPr
		// <p:cNvSpPr/>
		writer.startElement(prefix, "cNvSpPr");
		// A touched shape gets an a:spLocks with five lock attributes, each set to "1"; otherwise
		// cNvSpPr stays empty.
		if (shape.touched) {
			writer.startElement("a", "spLocks");
			writer.writeAttribute("noChangeShapeType", String.valueOf(1));
			writer.writeAttribute("noSelect", String.valueOf(1));
			writer.writeAttribute("noRot", String.valueOf(1));
			writer.writeAttribute("noMove", String.valueOf(1));
			writer.writeAttribute("noGrp", String.valueOf(1));
			writer.endElement(); // a:spLocks
		}
		writer.endElement(); // cNvSpPr
		// <p:nvPr/>
		if (exportType == ExportFormat.PPTX) {
			// 'isPhoto' is ignored
			writer.writeEmptyElement(this.prefix, "nvPr");
		}
		// For XLSX nvSpPr holds only cNvPr and cNvSpPr, since nvPr is written for PPTX alone.
		writer.endElement(); // nvSpPr

		writeShapeProperties(shape);

		// The text body is written only when hasExtras is true; getExtras then supplies the frame
		// whose fields drive bodyPr and the paragraphs.
		if (shape.hasExtras()) {
			writer.startElement(prefix, "txBody");

			// <a:bodyPr wrap="none" lIns="45720" tIns="18288" rIns="45720" bIns="18288"
			// anchor="tr" />
			final FrameProperties frame = shape.getExtras();
			writer.startElement("a", "bodyPr");
			// Wrap is written only to turn it off; a wrapping frame leaves the attribute out.
			if (!frame.wrap)
				writer.writeAttribute("wrap", "none");

			if (frame.direction != TextDirection.DEFAULT)
				writer.writeAttribute("vert", frame.direction.valueFor(exportType));

			// Anchor and the four insets are always written; insets are raw numbers via
			// String.valueOf, e.g. leftInset 45720 gives lIns="45720".
			writer.writeAttribute("anchor", frame.verticalAlign.valueFor(exportType));
			writer.writeAttribute("lIns", String.valueOf(frame.leftInset));
			writer.writeAttribute("tIns", String.valueOf(frame.topInset));
			writer.writeAttribute("rIns", String.valueOf(frame.rightInset));
			writer.writeAttribute("bIns", String.valueOf(frame.bottomInset));

			// spAutoFit is a child of bodyPr, so it must come after all bodyPr attributes and
			// before bodyPr closes.
			if (frame.autoFit)
				writer.writeEmptyElement("a", "spAutoFit");

			writer.endElement(); // a:bodyPr

			// <a:lstStyle/>
			writer.writeEmptyElement("a", "lstStyle");
			// A paragraph with no runs still gets its a:pPr and a closing endParaRPr.
			for (Paragraph paragraph : frame.paragraphs) {
				writer.startElement("a", "p");

				final ParagraphStyle paraProps = paragraph.properties;
				final ParagraphWriter paraMisc = this.paragraphWriter;

				// pPr is opened and closed around writeParagraphAttributes, so that call must add
				// only attributes or children and leave the element open.
				paraMisc.writer.startElement("a", "pPr");
				paraMisc.writeParagraphAttributes(paraProps);
				paraMisc.writer.endElement();

				for (TextRun span : paragraph.runs) {
					writer.startElement("a", "r");
					
					final RunPropertiesWriter2 runwriter = runWriter;
					final TextStyle style = span.style;
					// rPr takes the run properties first and then an optional hlinkClick, which
					// must be written before rPr closes.
					runwriter.writer.startElement("a", "rPr");
					runwriter.writeAllRunProperties(style);

					// <a:hlinkClick r:id="rId3"
					// action="ppaction://hlinkfile"/></a:rPr>
					if (span.hasHyperlink()) {
						writeHyperlink(runwriter.writer, runwriter.relations, span.hyperlink);
					}
					runwriter.writer.endElement();

					writer.startElement("a", "t");
					writer.writeCharacters(span.text);
					writer.endElement(); // a:t
					writer.endElement(); // a:r
				}
				// endParaRPr follows all runs of the paragraph, as the last child of a:p.
				writer.writeEmptyElement("a", "endParaRPr");

				writer.endElement(); // a:p
			}
			writer.endElement(); // p:txBody

		}

		writer.endElement(); // sp
	}

	/**
	 * Writes only the nvSpPr block (cNvPr, cNvSpPr with optional locks, and nvPr for PPTX), with
	 * no shape properties or text.
	 */
	private void writeCustomGeometry(Shape shape) throws XMLStreamException {

		// <p:nvSpPr>
		writer.startElement(prefix, "nvSpPr");
		writeCNvPr(shape);
		// <p:cNvSpPr/>
		writer.startElement(prefix, "cNvSpPr");
		writeTransform(shape);
		writer.endElement(); // cNvSpPr
		// <p:nvPr/>
		if (exportType == ExportFormat.PPTX)
			// 'isPhoto' is ignored
			writer.writeEmptyElement(prefix, "nvPr");
		writer.endElement(); // nvSpPr
	}

	/**
	 * Writes nothing for an untouched shape; the caller must already have cNvSpPr open, since the
	 * lock element is its child.
	 */
	private void writeTransform(Shape shape) throws XMLStreamException {

		if (shape.touched) {
			writer.startElement("a", "spLocks");

			writer.writeAttribute("noChangeShapeType", String.valueOf(1));
			writer.writeAttribute("noSelect", String.valueOf(1));
			writer.writeAttribute("noRot", String.valueOf(1));
			writer.writeAttribute("noMove", String.valueOf(1));
			writer.writeAttribute("noGrp", String.valueOf(1));

			writer.endElement(); // a:spLocks
		}
	}

	/**
	 * Writes cNvPr with the same id, name and optional hyperlink as the inline code in
	 * writePresetGeometry.
	 */
	private void writeCNvPr(Shape shape) throws XMLStreamException {
		// <p:cNvPr id="25" name="Rectangle 24">
		writer.startElement(prefix, "cNvPr");

		writer.writeAttribute("id", String.valueOf(shape.zOrder));
		writer.writeAttribute("name", shape.label);

		if (shape.hasKind()) {
			// <a:hlinkClick r:id="rId3"/>
			writeHyperlink(writer, exportType, shape.anchor);
		}

		writer.endElement();
	}

	/**
	 * Writes the same txBody markup as the text branch of writePresetGeometry; it dereferences
	 * getExtras directly, so callers should check hasExtras first.
	 */
	private void writeTextBody(Shape shape) throws XMLStreamException {
		writer.startElement(prefix, "txBody");

		final FrameProperties frame = shape.getExtras();
		// <a:bodyPr wrap="none" lIns="45720" tIns="18288" rIns="45720" bIns="18288"
		// anchor="tr" />
		writer.startElement("a", "bodyPr");
		if (!frame.wrap)
			writer.writeAttribute("wrap", "none");

		if (frame.direction != TextDirection.DEFAULT)
			writer.writeAttribute("vert", frame.direction.valueFor(exportType));

		writer.writeAttribute("anchor", frame.verticalAlign.valueFor(exportType));
		writer.writeAttribute("lIns", String.valueOf(frame.leftInset));
		writer.writeAttribute("tIns", String.valueOf(frame.topInset));
		writer.writeAttribute("rIns", String.valueOf(frame.rightInset));
		writer.writeAttribute("bIns", String.valueOf(frame.bottomInset));

		if (frame.autoFit)
			writer.writeEmptyElement("a", "spAutoFit");

		writer.endElement(); // a:bodyPr

		writer.writeEmptyElement("a", "lstStyle");
		for (Paragraph paragraph : frame.paragraphs) {
			writer.startElement("a", "p");					
			final ParagraphStyle paraProps = paragraph.properties;
			final ParagraphWriter paraMisc = this.paragraphWriter;

			paraMisc.writer.startElement("a", "pPr"); 
			paraMisc.writeParagraphAttributes(paraProps);
			paraMisc.writer.endElement();

			for (TextRun span : paragraph.runs) {
				 
				writer.startElement("a", "r"); 
				 
				final RunPropertiesWriter2 runwriter = runWriter;
 
				final TextStyle style = span.style;
				runwriter.writer.startElement("a", "rPr");
				runwriter.writeAllRunProperties(style);

				// <a:hlinkClick r:id="rId3"
				// action="ppaction://hlinkfile"/></a:rPr>
				if (span.hasHyperlink()) {
					writeHyperlink(runwriter.writer, runwriter.relations, span.hyperlink);
				}
				runwriter.writer.endElement();

				writer.startElement("a", "t"); 
				writer.writeCharacters(span.text);
				writer.endElement(); // a:t
				writer.endElement(); // a:r
			}
			writer.writeEmptyElement("a", "endParaRPr");

			writer.endElement(); // a:p
		}

		writer.endElement(); // p:txBody

	}

	/**
	 * Writes a:bodyPr alone from a frame, with wrap and vert only when they differ from the
	 * defaults and spAutoFit as its only possible child.
	 */
	private void writeBodyProps(FrameProperties frame) throws XMLStreamException {
		writer.startElement("a", "bodyPr");

		if (!frame.wrap)
			writer.writeAttribute("wrap", "none");

		if (frame.direction != TextDirection.DEFAULT)
			writer.writeAttribute("vert", frame.direction.valueFor(exportType));

		writer.writeAttribute("anchor", frame.verticalAlign.valueFor(exportType));
		writer.writeAttribute("lIns", String.valueOf(frame.leftInset));
		writer.writeAttribute("tIns", String.valueOf(frame.topInset));
		writer.writeAttribute("rIns", String.valueOf(frame.rightInset));
		writer.writeAttribute("bIns", String.valueOf(frame.bottomInset));
		if (frame.autoFit)
			writer.writeEmptyElement("a", "spAutoFit");

		writer.endElement();
	}

	/**
	 * Writes one a:p: pPr through the shared paragraph writer, each run with its rPr and text,
	 * then endParaRPr.
	 */
	private void writeParagraph(Paragraph paragraph) throws XMLStreamException {
		writer.startElement("a", "p");

		final ParagraphStyle paraProps = paragraph.properties;
		final ParagraphWriter paraMisc = this.paragraphWriter;

		paraMisc.writer.startElement("a", "pPr");
		paraMisc.writeParagraphAttributes(paraProps);
		paraMisc.writer.endElement();

		for (TextRun run : paragraph.runs) {

			writer.startElement("a", "r");

			final RunPropertiesWriter2 runwriter = runWriter;

			final TextStyle style = run.style;
			runwriter.writer.startElement("a", "rPr");
			runwriter.writeAllRunProperties(style);

			// <a:hlinkClick r:id="rId3"
			// action="ppaction://hlinkfile"/></a:rPr>
			if (run.hasHyperlink()) {
				writeHyperlink(runwriter.writer, runwriter.relations, run.hyperlink);
			}
			runwriter.writer.endElement();

			writer.startElement("a", "t"); 
			writer.writeCharacters(run.text);
			writer.endElement(); // a:t
			writer.endElement(); // a:r
		}

		writer.writeEmptyElement("a", "endParaRPr");
		writer.endElement();
	}

	/**
	 * Writes one a:r whose rPr carries the run properties and an optional hyperlink, followed by
	 * the run text in a:t.
	 */
	private void writeRun(TextRun run) throws XMLStreamException {
		writer.startElement("a", "r");

		final RunPropertiesWriter2 runwriter = runWriter;
		final TextStyle style = run.style;

		runwriter.writer.startElement("a", "rPr");
		runwriter.writeAllRunProperties(style);

		// <a:hlinkClick r:id="rId3" action="ppaction://hlinkfile"/>
		// <a:hlinkClick r:id="rId3" action="ppaction://hlinksldjump"/>
		if (run.hasHyperlink()) {
			writeHyperlink(runwriter.writer, runwriter.relations, run.hyperlink);
		}
		runwriter.writer.endElement(); // a:rPr

		writer.startElement("a", "t");
		writer.writeCharacters(run.text);
		writer.endElement(); // a:t
		writer.endElement(); // a:r
	}

	/**
	 * Writes an a:hlinkClick whose r:id is "rId" plus the owner id, e.g. owner id 3 gives
	 * r:id="rId3"; the caller must have the parent element (cNvPr or rPr) open.
	 */
	static void writeHyperlink(XmlStreamHandler w, ExportFormat type, HyperlinkTarget ownerRef) throws XMLStreamException {
		w.startElement("a", "hlinkClick");
		w.writeAttribute("r", "id", "rId" + ownerRef.getOwnerId());

		final HyperlinkType type_ = ownerRef.getType();

		// PPTX adds an action only for EXTERNAL (hlinkfile) and PAGE (hlinksldjump) links; other
		// link types get no action. XLSX instead declares the relationships namespace on the
		// element itself.
		if (type == ExportFormat.PPTX) {
			if (type_ == HyperlinkType.EXTERNAL) {
				w.writeAttribute("action", "ppaction://hlinkfile");
			} else if (type_ == HyperlinkType.PAGE) {
				w.writeAttribute("action", "ppaction://hlinksldjump");
			}
		} else if (type == ExportFormat.XLSX)  {
			w.writeAttribute("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
		}
		w.endElement();
	}

}
