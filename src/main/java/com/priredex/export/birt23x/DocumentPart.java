package com.priredex.export.birt23x;

/**
 *
 * Part writer interface.
 *
 */
interface DocumentPart extends XmlPart
{
    /**
     * Both methods receive the exporter that writes the whole document: prepare names the part,
     * write changes it once it is loaded.
     */
    void prepare( DocumentExporter writer );

    void write( DocumentExporter writer );
}
