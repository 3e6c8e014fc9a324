/*
 * True when the element the handler's reader is on carries a given attribute. The reader is
 * fetched from the XmlStreamHandler on every test, so the answer follows the current event, and
 * attribute queries on an XMLStreamReader are invalid on end-element or text events.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.QualifiedName;
import com.priredex.export.birt37x.odp.obfuscated.XmlStreamHandler;

import javax.xml.stream.XMLStreamReader;

public final class AttributePresentCondition implements ElementRef {
  private final XmlStreamHandler context;
  private final QualifiedName name;
  
  public AttributePresentCondition(final XmlStreamHandler context, final QualifiedName name) {
    this.context = context;
    this.name = name;
  }
  
  @Override
  public final boolean test() {
    final XMLStreamReader reader = this.context.reader;
    final String localName = this.name.localName;
    final String prefix = this.name.prefix;
    // A name with no local part matches every element.
    if (localName == null) {
      return true;
    }
    for (int count = reader.getAttributeCount(), i = 0; i < count; ++i) {
      final String localPart = reader.getAttributeLocalName(i);
      final String prefix2 = reader.getAttributePrefix(i);
      // without an expected prefix only unprefixed attributes match
      final boolean ns = (prefix != null) ? prefix.equals(prefix2) : (prefix2 == null || prefix2.length() == 0);
      // Expecting prefix w and local name val, w:val matches but a bare val does not.
      if (localPart.equals(localName) && ns) {
        return true;
      }
    }
    return false;
  }
}
