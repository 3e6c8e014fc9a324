/*
 * Writes VML stroke and fill markup for word-processing shapes through an XmlStreamHandler,
 * picking output by looking up each border style, fill type or gradient type ordinal in the
 * EnumMaps tables. writeStroke and writeFill add attributes to the shape element the caller has
 * open, while writeStrokeDash and writeFillProperties open and close their own child elements.
 * writeTileFill and writeGradientFill write attributes into whatever element is open, so the
 * attribute writers have to run before any child element of that element is started.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.BitmapFill;

import java.text.NumberFormat;

import javax.xml.stream.XMLStreamException;

/**
 * The VML stroke and fill writers of word-processing output, moved here from the handle class
 * VmlShapeStyle so that the preset geometries do not depend on the XML writer.
 */
final class VmlShapeWriter
{
	/*
	 * Write the style instructions
	 * 
	 */
	
	/*
	 * Writes the stroke
	 */
	static void writeStroke(XmlStreamHandler handler, Border border)
			throws XMLStreamException
	{
		// Write the stroke
		handler.writeAttribute( "strokeweight" , border.getWidth() + "pt" );
		// Colour goes through FormatUtil so every shape writes the same colour syntax.
		handler.writeAttribute( "strokecolor", FormatUtil.formatColor( border.getColor() ) );
		
		// Only mapped values 1 and 2 write a stroked flag; any other value writes just weight and
		// colour.
		switch ( EnumMaps.strokeStyle[border.getStyle( ).ordinal( )] )
		{
			case 1 :
				handler.writeAttribute( "stroked", "f" );
				break;
				
			case 2 :
				handler.writeAttribute( "stroked", "t" );		
			break;
		}
	}

	/**
	 * This method writes dash styling
	 * 
	 */
	static void writeStrokeDash(XmlStreamHandler handler, Border border)
			throws XMLStreamException
	{
		// Write the stroke dash processing instruction
		switch ( EnumMaps.strokeStyle[border.getStyle( ).ordinal( )] )
		{
			// Values 1 and 2 write no stroke element at all, so no unclosed element is left
			// behind.
			case 1 :
				return;
				
			case 2 :
				return;
		}

		// This element is opened here and must be closed by the end call below before anything
		// else is written.
		handler.startElement( "v", "stroke" );

		// Only styles that map to neither 1 nor 2 reach this point, the same ones for which
		// writeStroke wrote no stroked flag, so the flag is set here on the stroke element
		// instead.
		handler.writeAttribute( "stroked", "t" );
		
		// Use the VML dash style of the border
		handler.writeAttribute( "dashstyle", border.getStyle( ).getName( ExportFormat.DOCX ) );
		
		// Ensure the stroke operation is closed
		handler.handler.endElement();
	}

	/**
	 * This method writes the fill color and whether it is filled
	 * 
	 */
	static void writeFill(XmlStreamHandler handler,  Fill fill)
			throws XMLStreamException
	{
		// Write the fill
		switch ( EnumMaps.fillType[fill.getType( ).ordinal( )] )
		{
			// Value 1 marks the shape unfilled and writes no colour.
			case 1 :
				handler.writeAttribute( "filled", "f" );
				break;
				
			// Value 2 writes the filled flag and the solid colour together on the shape element.
			case 2 :
				handler
						.writeAttribute( "filled", "t" );
				handler.writeAttribute( "fillcolor", FormatUtil.formatColor(fill .getColor( ) ) );
			break;

			// Value 3 writes only the gradient start colour here; the end colour and type are
			// written by writeFillProperties or writeGradientFill.
			case 3 :
				// Use the start color of the gradient
				handler.writeAttribute( "fillcolor", FormatUtil.formatColor( fill.getGradient( )
						.getStartColor( ) ) );
			break;
				
		}
	}

