/*
 * Walks every page of an ExportDocument and gathers the image names its shapes refer to: a picture
 * shape's own image name, or the texture name of any other shape whose fill is a texture. The
 * HashSet drops duplicates, so an image used on several pages appears once.
 */
package com.priredex.export.birt.odt.obfuscated;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

final class ImageCollector
{
    private ImageCollector()
    {
    }

    /**
     * Collects the names of all pictures and texture fills used on the pages of the document.
     */
    static final Set<String> collectImageNames( ExportDocument document )
    {
        Set<String> names = new HashSet<>();
        Iterator iterator = document.getPages().iterator();
        while ( iterator.hasNext() )
        {
            Page page = (Page) iterator.next();
            for ( Shape element : page.getElements() )
            {
                if ( element.type == ShapeType.PICTURE )
                {
                    names.add( ( (PictureShape) element ).getImageName() );
                    // A picture's fill is never examined, so a texture fill on a picture shape
                    // adds nothing.
                    continue;
                }
                Fill fill;
                if ( ( fill = element.fillSettings ).getType() == FillType.TEXTURE )
                {
                    names.add( fill.getTexture().getName() );
                }
            }
        }
        return names;
    }
}
