package com.priredex.export.birt.odt.obfuscated;

import javax.xml.stream.XMLStreamReader;

/**
 * Matches the current element's local name and prefix. The reader must be on a start or end
 * element, where StAX getLocalName is defined.
 */
final class ElementNameCondition implements ElementRef {
  private final XmlWriter context;
  private final QName name;
  
  ElementNameCondition(final XmlWriter context, final QName name) {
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
    // A null expected local name throws NullPointerException here, unlike the attribute
    // conditions.
    return this.name.localName.equals(localPart) && ns;
  }
}
