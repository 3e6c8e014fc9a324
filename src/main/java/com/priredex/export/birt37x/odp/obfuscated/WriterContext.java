/*
 * Copies an XML template part event by event from a StAX reader to a writer, letting registered
 * rules replace, wrap or capture elements on the way; the class comment lists the three kinds.
 * Rules are added with addRule before process runs. process tests them in registration order on
 * every element event, and it keeps a depth and a dropped depth so it can skip the rest of any
 * element it leaves out. The writer is wrapped in CountingWriter, which keeps openElements
 * current, so process can tell whether a replacing step left a start tag open. The helper write
 * methods let steps write markup through that same counting writer, and close flushes and closes
 * it.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * The template copier: streams one template part from the reader to the writer and runs the rules
 * registered before process.
 * <ul>
 * <li>ElementWriter: where its replace condition holds on a start element, its step runs there and
 * the template element is left out (a step that leaves a start tag open takes the element's place
 * instead, and the element's content and end tag follow); where its append condition holds on an
 * end element, its step runs before that end tag.</li>
 * <li>SectionProperties: the start element where its condition holds is written with its attribute
 * set, after its header step if it has one; its body step takes the place of the element's
 * content and end tag.</li>
 * <li>BodyWriter: the element where its start condition holds is captured, whole, into its buffer
 * instead of the output, to be replayed once per page.</li>
 * </ul>
 * Start conditions are tested on start elements and end conditions on end elements, every rule on
 * every element, so that range conditions keep their state.
 */
public final class WriterContext {

	/**
	 * Null in a context built from an XmlFactory2; process reads from it, so only a context built
	 * with a reader can run process.
	 */
	public final XMLStreamReader reader;
	public final XMLStreamWriter writer;
	/** The stream the writer writes to, for bytes written as they are after a flush. */
	public final OutputStream stream;
	/**
	 * Used both to create the writer and in the XML declaration that process writes.
	 */
	private final String charset;
	/**
	 * Each list keeps registration order; among sections whose condition holds on one element, the
	 * first registered one wins.
	 */
	private final List<BodyWriter> buffers = new ArrayList<BodyWriter>();
	private final List<ElementWriter> rules = new ArrayList<ElementWriter>();
	private final List<SectionProperties> sections = new ArrayList<SectionProperties>();
	/** Elements the writer has open. */
	private int openElements;

	public WriterContext(XMLStreamReader reader, OutputStream output, String charset) throws XMLStreamException {
		this.reader = reader;
		this.charset = charset;
		this.stream = output;
		// Every write goes through CountingWriter, including the public helpers and rule steps
		// that use writer directly, so openElements stays exact.
		this.writer = new CountingWriter(XMLOutputFactory.newInstance().createXMLStreamWriter(output, charset));
	}

	/** A context that writes a part from nothing: it has no reader and no rules to run. */
	WriterContext(XmlFactory2 factory, OutputStream output) throws XMLStreamException {
		this.reader = null;
		this.charset = "UTF-8";
		this.stream = output;
		// charset is assigned on the line above, before this line reads it, so the writer encodes
		// UTF-8.
		this.writer = new CountingWriter(factory.output.createXMLStreamWriter(output, charset));
	}

	public void addRule(ElementWriter rule) {
		rules.add(rule);
	}

	public void addRule(SectionProperties rule) {
		sections.add(rule);
	}

	public void addRule(BodyWriter rule) {
		buffers.add(rule);
	}

