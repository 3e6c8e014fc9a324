/*
 * Kind of hyperlink target, deciding which HyperlinkTarget field formatAddress reads.
 */
package com.priredex.export.birt37x.odp.obfuscated;

enum HyperlinkType {
    EXTERNAL,
    PAGE
}
