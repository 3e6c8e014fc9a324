/*
 * True when the current element has an attribute of a given name whose value equals the expected
 * one exactly. Names match as in AttributePresentCondition, and matcher.value must not be null
 * since equals is called on it.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.Attribute;
import com.priredex.export.birt37x.odp.obfuscated.QualifiedName;
import com.priredex.export.birt37x.odp.obfuscated.XmlStreamHandler;

import javax.xml.stream.XMLStreamReader;

public final class AttributeValueCondition implements ElementRef {
  private final XmlStreamHandler context;
  private final Attribute matcher;
  
  public AttributeValueCondition(final XmlStreamHandler context, final Attribute matcher) {
    this.context = context;
    this.matcher = matcher;
  }
  
  @Override
  public final boolean test() {
    final XMLStreamReader reader = this.context.reader;
    final QualifiedName name = this.matcher.name;
    final String localName = name.localName;
    final String prefix = name.prefix;
    // With no local name, the value is never checked and the test passes.
    if (localName == null) {
      return true;
    }
    for (int count = reader.getAttributeCount(), i = 0; i < count; ++i) {
      final String localPart = reader.getAttributeLocalName(i);
      final String prefix2 = reader.getAttributePrefix(i);
      // without an expected prefix only unprefixed attributes match
      final boolean ns = (prefix != null) ? prefix.equals(prefix2) : (prefix2 == null || prefix2.length() == 0);
      if (localPart.equals(localName) && ns) {
        // The first attribute whose name matches decides; later ones are not examined.
        return this.matcher.value.equals(reader.getAttributeValue(i));
      }
    }
    return false;
  }
}