	/**
	 * Copies the rest of the template. A second call finds the reader at the end and does nothing.
	 */
	public void process() throws XMLStreamException, IOException {
		// Nesting depth of the reader's current element: it is raised at each start and lowered
		// only after the end is handled, so an element's start and end see the same value.
		int depth = 0;
		// depth of the template element being left out, 0 when none is
		int dropped = 0;
		// A declaration is written only while the reader is still at document start; it falls back
		// to version 1.0 when the template declares none.
		if (reader.getEventType() == XMLStreamConstants.START_DOCUMENT) {
			writer.writeStartDocument(charset, reader.getVersion() != null ? reader.getVersion() : "1.0");
		}
		while (reader.hasNext()) {
			switch (reader.next()) {
			// Already handled before the loop, so it is skipped here.
			case XMLStreamConstants.START_DOCUMENT:
				break;
			case XMLStreamConstants.START_ELEMENT: {
				depth++;
				// Anything inside an element being left out is taken as well; the buffer calls
				// below still run so each BodyWriter sees every start.
				boolean taken = dropped != 0;
				for (BodyWriter buffer : buffers) {
					// The non-short-circuit |= makes every buffer's startElement run, whatever an
					// earlier one returned.
					taken |= buffer.startElement();
				}
				SectionProperties section = null;
				// Every condition is tested even after a match, so range conditions keep their
				// state.
				for (SectionProperties rule : sections) {
					if (rule.condition.test() && section == null) {
						section = rule;
					}
				}
				boolean replaced = false;
				// The open count before the steps run. Comparing it afterwards separates a step
				// that left a start tag open (count one higher) from one that wrote a whole
				// element or nothing (count unchanged).
				int open = openElements;
				// Conditions are tested even on taken elements, but steps run only when the
				// element is not taken, so captured or dropped content gets no replacement.
				for (ElementWriter rule : rules) {
					if (rule.replaceCondition.test()) {
						replaced = true;
						if (!taken) {
							rule.step.run();
						}
					}
				}
				if (taken) {
					break;
				}
				// a section that writes the element's content writes the element, whatever replaces it
				if (replaced && (section == null || section.body == null)) {
					// Example: a step writes one empty element at depth 3, so the count is
					// unchanged and dropped becomes 3, which skips the template's content and end
					// tag. A step that only opened a start tag leaves dropped at 0, so the
					// template's content follows and its end tag closes the step's element.
					if (openElements == open) {
						dropped = depth;
					}
					break;
				}
				// A header step writes the start tag in place of the copied one.
				if (section != null && section.header != null) {
					section.header.run();
				} else {
					new XmlStartElementWriter(reader, writer).write();
				}
				(section != null ? section.attributes : new AttributeSet(reader, writer)).write();
				if (section != null && section.body != null) {
					section.body.run();
					// The body stands in for the content and the end tag, so the rest of the
					// element is dropped and its end event writes no tag.
					dropped = depth;
				}
				break;
			}
			case XMLStreamConstants.END_ELEMENT: {
				// Same taking rule as for start elements, so every buffer sees the matching end.
				boolean taken = dropped != 0;
				for (BodyWriter buffer : buffers) {
					taken |= buffer.endElement();
				}
				for (ElementWriter rule : rules) {
					if (rule.appendCondition.test()) {
						rule.step.run();
					}
				}
				// This closes whatever the writer opened last, which after a header or an
				// open-leaving step is that step's element.
				if (!taken) {
					endElement();
				}
				// Cleared only at the dropped element's own depth, so ends nested inside it stay
				// dropped; for the dropped element itself, taken was true, so its end tag was not
				// written either.
				if (dropped == depth) {
					dropped = 0;
				}
				depth--;
				break;
			}
			case XMLStreamConstants.CHARACTERS:
			case XMLStreamConstants.SPACE:
			case XMLStreamConstants.CDATA: {
				boolean taken = dropped != 0;
				for (BodyWriter buffer : buffers) {
					taken |= buffer.characters();
				}
				if (!taken) {
					writer.writeCharacters(reader.getText());
				}
				break;
			}
			case XMLStreamConstants.COMMENT:
				// Comments and processing instructions are dropped only inside a left-out element.
				if (dropped == 0) {
					writer.writeComment(reader.getText());
				}
				break;
			case XMLStreamConstants.PROCESSING_INSTRUCTION:
				if (dropped == 0) {
					writer.writeProcessingInstruction(reader.getPITarget(), reader.getPIData());
				}
				break;
			case XMLStreamConstants.END_DOCUMENT:
				// Under StAX, writeEndDocument closes any elements still open; CountingWriter
				// resets its count to match.
				writer.writeEndDocument();
				break;
			default:
				break;
			}
		}
		// Flushed so everything written is in stream before a caller writes bytes to stream
		// directly.
		writer.flush();
	}

	public void startElement(String prefix, String localName) throws XMLStreamException {
		// qualify builds the prefixed name as one string, and the single-argument StAX call writes
		// it as given, with no namespace lookup.
		writer.writeStartElement(qualify(prefix, localName));
	}

	public void startElement(String localName) throws XMLStreamException {
		writer.writeStartElement(localName);
	}

	public void writeAttribute(String localName, String value) throws XMLStreamException {
		writer.writeAttribute(localName, value);
	}

	public void writeAttribute(String prefix, String localName, String value) throws XMLStreamException {
		writer.writeAttribute(qualify(prefix, localName), value);
	}

	public void writeEmptyElement(String prefix, String localName) throws XMLStreamException {
		writer.writeEmptyElement(qualify(prefix, localName));
	}

	public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException {
		writer.writeNamespace(prefix, namespaceURI);
	}

	/** Writes text content; null writes nothing. */
	public void writeText(String text) throws XMLStreamException {
		if (text != null) {
			writer.writeCharacters(text);
		}
	}

