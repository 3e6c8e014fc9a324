/*
 * Stores DOCX media in the package: pictures and background images become zip entries under
 * word/media/, and writeContainer does nothing for this format.
 */
package com.priredex.export.birt23x;

import java.io.IOException;

/**
 * Docx package builder.
 *
 */
final class DocxPackageBuilder extends DocPropsWriter
{
    /**
     * Constructor.
     *
     * @param session package session.
     */
    DocxPackageBuilder( ZipPackageSession session )
    {
        super( session );
    }

    @Override
    void writeImage( PictureShape element ) throws IOException
    {
        // The entry name comes from Formats.imageFileName; references to this picture have to be
        // built from the same name.
        String name = "word/media/" + Formats.imageFileName( element ); //$NON-NLS-1$
        writeEntry( element.toByteStream( ), name );
    }

    @Override
    void writeContainer( Sheet cell )
    {
    }

    @Override
    void writeBlip( BackgroundImage image ) throws IOException
    {
        String mediaName = "word/media/" + Formats.imageFileNameOf( image ); //$NON-NLS-1$
        writeEntry( image.encode( ), mediaName );
    }

}
