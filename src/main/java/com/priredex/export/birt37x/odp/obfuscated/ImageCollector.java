package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.Page;
import com.priredex.export.birt.odt.obfuscated.ExportDocument;
import com.priredex.export.birt.odt.obfuscated.BitmapFill;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

final class ImageCollector {

	private ImageCollector() {
		// Static util class
	}

	/**
	 * Collects the names of all images in a document.
	 *
	 * @param document
	 *            the document
	 * @return the names of the images
	 */
	final static Set<String> collectImageNames(final ExportDocument document) {
		// A set, so an image used by several shapes or pages is listed once.
		final Set<String> result = new HashSet<String>();

		final Iterator<Page> iter = document.getPages().iterator();

		while (iter.hasNext()) {
			final Page dataNode = iter.next();

			for (final Shape shape : dataNode.getItems()) {
				if (shape.type == ShapeType.PICTURE) {
					final PictureShape pictureShape = (PictureShape) shape;
					result.add(pictureShape.getImageName());
				} else if (shape.fillSettings.getType() == FillType.TEXTURE) {
					final BitmapFill texture = shape.fillSettings.getTexture();
					result.add(texture.getName());
				}
			}
		}

		return result;
	}
}
