package com.priredex.export.birt37x.odp.obfuscated;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

/**
 * A writing step that may fail with an XML or I/O error.
 */
public interface StreamStep {
	
	/**
	 * A shared step that does nothing, for callers that need a step with no content.
	 */
	StreamStep NOOP = new StreamStep() {
		
		@Override
		public void run() throws XMLStreamException { }
	};
	
	void run() throws XMLStreamException, IOException;
	
}
