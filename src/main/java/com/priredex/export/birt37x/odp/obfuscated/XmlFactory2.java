/*
 * Holds one StAX output factory, from which WriterContext creates the writer of a part built
 * without a template.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import javax.xml.stream.XMLOutputFactory;

/**
 * Makes the writer of a part written from nothing, without a template (see WriterContext).
 */
final class XmlFactory2 {

	final XMLOutputFactory output = XMLOutputFactory.newInstance();
}
