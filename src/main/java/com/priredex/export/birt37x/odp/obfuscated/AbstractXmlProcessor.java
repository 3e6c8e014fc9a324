/*
 * Replays XML held in a BodyWriter into the writer of the shared XmlStreamHandler, once for each
 * page of the ExportDocument, and lets subclasses change the root start tag and act at one chosen
 * end tag. run walks the pages in order, calls processEntry for each, then calls finish once.
 * processEntry flushes the buffer, takes its bytes and either calls onEmpty and handleElement when
 * they are empty, or parses them with StAX and copies start tags, attributes, text and end tags
 * through helper writers. The counters that pick the root tag and the hook end tag are local, so
 * they start again for every page.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.Page;
import com.priredex.export.birt.odt.obfuscated.ExportDocument;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import com.priredex.export.birt.odt.obfuscated.XmlTextCopier;

public abstract class AbstractXmlProcessor implements StreamStep {

    /**
     * Its handler.writer receives every copied event, both here and in subclasses.
     */
    protected final XmlStreamHandler context;
    protected ExportDocument body;
    /**
     * Source of the bytes replayed for each page; its openElements count decides which end tag
     * calls handleElement.
     */
    private BodyWriter buffer;

    protected AbstractXmlProcessor(XmlStreamHandler context, BodyWriter buffer, ExportDocument body) {
        this.context = context;
        this.buffer = buffer;
        this.body = body;
    }

    @Override
    public final void run() throws XMLStreamException, FactoryConfigurationError {
        // Pages are handled in getPages order. An IOException from one page is wrapped in
        // XMLStreamException, so later pages are not processed and finish is not called.
        for (Page page : body.getPages()) {
            try {
                processEntry(page);
            } catch (IOException e) {
                throw new XMLStreamException(e);
            }
        }
        finish();
    }
    
    /**
     * Called after all pages have been processed
     */
    protected abstract void finish() throws XMLStreamException;

    /**
     * Prepare and process a single stream
     */
    final void processEntry(Page page) throws XMLStreamException, FactoryConfigurationError, IOException {
        // The writer is flushed before the output is closed and read, so characters it still holds
        // reach the byte array.
        BodyWriter buf = buffer;
        buf.writer.flush();
        buf.output.close();

        byte[] bytes = buf.output.toByteArray();
        // A null or zero-length buffer skips parsing: onEmpty runs and then handleElement, so
        // subclasses still get their per-page hook.
        boolean empty = bytes == null || bytes.length == 0;
        if (empty) {
            onEmpty();
            handleElement(page);
            return;
        }
        int rootNumber = 0;
        int childNumber = 0;

        XMLInputFactory factory = XMLInputFactory.newInstance();
        // With namespace awareness off, prefixed names are read as plain names, and external
        // entities are not resolved.
        factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader reader = factory.createXMLStreamReader(new ByteArrayInputStream(bytes));

        /*
         * Element writers
         */
        AttributeSet attributes = new AttributeSet(reader, this.context.handler.writer);
        XmlTextCopier content = new XmlTextCopier(reader, this.context.handler.writer);
        XmlStartElementWriter start = new XmlStartElementWriter(reader, this.context.handler.writer);
        ContentReader stack = new ContentReader(this.context.handler.writer);

        while (reader.hasNext()) {
            switch (reader.next()) {
                case XMLStreamConstants.START_ELEMENT:
                    // Only the first START_ELEMENT goes to handleRoot, and every later one is
                    // copied with its attributes; for <a><b/></a>, a goes to handleRoot and b is
                    // copied.
                    rootNumber++;
                    if (rootNumber == 1) {
                        handleRoot(page, start, attributes);
                    } else {
                        start.write();
                        attributes.write();
                    }
                    break;

                case XMLStreamConstants.END_ELEMENT:
                    // End tags are counted in document order, and the one whose count equals
                    // buffer.openElements calls handleElement instead of being copied. With
                    // openElements 2 and <a><b/></a>, the end of b is copied and the end of a
                    // calls handleElement. With 0, or a value above the number of end tags, the
                    // hook does not run for this page.
                    childNumber++;
                    if (childNumber == buffer.openElements) {
                        handleElement(page);
                    } else {
                        stack.write();
                    }
                    break;

                case XMLStreamConstants.CHARACTERS:
                    // Character events go to the text copier, while comments, processing
                    // instructions and other event kinds fall to the default branch and are
                    // dropped.
                    content.writePendingText();
                    break;

                default:
                    break;
            }
        }

    }
    
    private static void reset() throws XMLStreamException {
    }

    /**
     * Called when the buffered content is empty
     */
    protected void onEmpty() throws XMLStreamException {
    }

    /**
     * Handle the root tag of the buffered content; by default it is written unchanged
     */
    protected void handleRoot(Page page, XmlStartElementWriter start, AttributeSet attributes) throws XMLStreamException {
        // The tag is written before its attributes, the same order used for non-root elements.
        start.write();
        attributes.write();
    }
    
    /**
     * Called when the buffered element has been closed, or when the buffer was empty
     */
    protected abstract void handleElement(Page page) throws XMLStreamException;
}
