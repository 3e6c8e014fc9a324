/*
 * Gathers the distinct lower-cased image format names used across an exporter's sheets, from
 * picture shapes and texture fills; lower-casing lets PNG and png collapse into one set entry.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.FillType;
import com.priredex.export.birt37x.odp.obfuscated.ShapeType;

import java.util.HashSet;
import java.util.Set;

final class ImageNameCollector
{
    private ImageNameCollector( )
    {
    }

    /**
     * Collect image formats from fill textures and pictures.
     * 
     * @param exporter document.
     * @return set of image formats in lowered case.
     */
    final static Set<String> collectImageNames( DocumentExporter exporter )
    {
        Set<String> formats = new HashSet<String>( );
        for ( Sheet sheet : exporter.getSheets( ))
        {
            for ( LayoutElement shape : sheet.getCells( ) )
            {
                // Pictures contribute their own format and skip the fill check; every other shape
                // counts only when its fill type is TEXTURE.
                if ( shape.getType( ) == ShapeType.PICTURE )
                {
                    formats.add( ( (PictureShape) shape ).getFormatName( ).toLowerCase( ) );
                    continue;
                }
                Fill fill = shape.getFill( );
                if ( fill.getFillType( ) == FillType.TEXTURE )
                {
                    formats.add( fill.getTexture( ).getFormatName( ).toLowerCase( ) );
                }
            }
        }
        return formats;
    }
}