	/**
	 * This method writes the fill style 
	 * 
	 */
	static void writeFillProperties(XmlStreamHandler handler,  Fill fill)
			throws XMLStreamException
	{
		// Write the fill properties
		
		handler.startElement( "v", "fill" );		
		// Only values 3 and 4 add attributes; other fill types write an empty fill element apart
		// from opacity.
		switch ( EnumMaps.fillType[fill.getType( ).ordinal( )] )
		{
			case 3 :
			{
				GradientBase g = fill.getGradient( );
				GradientType gradientType = g.getGradientType( );
				// Type and rotate come straight from the gradient, and color2 is the end colour
				// that pairs with the start colour writeFill put on the shape.
				handler.writeAttribute( "type", gradientType.getName( ExportFormat.DOCX ) );
				handler.writeAttribute( "rotate", g.isEnabled( ) ? "t" : "f" );
				handler.writeAttribute( "color2", FormatUtil
						.formatColor( g.getEndColor( ) ) );
				
				int degrees;
				
				switch ( EnumMaps.gradientType[gradientType.ordinal( )]  )
				{
					case 1 :
						// Linear gradient graphic
						LinearGradient linear = (LinearGradient) g;
						// Adding 0.5 before the int cast rounds non-negative angles to the nearest
						// degree, so 44.6 becomes 45.
						degrees = (int)(linear.getAngle() + 0.5);
						// 360 is folded to 0 so both give the same output angle.
						if (degrees == 360)
							degrees = 0;
						if (degrees <= 270)
						{
							// The angle is mirrored around 270, so 0 gives 270 and 90 gives 180.
							degrees = 270 - degrees;
						}
						else
						{
							// Angles above 270 wrap past 360, so 300 gives 270.
							degrees = 270 + 360 - degrees;
						}
						// For rounded angles 0 to 359 the result also stays in 0 to 359: 0 to 270
						// map to 270 down to 0, and 271 to 359 map to 359 down to 271, so 45 gives
						// 225 and 300 gives 330.
						handler.writeAttribute( "angle", String
									.valueOf( degrees ) );
					break;
					
					case 2 :
					case 3 :
						// Radial / Rectangular gradient graphic
						RadialGradient radial = (RadialGradient) g;
						float x = radial.getCenterX( );
						float y = radial.getCenterY( );
						// A US locale fixes the decimal point as "." whatever the default locale,
						// since a comma would clash with the "x,y" separator.
						NumberFormat nf = NumberFormat
								.getInstance( java.util.Locale.US );
						// At most three fraction digits are kept, so a centre coordinate of
						// 0.33333 is written as 0.333.
						nf.setMaximumFractionDigits( 3 );
		
						handler.writeAttribute( "focusposition", nf.format( x ) + ","
								+ nf.format( y ) );
						// focussize is written empty and focus as 100% for both radial and
						// rectangular gradients.
						handler.writeAttribute( "focussize", "" );
						handler.writeAttribute( "focus", "100%" );
				}
				
				break;
			}
			case 4 :
			{
				BitmapFill g = fill.getTexture( );
				
				// A texture fill writes a tile type, a relationship id built as rId plus the
				// texture's relation id, so relation id 4 gives rId4, and its own rotation flag as
				// t or f.
				handler.writeAttribute( "type", "tile" );

				// Reference the embedded graphic by its relationship id
				handler.writeStartElementInNamespace ("r", "id", "rId" + g.getRelationId() );
   			
				handler.writeAttribute( "rotate", g.isRotated( ) ? "t" : "f" );
				
			break;
			}
		} // end switch
				
		// Zero or negative transparency writes no opacity attribute.
		float tw = fill.getTransparency( );
		// A transparency of 0.25 gives a percent of 75 and an opacity of .75; the int cast drops
		// any fraction of a percent rather than rounding it.
		if ( tw > 0.0F )
		{
			// Opacity as a fraction written with a leading dot
			int percent = (int)( (1f - tw) * 100);
			// Single-digit percents get a leading zero, so 5 becomes ".05" rather than ".5".
			handler.writeAttribute( "opacity",
					(percent < 10 ? ".0" : ".") + percent );
		}	
		// Closes the fill element opened at the top of this method.
		handler.handler.endElement();
		return;
	}
	
			
	
	/*
	 * Writes the attributes of a tiled image fill
	 */
	static void writeTileFill( XmlStreamHandler handler, BitmapFill g)
			throws XMLStreamException
	{
		// These attributes duplicate the texture branch of writeFillProperties and go into
		// whatever element the caller has open.
		handler.writeAttribute( "type", "tile" );

		// Get the embedded graphic references
		handler.writeStartElementInNamespace ("r", "id", "rId" + g.getRelationId() );
		handler.writeAttribute( "rotate", g.isRotated( ) ? "t" : "f" );
	}
	
	
	/*
	 * Writes the attributes of a gradient fill
	 */
	static void writeGradientFill(XmlStreamHandler handler, GradientBase g)
			throws XMLStreamException
	{
		int degrees;
		GradientType gradientType = g.getGradientType( );
		// This works like the gradient branch of writeFillProperties but opens no fill element, so
		// the caller owns the element and its closing; type, rotate and color2 are written before
		// the switch for every gradient type.
		handler.writeAttribute( "type", gradientType.getName( ExportFormat.DOCX ) );

		handler.writeAttribute( "rotate", g.isEnabled( ) ? "t" : "f" );
		handler.writeAttribute( "color2", FormatUtil.formatColor( g.getEndColor( ) ) );
		
	
		// Only mapped gradient types 1 to 3 write position attributes; others stop after color2.
		switch ( EnumMaps.gradientType[gradientType.ordinal( )]  )
			{
				case 1 :
					// Linear gradient graphic
					LinearGradient linear = (LinearGradient) g;
					// Same rounding and mirroring as writeFillProperties: 0 maps to 270, 300 to
					// 270.
					degrees = (int)(linear.getAngle() + 0.5);
					if (degrees == 360)
						degrees = 0;
					if (degrees <= 270)
					{
						degrees = 270 - degrees;
					}
					else
					{
						degrees = 270 + 360 - degrees;
					}

					// As in writeFillProperties, an angle of 45 gives 225 and 315 gives 315.
					handler.writeAttribute( "angle", String.valueOf( degrees ) );
					
					break;
			
				case 2 :
				case 3 :
					// Radial / Rectangular gradient graphic
					RadialGradient radial = (RadialGradient) g;
					float x = radial.getCenterX( );
					float y = radial.getCenterY( );
					NumberFormat nf = NumberFormat
						.getInstance( java.util.Locale.US );
					nf.setMaximumFractionDigits( 3 );
			
					// With the same three-digit format, a centre of 0.5 and 0.25 is written as
					// 0.5,0.25.
					handler.writeAttribute( "focusposition", nf.format( x ) + "," + nf.format( y) );
					handler.writeAttribute( "focussize", "" );
					handler.writeAttribute( "focus", "100%" );
			}
		}
}
