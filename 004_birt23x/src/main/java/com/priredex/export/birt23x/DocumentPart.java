package com.priredex.export.birt23x;

/**
 *
 * Part writer interface.
 *
 */
interface DocumentPart extends DocumentType
{
    /**
     * Both methods receive the exporter that writes the whole document.
     */
    void beginPart( DocumentExporter writer );

    void endPart( DocumentExporter writer );
}
