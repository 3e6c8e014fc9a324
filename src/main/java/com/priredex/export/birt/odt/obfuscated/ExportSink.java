package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.Placement;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

/**
 * An ExportSink describes the driver interface for the content handlers.
 *
 */
interface ExportSink
{
	/**
	 * Called before any output has been generated.
	 *
	 * @throws XMLStreamException If the sink fails to write its data
	 */
	void open() throws XMLStreamException, IOException;

	/**
	 * Called after the last output has been generated.
	 *
	 * @throws XMLStreamException If the sink fails to write its data
	 */
	void close() throws XMLStreamException;

	/**
	 * Resets the sink.
	 *
	 * @throws XMLStreamException If the sink fails to write its data
	 */
	void reset() throws XMLStreamException;

	/**
	 * Flushes any generated data.
	 *
	 * @throws XMLStreamException If the sink fails to write its data
	 */
	void flush() throws XMLStreamException, IOException;

	/**
	 * Indicates if the sink has any content.
	 *
	 * @return true, if this sink has content
	 */
	boolean hasContent();

	/**
	 * Indicates if the sink has completed generating its output.
	 *
	 * @return true, if this sink is done
	 */
	boolean isDone();

	/**
	 * Returns the phase indicator for the sink.
	 *
	 * @return the phase indicator
	 */
	Placement getOutput();
}
