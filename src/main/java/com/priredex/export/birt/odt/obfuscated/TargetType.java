package com.priredex.export.birt.odt.obfuscated;

/**
 * Describes type of hyperlink target.
 */
enum TargetType
{
    /**
     * Selects which field of a hyperlink target is used: the external url or the page.
     */
    EXTERNAL, //
    PAGE
}