	/** Closes the element opened last. */
	public void endElement() throws XMLStreamException {
		writer.writeEndElement();
	}

	public void close() throws XMLStreamException {
		// StAX close does not close the underlying output stream, so the caller still owns stream.
		writer.flush();
		writer.close();
	}

	static String qualify(String prefix, String localName) {
		// Example: qualify("text", "p") gives "text:p", while a null or empty prefix gives just
		// "p".
		return prefix == null || prefix.length() == 0 ? localName : prefix + ":" + localName;
	}

	/**
	 * Counts the elements open on the writer, so process can tell a step that opened the element it
	 * replaces from one that wrote a whole element.
	 */
	private final class CountingWriter implements XMLStreamWriter {
		/**
		 * The writer every call is passed on to; this class only adds the count.
		 */
		private final XMLStreamWriter out;

		CountingWriter(XMLStreamWriter out) {
			this.out = out;
		}

		public void writeStartElement(String localName) throws XMLStreamException {
			out.writeStartElement(localName);
			// The count rises only after the delegate succeeds, so a failing write is not counted.
			openElements++;
		}

		public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException {
			out.writeStartElement(namespaceURI, localName);
			openElements++;
		}

		public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
			out.writeStartElement(prefix, localName, namespaceURI);
			openElements++;
		}

		public void writeEndElement() throws XMLStreamException {
			out.writeEndElement();
			openElements--;
		}

		/**
		 * An empty element opens and closes at once, so it is not counted; this is why a step that
		 * writes whole elements leaves the count unchanged.
		 */
		public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException {
			out.writeEmptyElement(namespaceURI, localName);
		}

		public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
			out.writeEmptyElement(prefix, localName, namespaceURI);
		}

		public void writeEmptyElement(String localName) throws XMLStreamException {
			out.writeEmptyElement(localName);
		}

		public void writeEndDocument() throws XMLStreamException {
			out.writeEndDocument();
			// Zeroed because ending the document closes every open element.
			openElements = 0;
		}

		public void close() throws XMLStreamException {
			out.close();
		}

		public void flush() throws XMLStreamException {
			out.flush();
		}

		public void writeAttribute(String localName, String value) throws XMLStreamException {
			out.writeAttribute(localName, value);
		}

		public void writeAttribute(String prefix, String namespaceURI, String localName, String value) throws XMLStreamException {
			out.writeAttribute(prefix, namespaceURI, localName, value);
		}

		public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException {
			out.writeAttribute(namespaceURI, localName, value);
		}

		public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException {
			out.writeNamespace(prefix, namespaceURI);
		}

		public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException {
			out.writeDefaultNamespace(namespaceURI);
		}

		public void writeComment(String data) throws XMLStreamException {
			out.writeComment(data);
		}

		public void writeProcessingInstruction(String target) throws XMLStreamException {
			out.writeProcessingInstruction(target);
		}

		public void writeProcessingInstruction(String target, String data) throws XMLStreamException {
			out.writeProcessingInstruction(target, data);
		}

		public void writeCData(String data) throws XMLStreamException {
			out.writeCData(data);
		}

		public void writeDTD(String dtd) throws XMLStreamException {
			out.writeDTD(dtd);
		}

		public void writeEntityRef(String name) throws XMLStreamException {
			out.writeEntityRef(name);
		}

		public void writeStartDocument() throws XMLStreamException {
			out.writeStartDocument();
		}

		public void writeStartDocument(String version) throws XMLStreamException {
			out.writeStartDocument(version);
		}

		public void writeStartDocument(String encoding, String version) throws XMLStreamException {
			out.writeStartDocument(encoding, version);
		}

		public void writeCharacters(String text) throws XMLStreamException {
			out.writeCharacters(text);
		}

		public void writeCharacters(char[] text, int start, int len) throws XMLStreamException {
			out.writeCharacters(text, start, len);
		}

		public String getPrefix(String uri) throws XMLStreamException {
			return out.getPrefix(uri);
		}

		public void setPrefix(String prefix, String uri) throws XMLStreamException {
			out.setPrefix(prefix, uri);
		}

		public void setDefaultNamespace(String uri) throws XMLStreamException {
			out.setDefaultNamespace(uri);
		}

		public void setNamespaceContext(NamespaceContext context) throws XMLStreamException {
			out.setNamespaceContext(context);
		}

		public NamespaceContext getNamespaceContext() {
			return out.getNamespaceContext();
		}

		public Object getProperty(String name) {
			return out.getProperty(name);
		}
	}
}
