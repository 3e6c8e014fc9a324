/*
 * True when the reader's current element has a given prefix and local name. getLocalName also
 * answers on end-element events, so the condition matches a closing tag as well as the opening
 * one.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.QualifiedName;
import com.priredex.export.birt37x.odp.obfuscated.XmlStreamHandler;

import javax.xml.stream.XMLStreamReader;

public final class ElementNameCondition implements ElementRef {
  private final XmlStreamHandler context;
  private final QualifiedName name;
  
  public ElementNameCondition(final XmlStreamHandler context, final QualifiedName name) {
    this.context = context;
    this.name = name;
  }
  
  @Override
  public final boolean test() {
    final XMLStreamReader reader = this.context.reader;
    final String localPart = reader.getLocalName();
    final String prefix = reader.getPrefix();
    final String prefix2 = this.name.prefix;
    // without an expected prefix only unprefixed elements match
    final boolean ns = (prefix2 != null) ? prefix2.equals(prefix) : (prefix == null || prefix.length() == 0);
    // name.localName must not be null here, unlike the attribute conditions, which accept a null
    // local name as a match.
    return this.name.localName.equals(localPart) && ns;
  }
}
